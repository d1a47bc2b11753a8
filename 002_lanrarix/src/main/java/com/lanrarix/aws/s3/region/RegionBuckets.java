/*
 * Works out and checks the names of four S3 buckets (templates, storage, capture and pickup) for
 * one Lanrarix region. The constructor calls deriveBucketName once per bucket. Each name is built
 * from a version, the region id, an environment and a per-bucket suffix. validate then asks the
 * BucketDetailsProvider where the bucket lives, maps that AWS region through LanrarixRegionMapper,
 * requires it to be the current region, and checks versioning and encryption where they are
 * required. Failures are logged, and the first one is rethrown only after all four buckets have
 * been tried.
 */
package com.lanrarix.aws.s3.region;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

public class RegionBuckets
{

    private static final Logger log = LogManager.getLogger( RegionBuckets.class );

    /**
     * Optional properties that, when set, replace the version and environment strings passed to
     * the constructor; they are looked up again on every deriveBucketName call.
     */
    private static final String PROP_S3_VERSION_NAME_OVERRIDE = "s3.regions.bucket.naming.version"; //$NON-NLS-1$
    private static final String PROP_S3_ENV_NAME_OVERRIDE = "s3.regions.bucket.naming.env"; //$NON-NLS-1$

    /**
     * These instance fields are read from ServiceProperties as each object is created, before the
     * constructor body runs, so they are already set when deriveBucketName uses them. With the
     * defaults, all four buckets require encryption, but only templates and storage require
     * versioning.
     */
    private final String BUCKET_TEMPLATES_SUFFIX = ServiceProperties.getString( "s3.regions.bucket.naming.suffix.templates", "templates" ); //$NON-NLS-1$ $NON-NLS-2$
    private final boolean BUCKET_TEMPLATES_REQ_VERSIONING = ServiceProperties.getBoolean( "s3.regions.bucket.requires.versioning.templates", true ); //$NON-NLS-1$
    private final boolean BUCKET_TEMPLATES_REQ_ENCRYPTION = ServiceProperties.getBoolean( "s3.regions.bucket.requires.encryption.templates", true ); //$NON-NLS-1$

    private final String BUCKET_STORAGE_SUFFIX = ServiceProperties.getString( "s3.regions.bucket.naming.suffix.storage", "storage" ); //$NON-NLS-1$ $NON-NLS-2$
    private final boolean BUCKET_STORAGE_REQ_VERSIONING = ServiceProperties.getBoolean( "s3.regions.bucket.requires.versioning.storage", true ); //$NON-NLS-1$
    private final boolean BUCKET_STORAGE_REQ_ENCRYPTION = ServiceProperties.getBoolean( "s3.regions.bucket.requires.encryption.storage", true ); //$NON-NLS-1$

    private final String BUCKET_CAPTURE_SUFFIX = ServiceProperties.getString( "s3.regions.bucket.naming.suffix.capture", "capture" ); //$NON-NLS-1$ $NON-NLS-2$
    private final boolean BUCKET_CAPTURE_REQ_VERSIONING = ServiceProperties.getBoolean( "s3.regions.bucket.requires.versioning.capture", false ); //$NON-NLS-1$
    private final boolean BUCKET_CAPTURE_REQ_ENCRYPTION = ServiceProperties.getBoolean( "s3.regions.bucket.requires.encryption.capture", true ); //$NON-NLS-1$

    private final String BUCKET_PICKUP_SUFFIX = ServiceProperties.getString( "s3.regions.bucket.naming.suffix.pickup", "pickup" ); //$NON-NLS-1$ $NON-NLS-2$
    private final boolean BUCKET_PICKUP_REQ_VERSIONING = ServiceProperties.getBoolean( "s3.regions.bucket.requires.versioning.pickup", false ); //$NON-NLS-1$
    private final boolean BUCKET_PICKUP_REQ_ENCRYPTION = ServiceProperties.getBoolean( "s3.regions.bucket.requires.encryption.pickup", true ); //$NON-NLS-1$

    private String bucketNameTemplates;
    private String bucketNameStorage;
    private String bucketNameCapture;
    private String bucketNamePickup;
    /**
     * Region this object was built for; its id goes into every bucket name, and each bucket must
     * be found in a region with the same id.
     */
    private final LanrarixRegion currentDwsRegion;

