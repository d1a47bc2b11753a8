/*
 * Builds the registry of Lanrarix regions from a ';'-separated "id=name" definition and keeps them
 * in definition order. Endpoints are later attached to those regions by their region id. Lookups,
 * the full region list and the flattened endpoint list all read the same insertion-ordered map.
 */
package com.lanrarix.aws.s3.region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LanrarixRegions
{
    private final Map<String, LanrarixRegion> regions = new LinkedHashMap<>();

    public LanrarixRegions(final String definition) throws InvalidRegionException
    {
        // For example, "a=Australia;b=Europe" gives regions a and b. A null definition or an entry
        // without '=' throws an unchecked exception, which is not wrapped.
        final String[] regionsSplit = definition.split(";");
        for (final String r : regionsSplit)
        {
            // expect something like 'a=Australia', mapping the 'id' to the 'full name'
            final String[] parts = r.split("=");
            final String id = parts[0].trim();
            final String name = parts[1].trim();
            // A repeated id aborts construction, and the message carries the whole definition.
            if (regions.containsKey(id))
            {
                throw new InvalidRegionException("Region [" + id + "] is defined more than once:["
                        + definition + "]");
            }
            regions.put(id, new LanrarixRegion(id, name));
        }
    }

    public List<LanrarixRegion> getAll()
    {
        // Returns a fixed-size list over a fresh array, so it does not follow later changes to the
        // map.
        return Arrays.asList(regions.values().toArray(new LanrarixRegion[0]));
    }

    /**
     * Endpoints are grouped by region in definition order, then in each region's insertion order.
     */
    public List<LanrarixEndPoint> getAllEndPoints()
    {
        final List<LanrarixEndPoint> depList = new ArrayList<>();
        for (final LanrarixRegion r : regions.values())
        {
            depList.addAll(r.getEndPoints());
        }
        return depList;
    }

    public int size()
    {
        return regions.size();
    }

    public LanrarixRegion get(final String id)
    {
        return regions.get(id);
    }

    public void addEndPoints(final List<LanrarixEndPoint> endPoints)
            throws InvalidRegionException, InvalidEndpointSpecificationException
    {
        // Processing stops at the first failure. Endpoints added before that failure stay
        // registered.
        for (final LanrarixEndPoint dep : endPoints)
        {
            addEndPoint(dep);
        }
    }

    private void addEndPoint(final LanrarixEndPoint endPoint) throws InvalidRegionException,
            InvalidEndpointSpecificationException
    {
        final String regionId = endPoint.getRegionId();
        // Unknown region ids are rejected here, unlike in LanrarixEndPointExtractor.
        final LanrarixRegion region = regions.get(regionId);
        if (region == null)
        {
            throw new InvalidRegionException("Unknown Region id [" + regionId + "]");
        }
        // The region rejects an endpoint id that is already registered with it.
        region.addEndPoint(endPoint);
    }
}
