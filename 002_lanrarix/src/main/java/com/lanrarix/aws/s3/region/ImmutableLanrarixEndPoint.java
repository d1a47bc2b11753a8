/*
 * Endpoint whose values are fixed at construction. The overridden setters throw
 * IllegalStateException instead of writing. LanrarixEndPointExtractor creates its endpoints as
 * this type.
 */
package com.lanrarix.aws.s3.region;

/**
 * Convenience to produce an immutable end point
 *
 */
public class ImmutableLanrarixEndPoint extends LanrarixEndPoint
{
    /**
     * Construction still works because the superclass constructor assigns the fields directly
     * rather than through the blocked setters.
     */
    public ImmutableLanrarixEndPoint(final String id, final String name, final String nameShort,
            final String location, final String regionId, final String regionName,
            final String servicesUrl, final String version)
    {
        super(id, name, nameShort, location, regionId, regionName, servicesUrl, version);
    }

    @Override
    public void setId(final String id)
    {
        // Unchecked, so callers typed as LanrarixEndPoint get no compile-time warning.
        throw new IllegalStateException("not permitted");
    }

    @Override
    public void setName(final String name)
    {
        throw new IllegalStateException("not permitted");
    }

    @Override
    public void setNameShort(final String nameShort)
    {
        throw new IllegalStateException("not permitted");
    }

    @Override
    public void setLocation(final String location)
    {
        throw new IllegalStateException("not permitted");
    }

    @Override
    public void setRegionId(final String regionId)
    {
        throw new IllegalStateException("not permitted");
    }

    @Override
    public void setServicesUrl(final String servicesUrl)
    {
        throw new IllegalStateException("not permitted");
    }

    @Override
    public void setVersion(final String version)
    {
        throw new IllegalStateException("not permitted");
    }
}
