/*
 * Collects this host's identity and its Lanrarix region and S3 bucket settings once, when init is
 * called with AWS keys. init starts from the local InetAddress values and replaces them with
 * answers from the EC2 instance metadata HTTP endpoint. It reads the instance's Name tag through
 * an EC2 DescribeTags call, then parses the region, end point and AWS-mapping properties to choose
 * the current Lanrarix region and build RegionBuckets for it and for each mapped region. Identity
 * strings go into PROPS, and region and bucket objects go into static fields. Any lookup that
 * fails leaves a "??" placeholder and keeps initialised false, but init still stores what it did
 * get.
 */
package com.lanrarix.web.service.init;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SDKGlobalConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.TagDescription;
import com.lanrarix.aws.s3.AWSConnection;
import com.lanrarix.aws.s3.S3ReliabilityLayer;
import com.lanrarix.aws.s3.region.BucketDetailsProvider;
import com.lanrarix.aws.s3.region.LanrarixEndPointExtractor;
import com.lanrarix.aws.s3.region.LanrarixRegion;
import com.lanrarix.aws.s3.region.LanrarixRegionException;
import com.lanrarix.aws.s3.region.LanrarixRegionMapper;
import com.lanrarix.aws.s3.region.LanrarixRegions;
import com.lanrarix.aws.s3.region.InvalidEndpointSpecificationException;
import com.lanrarix.aws.s3.region.InvalidRegionException;
import com.lanrarix.aws.s3.region.RegionBuckets;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static holder of this host's identity and its Lanrarix region and S3 bucket settings, filled by
 * init and read by unsynchronized getters.
 */
public class ServerProperties {

    private static final Logger log = LogManager.getLogger(ServerProperties.class);

    /**
     * Written only by init and cleared by shutdown; its getters return null before init and after
     * shutdown.
     */
    private static Map<String, String> PROPS = Collections.synchronizedMap(new HashMap<String, String>());

    // access to keys
    private static final String KEY_HOST_NAME = "hostName";
    private static final String KEY_HOST_NAME_FRIENDLY = "hostNameFriendly";
    private static final String KEY_IP_PUBLIC = "ip";
    private static final String KEY_IP_PRIVATE = "ipPrivate";
    private static final String KEY_HOST_ID = "hostId";
    private static final String KEY_REGION_NAME = "regionName";

    // AWS instance meta-data lookups, under the endpoint set by aws.ec2.metadata.endpoint
    private static final String PROP_AWS_META_ENDPOINT = "aws.ec2.metadata.endpoint";
    private static final String AWS_META_ENDPOINT_DEFAULT = "http://169.254.169.254";
    private static final String AWS_META_LOOKUP_URL_BASE = "/latest/meta-data/";
    private static final String AWS_META_LOOKUP_URL_HOST_ID = AWS_META_LOOKUP_URL_BASE + "instance-id/";
    private static final String AWS_META_LOOKUP_URL_HOST_NAME = AWS_META_LOOKUP_URL_BASE + "public-hostname/";
    private static final String AWS_META_LOOKUP_URL_IP = AWS_META_LOOKUP_URL_BASE + "public-ipv4/";

    // EC2 API endpoint for DescribeTags; unset means the SDK's endpoint for the region
    private static final String PROP_AWS_EC2_ENDPOINT = "aws.ec2.endpoint";

    private static final String PROP_LANRARIX_REGIONS = "lanrarix.regions";
    private static final String PROP_LANRARIX_ENDPOINTS = "lanrarix.regions.endPoints";
    private static final String PROP_LANRARIX_REGIONS_AWS_MAPPING = "lanrarix.regions.awsMapping";

    public static final String PROP_SERVICES_VERSION_ID = "service.version.id";
    private static final String PROP_SERVICES_VERSION_NAME = "service.version.name";
    private static final String PROP_SERVICES_ENVIRONMENT_NAME = "service.environment.name";