    public RegionBuckets( LanrarixRegion lanrarixRegion, BucketDetailsProvider bucketDetailsProvider, String lanrarixVersionString, String lanrarixEnvironmentString,
            LanrarixRegionMapper lanrarixRegions, boolean isLocalDevEnv ) throws InvalidRegionException
    {
        currentDwsRegion = lanrarixRegion;

        // Only the earliest failure is kept, in the order templates, storage, capture, pickup;
        // later failures are logged but not rethrown.
        InvalidRegionException firstException = null;

        // Validate each of the region's buckets, remembering the first failure
        try
        {
            // Each bucket gets its own try block so that one failing bucket does not stop the
            // others from being checked and logged; a failed bucket leaves its name field null.
            bucketNameTemplates = deriveBucketName( BUCKET_TEMPLATES_SUFFIX, BUCKET_TEMPLATES_REQ_VERSIONING, BUCKET_TEMPLATES_REQ_ENCRYPTION, lanrarixVersionString,
                    lanrarixEnvironmentString, bucketDetailsProvider, lanrarixRegions );
        }
        catch( InvalidRegionException e )
        {
            if( isLocalDevEnv )
            {
                //Only print the message and NOT the stack trace
                log.error( "Bucket problem:"+e.getMessage()); //$NON-NLS-1$
            }
            else
            {
                // Outside local development the full stack trace is logged along with the message.
                log.error( "Bucket problem:", e ); //$NON-NLS-1$
            }

            if( firstException == null )
            {
                firstException = e;
            }
        }

        try
        {
            bucketNameStorage = deriveBucketName( BUCKET_STORAGE_SUFFIX, BUCKET_STORAGE_REQ_VERSIONING, BUCKET_STORAGE_REQ_ENCRYPTION, lanrarixVersionString, lanrarixEnvironmentString,
                    bucketDetailsProvider, lanrarixRegions );
        }
        catch( InvalidRegionException e )
        {
            if( isLocalDevEnv )
            {
                //Only print the message and NOT the stack trace
                log.error( "Bucket problem:"+e.getMessage()); //$NON-NLS-1$
            }
            else
            {
                log.error( "Bucket problem:", e ); //$NON-NLS-1$
            }

            if( firstException == null )
            {
                firstException = e;
            }
        }

        try
        {
            bucketNameCapture = deriveBucketName( BUCKET_CAPTURE_SUFFIX, BUCKET_CAPTURE_REQ_VERSIONING, BUCKET_CAPTURE_REQ_ENCRYPTION, lanrarixVersionString,
                    lanrarixEnvironmentString, bucketDetailsProvider, lanrarixRegions );
        }
        catch( InvalidRegionException e )
        {
            if( isLocalDevEnv )
            {
                //Only print the message and NOT the stack trace
                log.error( "Bucket problem:"+e.getMessage()); //$NON-NLS-1$
            }
            else
            {
                log.error( "Bucket problem:", e ); //$NON-NLS-1$
            }

            if( firstException == null )
            {
                firstException = e;
            }
        }

        try
        {
            bucketNamePickup = deriveBucketName( BUCKET_PICKUP_SUFFIX, BUCKET_PICKUP_REQ_VERSIONING, BUCKET_PICKUP_REQ_ENCRYPTION, lanrarixVersionString, lanrarixEnvironmentString,
                    bucketDetailsProvider, lanrarixRegions );
        }
        catch( InvalidRegionException e )
        {
            log.error( "Bucket problem:", e ); //$NON-NLS-1$

            if( firstException == null )
            {
                firstException = e;
            }
        }

        // Throwing here means no instance reaches the caller when any bucket failed, so the null
        // names left by failed derivations are never seen through the getters.
        if( firstException != null )
        {
            // rethrow this - there were problems
            throw firstException;
        }
    }

    /**
     * Set by the constructor; it is non-null whenever the constructor returned normally, because
     * deriveBucketName only returns a built string.
     */
    public String getTemplateBucketName()
    {
        return bucketNameTemplates;
    }

    public String getStorageBucketName()
    {
        return bucketNameStorage;
    }

    public String getCaptureBucketName()
    {
        return bucketNameCapture;
    }

    public String getPickupBucketName()
    {
        return bucketNamePickup;
    }

    /**
     * Returns the name of the region given to the constructor, not the name of any bucket's mapped
     * region.
     */
    public String getRegionNameDWS()
    {
        return currentDwsRegion.getName();
    }

