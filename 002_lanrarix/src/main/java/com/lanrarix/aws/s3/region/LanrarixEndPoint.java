package com.lanrarix.aws.s3.region;

import com.lanrarix.web.service.rest.AllFieldAccessStrategy;

import javax.json.bind.annotation.JsonbVisibility;

/**
 * JSON-B binding follows the visibility rules of AllFieldAccessStrategy.
 */
@JsonbVisibility(AllFieldAccessStrategy.class)
public class LanrarixEndPoint
{
    /**
     * The shortened unique ID for this end point (e.g.: 'au-s')
     */
    private String id;
    /**
     * The full name of the endpoint. (e.g.: 'Use Lanrarix Server Australia' which has an id 'au-s'
     * )
     */
    private String name;
    /**
     * The reduced length name of this endpoint, used where minimal width reporting is required.
     */
    private String nameShort;
    /**
     * Defines something about physical location detail of the endpoint
     */
    private String location;
    /**
     * The defining ID of the region that this endpoint belongs to.
     */
    private String regionId;
    /**
     * The full name of the region that this endpoint belongs to.
     */
    private String regionName;

    /**
     * defines the URL used by a client to call the services endpoint
     */
    private String servicesUrl;

    /**
     * The release version declared by this end point.
     */
    private String version;

    /**
     * Lets a binding framework create an instance and fill it through the setters. Every field
     * starts null.
     */
    public LanrarixEndPoint()
    {}

    /**
     * Values are stored as given; none is checked for null or emptiness.
     */
    public LanrarixEndPoint(final String id, final String name, final String nameShort,
            final String location, final String regionId, final String regionName,
            final String servicesUrl, final String version)
    {
        this.id = id;
        this.name = name;
        this.nameShort = nameShort;
        this.location = location;
        this.regionId = regionId;
        this.regionName = regionName;
        this.servicesUrl = servicesUrl;
        this.version = version;
    }

    /**
     * The shortened unique ID for this end point (e.g.: 'au-s')
     * 
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * The full name of the endpoint. (e.g.: 'Use Lanrarix Server Australia' which has an id 'au-s'
     * )
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * The reduced length name of this endpoint, used where minimal width reporting is required.
     * 
     * @return the nameShort
     */
    public String getNameShort()
    {
        return nameShort;
    }

    /**
     * Defines something about physical location detail of the endpoint
     * 
     * @return the location
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * The defining ID of the region that this endpoint belongs to.
     * 
     * @return the regionId
     */
    public String getRegionId()
    {
        return regionId;
    }

    /**
     * The full name of the region that this endpoint belongs to.
     * 
     * @return the regionName
     */
    public String getRegionName()
    {
        return regionName;
    }

    /**
     * defines the URL used by a client to call the services endpoint
     * 
     * @return the servicesUrl
     */
    public String getServicesUrl()
    {
        return servicesUrl;
    }

    /**
     * The release version declared by this end point.
     * 
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(final String id)
    {
        // ImmutableLanrarixEndPoint overrides this and most other setters to throw. Code holding a
        // LanrarixEndPoint cannot assume a setter succeeds.
        this.id = id;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     * @param nameShort
     *            the nameShort to set
     */
    public void setNameShort(final String nameShort)
    {
        this.nameShort = nameShort;
    }

    /**
     * @param location
     *            the location to set
     */
    public void setLocation(final String location)
    {
        this.location = location;
    }

    /**
     * @param regionId
     *            the regionId to set
     */
    public void setRegionId(final String regionId)
    {
        this.regionId = regionId;
    }

    /**
     * @param regionName
     *            the regionName to set
     */
    public void setRegionName(final String regionName)
    {
        // Not overridden by ImmutableLanrarixEndPoint, so regionName stays writable even there.
        this.regionName = regionName;
    }

    /**
     * @param servicesUrl
     *            the servicesUrl to set
     */
    public void setServicesUrl(final String servicesUrl)
    {
        this.servicesUrl = servicesUrl;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(final String version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        // Lists every field, including servicesUrl and version; null fields print as "null".
        return "LanrarixEndPoint [id=" + id + ", name=" + name + ", nameShort=" + nameShort
                + ", location=" + location + ", regionId=" + regionId + ", regionName="
                + regionName + ", servicesUrl=" + servicesUrl + ", version=" + version + "]";
    }
}