    // this is the env name to use if running your service locally on your dev machine
    public static final String LOCAL_DEV_ENVIRONMENT_NAME = "local-dev1";


    /**
     * Set only when every step of init succeeded; a partly failed init still fills PROPS and
     * possibly the region fields, so callers must check this to know whether the values are real.
     */
    private static boolean initialised = false;
    /**
     * Kept after init so the no-argument getHostNameFriendlyNow can build an EC2 client later;
     * both are null until init runs.
     */
    private static String accessKey = null;
    private static String privateKey = null;

    private static LanrarixRegions lanrarixRegions = null;
    private static LanrarixRegion currentLanrarixRegion = null;
    private static RegionBuckets currentRegionBuckets = null;

    /**
     * Keyed by Lanrarix region id and replaced as a whole by init; stays empty when no region's
     * buckets could be built.
     */
    private static Map<String, RegionBuckets> allRegionBuckets = new HashMap<String, RegionBuckets>();


    /**
     * Synchronized against shutdown and other init calls; calling it again repeats every network
     * lookup and overwrites all stored values.
     */
    public static synchronized void init(String accessKey, String privateKey) {
        boolean allGood = true;

        ServerProperties.accessKey = accessKey;
        ServerProperties.privateKey = privateKey;

        String hostId = "??";
        String hostName = "??";
        String publicIp = "??";
        String privateIp = "??";
        // Used only when the SDK cannot find the current region, typically when not running on
        // EC2.
        String awsRegionName = Regions.AP_SOUTHEAST_2.getName();

        String servicesVersionName = getServicesVersionName();
        boolean isLocalDev = isLocalDevEnvironment();
        // In local dev the bucket environment name becomes "dev" rather than the configured
        // "local-dev1" value.
        String servicesEnvName = isLocalDev ? "dev" : getServicesEnvName();

        try {
            hostName = InetAddress.getLocalHost().getHostName();
            privateIp = InetAddress.getLocalHost().getHostAddress();
            // The public IP starts as the local address, so it stays that way only if the metadata
            // lookup below fails.
            publicIp = privateIp;
        } catch (UnknownHostException e) {
            allGood = false;
            log.warn("Unable to get details for localhost", e);
        }

        // The SDK reads the region from the same instance metadata endpoint.
        System.setProperty(SDKGlobalConfiguration.EC2_METADATA_SERVICE_OVERRIDE_SYSTEM_PROPERTY,
                ServiceProperties.getString(PROP_AWS_META_ENDPOINT, AWS_META_ENDPOINT_DEFAULT));
        // Regions.getCurrentRegion returns null off EC2, which falls back to the default region
        // name on the next line while currentRegion itself stays null for the EC2 client.
        Region currentRegion = Regions.getCurrentRegion();

        awsRegionName = (currentRegion == null) ? awsRegionName : currentRegion.getName();

        // Each of the three metadata lookups is independent, and a success overwrites the
        // InetAddress value. In local dev a failure only warns and does not stop initialised from
        // being set.
        try {
            hostId = getTextFromURL(metaUrl(AWS_META_LOOKUP_URL_HOST_ID));
        } catch (IOException e) {
            if (isLocalDev) {
                log.warn("Unable to get host meta data from amazon aws (not an amazon ec2 instance?)");
            } else {
                allGood = false;
                log.error("Unable to get host meta data from amazon aws (not an amazon ec2 instance?)", e);
            }
        }
        try {
            hostName = getTextFromURL(metaUrl(AWS_META_LOOKUP_URL_HOST_NAME));
        } catch (IOException e) {
            if (isLocalDev) {
                log.warn("Unable to get host meta data from amazon aws (not an amazon ec2 instance?)");
            } else {
                allGood = false;
                log.error("Unable to get host meta data from amazon aws (not an amazon ec2 instance?)", e);
            }
        }
        try {
            publicIp = getTextFromURL(metaUrl(AWS_META_LOOKUP_URL_IP));
        } catch (IOException e) {
            if (isLocalDev) {
                log.warn("Unable to get host meta data from amazon aws (not an amazon ec2 instance?)");
            } else {
                allGood = false;
                log.error("Unable to get host meta data from amazon aws (not an amazon ec2 instance?)", e);
            }
        }

        // A client exception from building the EC2 client (e.g. no region off EC2) or from the EC2
        // call leaves the friendly name as "??". The client is shut down after this one use.
        String hostNameFriendly = "??";
        AmazonEC2 ec2 = null;
        try {
            ec2 = getEc2Client(accessKey, privateKey, currentRegion);
            hostNameFriendly = getHostNameFriendlyNow(hostId, ec2, currentRegion);
        } catch (AmazonClientException e) {
            if (isLocalDev) {
                log.warn("Unable to get host name tag from amazon aws (not an amazon ec2 instance?)");
            } else {
                allGood = false;
                log.error("Unable to get host name tag from amazon aws (not an amazon ec2 instance?)", e);
            }
        } finally {
            if (ec2 != null) {
                ec2.shutdown();
            }
        }

        // Order matters here. End points are added to the regions before the mapper is built from
        // them, and the current region's buckets are built before those of all regions. So if any
        // exception is thrown here, the fields assigned after that point keep their earlier
        // values.
        try {
            String lanrarixRegionsDefinition = ServiceProperties.getString(PROP_LANRARIX_REGIONS);
            lanrarixRegions = new LanrarixRegions(lanrarixRegionsDefinition);
            lanrarixRegions.addEndPoints(LanrarixEndPointExtractor.extract(ServiceProperties.getString(PROP_LANRARIX_ENDPOINTS), lanrarixRegions));

            String lanrarixRegionMappingSpec = ServiceProperties.getString(PROP_LANRARIX_REGIONS_AWS_MAPPING);
            LanrarixRegionMapper lanrarixRegionMapper = new LanrarixRegionMapper(lanrarixRegionMappingSpec, awsRegionName, lanrarixRegions);
            LanrarixRegion dmRRegion = lanrarixRegionMapper.matchRegion(awsRegionName);
            // For example, if the AWS region is ap-southeast-2 and the mapping has no entry for
            // it, matchRegion gives null, this throws, the catch below logs it, and init ends
            // uninitialised.
            if (dmRRegion == null) {
                throw new LanrarixRegionException("No region mapping exists for aws region:" + awsRegionName);
            }
            currentLanrarixRegion = dmRRegion;
            currentRegionBuckets = getBucketsForRegion(currentLanrarixRegion, servicesVersionName, servicesEnvName, lanrarixRegionMapper);
            log.info("S3 buckets: for this region based on aws region (" + awsRegionName + ") " + currentRegionBuckets.toString());
            // loadAllRegionBuckets catches each region's failure itself, so this step never fails
            // init; failed regions are simply absent from the map.
            allRegionBuckets = loadAllRegionBuckets(lanrarixRegionMapper, servicesVersionName, servicesEnvName);
            log.info("Buckets for all regions:");
            for(RegionBuckets rb : allRegionBuckets.values()) {
                log.info(rb.toString());
            }

        } catch (InvalidRegionException e) {
            allGood = false;
            log.error("Unable to get the Lanrarix Regions for aws region:" + awsRegionName, e);
        } catch (LanrarixRegionException e) {
            allGood = false;
            log.error("Unable to get the buckets to use for aws region:" + awsRegionName, e);
        } catch (InvalidEndpointSpecificationException e) {
            allGood = false;
            log.error("Unable to get the buckets to use for aws region:" + awsRegionName, e);
        }

        // These are stored whatever failed above, so getters return "??" placeholders rather than
        // null after a partly failed init.
        PROPS.put(KEY_HOST_NAME, hostName);
        PROPS.put(KEY_HOST_NAME_FRIENDLY, hostNameFriendly);
        PROPS.put(KEY_IP_PUBLIC, publicIp);
        PROPS.put(KEY_IP_PRIVATE, privateIp);
        PROPS.put(KEY_HOST_ID, hostId);
        PROPS.put(KEY_REGION_NAME, awsRegionName);

        if (allGood) {
            initialised = true;
        }
    }

