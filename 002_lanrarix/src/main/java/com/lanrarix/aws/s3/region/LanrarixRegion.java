package com.lanrarix.aws.s3.region;

import com.lanrarix.util.StringUtilities;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a Lanrarix Region which can be used by a client to connect to the platform.
 * <p>
 * A Lanrarix Region is identified by an id pointing to a human readable name, holds one or more
 * end points, and is mapped to AWS regions by regex patterns.
 */
public class LanrarixRegion
{
    /**
     * The shortened unique ID for this region
     */
    private final String id;
    /**
     * The full name of the Region (e.g.: 'Australia')
     */
    private final String name;
    /**
     * end points registered with this Lanrarix Region.
     */
    private final Map<String, LanrarixEndPoint> endpoints;
    /**
     * The mapping of the possible AWS regions which are mapped to this Lanrarix Region.
     */
    private String[] matchingAwsRegionRegexes;

    /**
     * String representation of the patterns used to match with AWS regions
     */
    private String matchesAwsRegexesAsString;

    /**
     * Starts with no end points and no AWS patterns, so validate() fails until both have been
     * supplied.
     */
    public LanrarixRegion(final String id, final String name)
    {
        this.id = id;
        this.name = name;
        this.endpoints = new LinkedHashMap<>();
    }

    /**
     * The array is kept as given, not copied. The string form is only used when reporting.
     */
    public void setAwsRegionMatches(final String[] matchingAwsRegionRegexes,
            final String matchesAwsRegexesAsString)
    {
        this.matchingAwsRegionRegexes = matchingAwsRegionRegexes;
        this.matchesAwsRegexesAsString = matchesAwsRegexesAsString;
    }

    /**
     * Throws IllegalArgumentException on the first missing piece.
     */
    public void validate()
    {
        if (StringUtilities.isEmpty(id))
        {
            throw new IllegalArgumentException("id must be specified");
        }
        if (StringUtilities.isEmpty(name))
        {
            throw new IllegalArgumentException("name must be specified");
        }
        if ((endpoints == null) || (endpoints.isEmpty()))
        {
            throw new IllegalArgumentException("at least one end point must be specified");
        }
        if (matchingAwsRegionRegexes == null)
        {
            throw new IllegalArgumentException("matchingRegexes cannot be null");
        }
        if (matchesAwsRegexesAsString == null)
        {
            throw new IllegalArgumentException("matchesRegexesAsString cannot be null");
        }
    }

    public void addEndPoint(final LanrarixEndPoint endPoint)
            throws InvalidEndpointSpecificationException
    {
        // Ids are unique within a region: a repeat throws instead of replacing. Insertion order is
        // kept.
        if (endpoints.containsKey(endPoint.getId()))
        {
            throw new InvalidEndpointSpecificationException("EndPoint " + endPoint.getId()
                    + " registered multiple times");
        }
        endpoints.put(endPoint.getId(), endPoint);
    }

    /**
     * True if any pattern matches the whole AWS region name, since String.matches anchors both
     * ends. For example "ap-.*" matches "ap-southeast-2" but "ap-" does not. Throws
     * NullPointerException if no patterns were set.
     */
    public boolean matches(final String awsRegion)
    {
        boolean matched = false;
        for (final String r : matchingAwsRegionRegexes)
        {
            if (awsRegion.matches(r))
            {
                matched = true;
                break;
            }
        }
        return matched;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    public LanrarixEndPoint getEndPoint(final String id)
    {
        return endpoints.get(id);
    }

    public List<LanrarixEndPoint> getEndPoints()
    {
        // Fixed-size snapshot: later additions do not show, and add or remove throw.
        return Arrays.asList(endpoints.values().toArray(new LanrarixEndPoint[0]));
    }

    public String getAwsRegionPatternsAsString()
    {
        return matchesAwsRegexesAsString;
    }

    public String[] getAwsRegionPatterns()
    {
        // The internal array itself; changing it changes what matches() accepts.
        return matchingAwsRegionRegexes;
    }
}