    /**
     * Builds the name as com.lanrarix.[version].[region-id].[env].[suffix]. For example, version
     * "v2", region id "r1", env "prod" and suffix "storage" give
     * "com.lanrarix.v2.r1.prod.storage".
     */
    private String deriveBucketName( String suffix, boolean requiresVersioning, boolean requiresEncryption , String lanrarixVersionString, String lanrarixEnvironmentString, BucketDetailsProvider bucketDetailsProvider,
            LanrarixRegionMapper lanrarixRegions ) throws InvalidRegionException
    {

        // grab the application properties defaults
        String version = ServiceProperties.getString( PROP_S3_VERSION_NAME_OVERRIDE, lanrarixVersionString );
        // If s3.regions.bucket.naming.env is set to qa, a call with environment prod still builds
        // com.lanrarix.<version>.<region-id>.qa.<suffix>. The override applies to all four buckets
        // alike.
        String env = ServiceProperties.getString( PROP_S3_ENV_NAME_OVERRIDE, lanrarixEnvironmentString );

        // com.lanrarix.[version].[region-id].[env].[suffix]
        StringBuilder sb = new StringBuilder();
        sb.append( "com.lanrarix." ).append( version ).append( "." ).append( currentDwsRegion.getId() ).append( "." ).append( env ).append( "." ).append( suffix ); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$

        // The name is validated before it is returned, so when validate throws, the constructor
        // never stores this name.
        String bucketName = sb.toString();
        // Validate bucket and its region against Lanrarix region
        validate( bucketName, requiresVersioning, requiresEncryption, bucketDetailsProvider, lanrarixRegions );

        return bucketName;
    }

    private void validate( String bucketName, boolean requiresVersioning, boolean requiresEncryption, BucketDetailsProvider bucketDetailsProvider,
            LanrarixRegionMapper lanrarixRegions ) throws InvalidRegionException
    {
        // The location is fetched first because both region checks that follow depend on it.
        String awsBucketRegion = bucketDetailsProvider.getBucketLocation( bucketName );

        // Bucket must be in a region that Lanrarix has been configured for
        LanrarixRegion dwsBucketRegion = lanrarixRegions.matchRegion( awsBucketRegion );
        // A null match means the bucket's AWS region is not mapped to any Lanrarix region.
        if( dwsBucketRegion == null )
        {
            throw new InvalidRegionException( "AWS bucket:" + bucketName + " exists in aws region " + awsBucketRegion + ".  There is no dws mapping for that region" ); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
        }

        // Regions are compared by id, not by name, against the region passed to the constructor.
        if( !currentDwsRegion.getId().equals( dwsBucketRegion.getId() ) )
        {
            throw new InvalidRegionException( "AWS Bucket " + bucketName + " exists in aws region " + awsBucketRegion + " (dws region = " + dwsBucketRegion.getName() + ")." + //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
                    "  This must be the same region as we are executing in:" + currentDwsRegion.getName() ); //$NON-NLS-1$
        }

        // Check versioning, failing only if it is required
        boolean bucketIsVersioned = bucketDetailsProvider.versioningEnabled( bucketName );
        // The versioning state is recorded even when it is not required, so that the final log
        // line can report it.
        String versioningString=" versioning:";
        if(bucketIsVersioned)
        {
            versioningString+="ENABLED";
        }
        else
        {
            versioningString+="DISABLED";
        }

        // When versioning is not required, an unversioned bucket passes and only shows as DISABLED
        // in the log.
        if(requiresVersioning)
        {
            if(!bucketIsVersioned)
            {
                //throw the exception
                throw new InvalidRegionException("AWS Bucket " + bucketName + " requires versioning to be enabled"); //$NON-NLS-1$ $NON-NLS-2$
            }
        }

        // Check encryption, failing only if it is required
        boolean bucketIsEncrypted = bucketDetailsProvider.encryptionEnabled( bucketName );
        String encryptedString=" encryption:";
        if(bucketIsEncrypted)
        {
            encryptedString+="ENABLED";
        }
        else
        {
            encryptedString+="DISABLED";
        }

        // With the defaults, capture and pickup fail here without encryption, although they pass
        // the versioning check unversioned.
        if(requiresEncryption)
        {
            if(!bucketIsEncrypted)
            {
                //throw the exception
                throw new InvalidRegionException("AWS Bucket " + bucketName + " requires encryption to be enabled"); //$NON-NLS-1$ $NON-NLS-2$
            }
        }

        // Reached only after the region check and every required setting passed; the line shows
        // the mapped region name and both states.
        log.info( "Bucket: " + bucketName + " validated to be in region:" + dwsBucketRegion.getName() + versioningString + encryptedString); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Produces a header with the region id and name, then one line per bucket name, suitable
        // for logging the whole set at once.
        sb.append( "Buckets for Lanrarix region:" ).append( currentDwsRegion.getId() ).append( " (" ).append( currentDwsRegion.getName() ).append( ")" ).append( ":" ) //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ 
                .append( "\n templates = " ).append( bucketNameTemplates ).append( "\n storage   = " ).append( bucketNameStorage ) //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                .append( "\n capture   = " ).append( bucketNameCapture ).append( "\n pickup    = " ).append( bucketNamePickup ); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
        return sb.toString();
    }
}