    /**
     * Skips any region whose buckets cannot be built and logs a warning. The stack trace is left
     * out in local dev, where missing buckets are expected.
     */
    private static Map<String, RegionBuckets> loadAllRegionBuckets(LanrarixRegionMapper lanrarixRegionMapper, String servicesVersionName, String servicesEnvName) {
        Map<String, RegionBuckets> collection = new HashMap<String, RegionBuckets>();
        List<LanrarixRegion> regions = lanrarixRegionMapper.getRegions();
        for(LanrarixRegion drr : regions) {
            try {
                RegionBuckets buckets = getBucketsForRegion(drr, servicesVersionName, servicesEnvName, lanrarixRegionMapper);
                collection.put(drr.getId(), buckets);
            } catch (LanrarixRegionException e) {
                log.warn("Unable to get buckets for configured region:" + drr.getId(), isLocalDevEnvironment() ? null : e);
            } catch (InvalidEndpointSpecificationException e) {
                log.warn("Unable to get buckets for configured region:" + drr.getId(), isLocalDevEnvironment() ? null : e);
            }
        }
        return collection;
    }

    /**
     * Only PROPS and the flag are reset. The region, bucket and credential fields keep their
     * values, so the region and bucket getters still answer after shutdown.
     */
    public static synchronized void shutdown() {
        PROPS.clear();
        initialised = false;
    }

