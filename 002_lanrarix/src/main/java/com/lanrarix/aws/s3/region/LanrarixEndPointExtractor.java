/*
 * Parses an endpoint specification string into a list of immutable endpoints. Each endpoint is
 * stamped with the service version read from ServiceProperties and with its region's name looked
 * up in the given LanrarixRegions. Runtime parsing failures are logged and rethrown as
 * InvalidEndpointSpecificationException carrying the whole spec.
 */
package com.lanrarix.aws.s3.region;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import java.util.ArrayList;
import java.util.List;

public class LanrarixEndPointExtractor
{
    private static final Logger log = LogManager.getLogger(LanrarixEndPointExtractor.class);

    public static List<LanrarixEndPoint> extract(final String spec,
            final LanrarixRegions lanrarixRegions) throws InvalidEndpointSpecificationException
    {
        try
        {
            // Entries are ';'-separated, each "id=name,nameShort,location,regionId,url". For
            // example, "au-s=AU Server,AU,Sydney,a,svcUrl" yields id "au-s" and region id "a".
            final String[] endpoints = spec.split(";");
            final String version = ServiceProperties.getString("service.version.id");
            final List<LanrarixEndPoint> endPoints = new ArrayList<>();
            for (final String ep : endpoints)
            {
                String[] parts = ep.split("=");
                // expect: id=name,nameShort,location,regionId,url
                final String id = parts[0].trim();
                // A missing '=' or fewer than five comma fields throws
                // ArrayIndexOutOfBoundsException, which is caught below. Fields after the fifth,
                // and text after a second '=', are ignored.
                parts = parts[1].split(",");
                final String name = parts[0].trim();
                final String nameShort = parts[1].trim();
                final String location = parts[2].trim();
                final String regionId = parts[3].trim();
                final String url = parts[4].trim();
                final LanrarixRegion region = lanrarixRegions.get(regionId);
                // An unknown region id gives an empty region name here instead of an error.
                final String regionName = region == null ? "" : region.getName();

                // The duplicate check scans the endpoints parsed so far. Its checked exception is
                // not caught by the handlers below, so it propagates without logging.
                for (final LanrarixEndPoint dep : endPoints)
                {
                    if (dep.getId().equals(id))
                    {
                        throw new InvalidEndpointSpecificationException("EndPoint:" + id
                                + " already registered");
                    }
                }

                endPoints.add(new ImmutableLanrarixEndPoint(id, name, nameShort, location, regionId,
                        regionName, url, version));

            }
            return endPoints;
        }
        catch (final IllegalArgumentException iae)
        {
            final String msg = "Unable to parse mapping specification [" + spec + "]";
            log.error(msg, iae);
            throw new InvalidEndpointSpecificationException(msg, iae);
        }
        catch (final RuntimeException re)
        {
            // This also catches the NullPointerException from a null spec, so that case too
            // becomes an InvalidEndpointSpecificationException naming the spec.
            final String msg = "Unable to parse mapping specification [" + spec + "]";
            log.error(msg, re);
            throw new InvalidEndpointSpecificationException(msg, re);
        }
    }
}
