package com.lanrarix.aws.s3.region;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Attaches AWS region patterns to the regions of a LanrarixRegions. Checks that the current AWS
 * region maps to exactly one Lanrarix region.
 */
public class LanrarixRegionMapper
{
    private static final Logger                    log     = LogManager.getLogger(LanrarixRegionMapper.class);
    private final Map<String, LanrarixRegion> regions = new LinkedHashMap<>();

    /**
     * Maps Lanrarix regions to AWS region patterns. The mapping spec is a ';' separated list of
     * 'regionId=pattern1,pattern2,...'. Exactly one Lanrarix region must match the current AWS
     * region.
     * 
     * @param mappingSpec
     * @param currentAwsRegionName
     * @param lanrarixRegions
     * @throws InvalidRegionException
     */
    public LanrarixRegionMapper(final String mappingSpec, final String currentAwsRegionName,
            final LanrarixRegions lanrarixRegions) throws InvalidRegionException
    {
        // An empty spec leaves no regions, so the match check below always throws.
        if (!StringUtilities.isEmpty(mappingSpec))
        {
            final String[] regionsStr = mappingSpec.split(";");
            for (final String regionStr : regionsStr)
            {
                final LanrarixRegion region = extract(regionStr, lanrarixRegions);
                // The region object is shared with lanrarixRegions and its patterns are set in
                // place. A region id listed twice keeps the last patterns.
                regions.put(region.getId(), region);
            }
        }

        // All matches are collected, not just the first. Overlapping patterns therefore fail here
        // instead of being resolved silently by matchRegion's first-match rule.
        final List<LanrarixRegion> currentRegionMatches = new ArrayList<>();
        for (final LanrarixRegion r : regions.values())
        {
            if (r.matches(currentAwsRegionName))
            {
                currentRegionMatches.add(r);
            }
        }

        if (currentRegionMatches.isEmpty())
        {
            throw new InvalidRegionException("No Lanrarix regions mapped for the given region:"
                    + currentAwsRegionName);
        }
        else if (currentRegionMatches.size() > 1)
        {
            for (final LanrarixRegion r : currentRegionMatches)
            {
                log.error("Multiple matches for " + currentAwsRegionName + ":" + r.getName()
                        + ": patterns:" + r.getAwsRegionPatternsAsString());
            }
            throw new InvalidRegionException(
                    "Multiple Lanrarix regions mapped for the given region:" + currentAwsRegionName);
        }
    }

    /**
     * A copy in spec order; changing it does not affect the mapper.
     */
    public List<LanrarixRegion> getRegions()
    {
        final List<LanrarixRegion> regionList = new ArrayList<>();
        for (final LanrarixRegion r : regions.values())
        {
            regionList.add(r);
        }
        return regionList;
    }

    /**
     * Returns the first match in spec order, or null if none. Only the current AWS region was
     * checked for ambiguity.
     */
    public LanrarixRegion matchRegion(final String awsRegion)
    {
        LanrarixRegion match = null;
        for (final LanrarixRegion r : regions.values())
        {
            if (r.matches(awsRegion))
            {
                match = r;
                break;
            }
        }
        return match;
    }

    private static LanrarixRegion extract(final String spec, final LanrarixRegions lanrarixRegions)
            throws InvalidRegionException
    {
        // expect something like 'a=ap-.*,au-.*', mapping the region id to AWS region regexes
        String[] parts = spec.split("=");
        final String id = parts[0].trim();
        final LanrarixRegion region = lanrarixRegions.get(id);
        // Regions must already be defined in lanrarixRegions; the mapping cannot create new ones.
        if (region == null)
        {
            throw new InvalidRegionException("specified endpoint [" + id
                    + "] does not match any configured Lanrarix Region");
        }

        // A spec without '=' throws ArrayIndexOutOfBoundsException here rather than
        // InvalidRegionException.
        final String patterns = parts[1]; // regex(s) matching AWS regions
                                          // split by the comma char:
        parts = patterns.split(",");
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = parts[i].trim();
        }

        // The raw pattern text is kept for the error log of multiple matches.
        region.setAwsRegionMatches(parts, patterns);

        return region;
    }
}