    public static boolean isInitialised() {
        return initialised;
    }

    public static String getHostname() {
        return PROPS.get(KEY_HOST_NAME);
    }

    public static String getHostnameFriendly() {
        return PROPS.get(KEY_HOST_NAME_FRIENDLY);
    }

    public static String getHostId() {
        return PROPS.get(KEY_HOST_ID);
    }

    public static String getIpAddress() {
        return PROPS.get(KEY_IP_PUBLIC);
    }

    public static String getIpAddressPrivate() {
        return PROPS.get(KEY_IP_PRIVATE);
    }

    public static String getRegionNameAWS() {
        return PROPS.get(KEY_REGION_NAME);
    }

    /**
     * An empty string rather than null is returned when init did not resolve a Lanrarix region.
     */
    public static String getRegionIdLanrarix() {
        return (currentLanrarixRegion == null) ? "" : currentLanrarixRegion.getId();
    }

    public static String getRegionDisplayShortNameLanrarix() {
        return (currentLanrarixRegion == null) ? "" : currentLanrarixRegion.getName();
    }

    public static LanrarixRegion getRegionLanrarix() {
        return currentLanrarixRegion;
    }

    public static LanrarixRegions getLanrarixRegions() {
        return lanrarixRegions;
    }

    /**
     * Returns null for an unknown id and for a configured region whose buckets failed to build.
     */
    public static RegionBuckets getBucketsForRegion(String regionId) {
        RegionBuckets result = allRegionBuckets.get(regionId);
        return result;
    }

    public static String getServicesVersionName() {
        return ServiceProperties.getString(PROP_SERVICES_VERSION_NAME);
    }

    public static String getServicesEnvName() {
        return ServiceProperties.getString(PROP_SERVICES_ENVIRONMENT_NAME);
    }

    private static String metaUrl(String path) {
        return ServiceProperties.getString(PROP_AWS_META_ENDPOINT, AWS_META_ENDPOINT_DEFAULT) + path;
    }

    /**
     * Only the connect wait is limited, to 20 seconds; no read timeout is set. Lines are joined
     * without separators, so a multi-line body comes back as one string. An error status makes
     * getInputStream throw IOException, which callers treat as a failed lookup.
     */
    public static String getTextFromURL(String url) throws IOException {
        URL website = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) website.openConnection();
        connection.setConnectTimeout(20000);
        BufferedReader in;

        in = new BufferedReader(
                new InputStreamReader(connection.getInputStream()));

        try {
            StringBuilder response = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            return response.toString();
        } finally {
            in.close();
        }
    }

    /**
     * Fetches the Name tag live on each call and does not update PROPS. It uses the credentials
     * saved by init, which are null before init. Unlike init, it lets EC2 client exceptions reach
     * the caller. If the instance id cannot be read, the tag query runs with resource id "??".
     */
    public static String getHostNameFriendlyNow() {
        Region region = Regions.getCurrentRegion();
        String hostId = "??";
        try {
            hostId = getTextFromURL(metaUrl(AWS_META_LOOKUP_URL_HOST_ID));
        } catch (IOException e) {
            log.warn("Unable to get host meta data from amazon aws (not an amazon ec2 instance?)");
        }

        AmazonEC2 ec2 = getEc2Client(accessKey, privateKey, region);
        try {
            return getHostNameFriendlyNow(hostId, ec2, region);
        } finally {
            ec2.shutdown();
        }
    }

    /**
     * Filters DescribeTags on resource-id equal to hostId and returns the value of the first tag
     * keyed "Name", or "??" when there is none. Each tag seen before that match is printed to
     * standard output.
     */
    private static String getHostNameFriendlyNow(String hostId, AmazonEC2 ec2, Region region) {
        String hostNameFriendly = "??";

        Filter filter = new Filter();
        filter.setName("resource-id");
        List<String> values = new ArrayList<String>();
        values.add(hostId);
        filter.setValues(values);

        List<Filter> filterList = new ArrayList<Filter>();
        filterList.add(filter);
        DescribeTagsRequest dtr = new DescribeTagsRequest(filterList);

        if (ec2 == null) {
            ec2 = getEc2Client(hostId, hostNameFriendly, region);
        }

        DescribeTagsResult tags = ec2.describeTags(dtr);

        List<TagDescription> tagDescs = tags.getTags();
        for (TagDescription td : tagDescs) {
            System.out.println(td.getKey() + ":" + td.getValue());
            if ("Name".equals(td.getKey())) {
                hostNameFriendly = td.getValue();
                break;
            }
        }
        return hostNameFriendly;
    }

    /**
     * An explicit endpoint property takes priority, with the region name, possibly null, passed as
     * the signing region. With neither an endpoint nor a region, build() falls back to the SDK's
     * own region lookup.
     */
    private static AmazonEC2 getEc2Client(String accessKey, String privateKey, Region region) {
        ClientConfiguration configuration = new ClientConfiguration();
        AWSStaticCredentialsProvider awsStaticCredentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, privateKey));
        AmazonEC2ClientBuilder ec2ClientBuilder = AmazonEC2ClientBuilder.standard().withCredentials(awsStaticCredentialsProvider).withClientConfiguration(configuration);
        String endpoint = ServiceProperties.getString(PROP_AWS_EC2_ENDPOINT, null);
        if (endpoint != null) {
                ec2ClientBuilder = ec2ClientBuilder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region == null ? null : region.getName()));
        } else if (region == null) {
                log.warn("Region not specified");
        } else {
                ec2ClientBuilder = ec2ClientBuilder.withRegion(region.getName());
        }
        return ec2ClientBuilder.build();
    }

    /**
     * S3 lookup failures become InvalidRegionException, then LanrarixRegionException carrying only
     * the message.
     */
    private static RegionBuckets getBucketsForRegion(LanrarixRegion lanrarixRegion, String servicesVersionName, String servicesEnvName, LanrarixRegionMapper lanrarixRegionMapper)
            throws LanrarixRegionException, InvalidEndpointSpecificationException {

        try {
            // Gives RegionBuckets bucket location, versioning and encryption lookups through the
            // shared S3 connection, turning both S3 layer exceptions into InvalidRegionException.
            BucketDetailsProvider bucketDetailsProvider = new BucketDetailsProvider() {
                @Override
                public String getBucketLocation(String bucketName) throws InvalidRegionException {
                    try {
                        return AWSConnection.getS3Connection().getBucketLocation(bucketName);
                    } catch (S3ReliabilityLayer.S3InterfacingException e) {
                        throw new InvalidRegionException("Unable to get information about bucket:" + bucketName, e);
                    } catch (S3ReliabilityLayer.AmazonFailedException e) {
                        throw new InvalidRegionException("Unable to get information about bucket:" + bucketName, e);
                    }
                }

                @Override
                public boolean versioningEnabled(String bucketName) throws InvalidRegionException {
                    try {
                        return AWSConnection.getS3Connection().isBucketVersioningEnabled(bucketName);
                    } catch (S3ReliabilityLayer.S3InterfacingException e) {
                        throw new InvalidRegionException("Unable to get information about bucket:" + bucketName, e);
                    } catch (S3ReliabilityLayer.AmazonFailedException e) {
                        throw new InvalidRegionException("Unable to get information about bucket:" + bucketName, e);
                    }
                }

                @Override
                public boolean encryptionEnabled(String bucketName) throws InvalidRegionException {
                    try {
                        return AWSConnection.getS3Connection().isBucketEncryptionEnabled(bucketName);
                    } catch (S3ReliabilityLayer.S3InterfacingException e) {
                        throw new InvalidRegionException("Unable to get information about bucket:" + bucketName, e);
                    } catch (S3ReliabilityLayer.AmazonFailedException e) {
                        throw new InvalidRegionException("Unable to get information about bucket:" + bucketName, e);
                    }
                }
            };

            // The local-dev flag is passed through so RegionBuckets can apply its own handling for
            // local development.
            RegionBuckets regionBuckets = new RegionBuckets(lanrarixRegion, bucketDetailsProvider, servicesVersionName, servicesEnvName, lanrarixRegionMapper, isLocalDevEnvironment());
            return regionBuckets;

        } catch (InvalidRegionException e) {
            throw new LanrarixRegionException(e.getMessage());
        }
    }

    /**
     * currentRegionBuckets is null until init resolves the region, so these getters throw
     * NullPointerException before then; only the pickup bucket getter returns null, which its
     * destination reports as "pickup storage location not defined".
     */
    public static String getBucketNameTemplates() {
        return currentRegionBuckets.getTemplateBucketName();
    }

    public static String getBucketNameStorage() {
        return currentRegionBuckets.getStorageBucketName();
    }

    public static String getBucketNameCapture() {
        return currentRegionBuckets.getCaptureBucketName();
    }

    /**
     * Reads the environment property on each call and is true only when it equals "local-dev1".
     */
    public static boolean isLocalDevEnvironment() {
        return  LOCAL_DEV_ENVIRONMENT_NAME.equals(getServicesEnvName());
    }

    public static String getBucketNamePickup() {
        return (currentRegionBuckets == null) ? null : currentRegionBuckets.getPickupBucketName();
    }

    /**
     * Runs init by hand outside the server. initOffline loads the properties first, because init
     * and the key lookups read from ServiceProperties. It then prints the resolved identity
     * values.
     */
    public static void main(String args[]) throws IOException {
        ServiceProperties.initOffline();
        ServerProperties.init(com.lanrarix.web.service.init.ServiceProperties.getString("aws.accessKey"),
                ServiceProperties.getString("aws.privateKey"));
        System.out.println("id:" + getHostId());
        System.out.println("name:" + getHostname());
        System.out.println("friendly name:" + getHostnameFriendly());
        System.out.println("ip:" + getIpAddress());
    }

}
