/*
 * Builds S3FileId values for template, image and storage files, and root ids, from an account
 * environment, choosing the bucket, the owner type and the owner id. Every public builder except
 * fromLocalTemplateId goes through getS3FileId. fromLocalTemplateId runs the other way: it parses
 * a template identifier's path back into owner type, id, file type and remaining key. The two
 * nested enums supply the key prefixes, and their getByPrefix lookups serve that parse.
 */
package com.lanrarix.aws.s3;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServerProperties;

/**
 * Helper to hide away the logic of creating S3 file ids.
 * 
 * <p>
 * This class handles the conversion between a Template identifier and the file in S3. The key
 * is built as:
 * 
 * <pre>
 * &lt;owner type prefix>&lt;owner id>/&lt;file type prefix>&lt;path>
 * </pre>
 * 
 * <p>
 * e.g:
 * 
 * <pre>
 * products/100001/templates/&lt;path here>
 * or
 * environments/88888/storage/&lt;path here>
 * </pre>
 */
public class S3FileIdFactory
{
    private static final Logger log = LogManager.getLogger(S3FileIdFactory.class);

    enum S3OwnerType
    {
        SYSTEM()
        {
            @Override
            public String getPrefix()
            {
                return "products/";
            }
        },
        ENVIRONMENT()
        {
            @Override
            public String getPrefix()
            {
                return "environments/";
            }
        };

        public abstract String getPrefix();

        /**
         * Linear match on the exact prefix including its trailing slash, so "products" without a
         * slash is rejected with IllegalArgumentException.
         */
        public static S3OwnerType getByPrefix(final String prefix)
        {
            for (final S3OwnerType type : values())
            {
                if (type.getPrefix().equals(prefix))
                {
                    return type;
                }
            }
            throw new IllegalArgumentException("No type for prefix:" + prefix);
        }
    }

    enum S3FileType
    {
        TEMPLATE()
        {
            @Override
            public String getPrefix()
            {
                return "templates/";
            }
        },
        IMAGE()
        {
            @Override
            public String getPrefix()
            {
                return "images/";
            }
        },
        STORAGE()
        {
            @Override
            public String getPrefix()
            {
                return "storage/";
            }
        },
        /**
         * An empty prefix puts the path directly after the owner id. getByPrefix("") resolves to
         * this constant.
         */
        ROOT()
        {
            @Override
            public String getPrefix()
            {
                return "";
            }
        };

        public abstract String getPrefix();

        public static S3FileType getByPrefix(final String prefix)
        {
            for (final S3FileType type : values())
            {
                if (type.getPrefix().equals(prefix))
                {
                    return type;
                }
            }
            throw new IllegalArgumentException("No type for prefix:" + prefix);
        }
    }

    public static S3FileId getS3TemplateFileId(final AccountEnvironment accountEnv,
            final String filePath, final boolean isSystemFile) throws InvalidParamException
    {
        return getS3FileId(S3FileType.TEMPLATE, accountEnv, filePath, isSystemFile, true);
    }

    public static S3FileId getS3ImageFileId(final AccountEnvironment accountEnv,
            final String filePath, final boolean isSystemFile) throws InvalidParamException
    {
        return getS3FileId(S3FileType.IMAGE, accountEnv, filePath, isSystemFile, true);
    }

    private static S3FileId getS3FileId(final S3FileType fileType,
            final AccountEnvironment accountEnv, final String filePath,
            final boolean isSystemFile, final boolean fromTemplateBucket)
            throws InvalidParamException
    {
        // The callers that pass true, the template, image and root builders, get the templates
        // bucket. Only the two storage builders pass false and get the storage bucket.
        final String bucket = fromTemplateBucket
                ? ServerProperties.getBucketNameTemplates()
                : ServerProperties.getBucketNameStorage();
        // System files are keyed by the environment's vendor product id under "products/". All
        // others are keyed by the environment id under "environments/".
        if (isSystemFile)
        {
            return new S3FileId(S3OwnerType.SYSTEM, fileType, bucket,
                    accountEnv.getVendorProductId(), filePath);
        }
        return new S3FileId(S3OwnerType.ENVIRONMENT, fileType, bucket, accountEnv.getId(),
                filePath);
    }

    public static S3FileId getS3AccountEnvironmentRoot(final AccountEnvironment accountEnv)
            throws InvalidParamException
    {
        // Root builders pass a null path, so the key stops after the type prefix. For example,
        // this gives "environments/88888/" and the template root gives
        // "environments/88888/templates/".
        return getS3FileId(S3FileType.ROOT, accountEnv, null, false, true);
    }

    public static S3FileId getS3AccountEnvironmentTemplateRoot(final AccountEnvironment accountEnv)
            throws InvalidParamException
    {
        return getS3FileId(S3FileType.TEMPLATE, accountEnv, null, false, true);
    }

    public static S3FileId getS3AccountEnvironmentImageRoot(final AccountEnvironment accountEnv)
            throws InvalidParamException
    {
        return getS3FileId(S3FileType.IMAGE, accountEnv, null, false, true);
    }

    public static S3FileId getS3ProductTemplateRoot(final AccountEnvironment accountEnv)
            throws InvalidParamException
    {
        return getS3FileId(S3FileType.TEMPLATE, accountEnv, null, true, true);
    }

    public static S3FileId getS3ProductImageRoot(final AccountEnvironment accountEnv)
            throws InvalidParamException
    {
        return getS3FileId(S3FileType.IMAGE, accountEnv, null, true, true);
    }

    public static S3FileId getS3EnvStorageRoot(final AccountEnvironment accountEnv)
            throws InvalidParamException
    {
        return getS3FileId(S3FileType.STORAGE, accountEnv, null, false, false);
    }

    public static S3FileId getS3EnvStoredFile(final AccountEnvironment accountEnv, final String path)
            throws InvalidParamException
    {
        return getS3FileId(S3FileType.STORAGE, accountEnv, path, false, false);
    }

    public static S3FileId fromLocalTemplateId(final TemplateIdentifier tid)
            throws InvalidParamException
    {
        try
        {
            // we expect the 1st part of the path as /<owner type>/<owner id>
            // e.g: /products/100001/, or environments/88888/
            String path = tid.getFullPath();

            int idx = path.indexOf('/');
            boolean skipLeadingSlash = false;
            // Both "/products/1/..." and "products/1/..." are accepted. With a leading slash, idx
            // becomes the second slash and the owner substring starts at 1.
            if (idx == 0)
            {
                // has leading slash, just skip it
                idx = path.indexOf('/', 1);
                skipLeadingSlash = true;
            }
            // includes the trailing slash
            final S3OwnerType owner = S3OwnerType
                    .getByPrefix(path.substring(skipLeadingSlash ? 1 : 0, idx + 1));

            // For "/products/100001/templates/a/b.html": the owner slash is at 9, giving
            // "products/". idx2 is 16, giving id "100001". idx3 is 26, giving type "templates/".
            // The key is "a/b.html".
            final int idx2 = path.indexOf('/', idx + 1);
            // numeric dir
            final long id = Long.parseLong(path.substring(idx + 1, idx2));

            // now the type
            final int idx3 = path.indexOf('/', idx2 + 1);
            // A type segment must be followed by a slash. If it is not, idx3 is -1 and
            // substring(idx2 + 1, 0) throws, which the catch reports as a bad format.
            final S3FileType type = S3FileType.getByPrefix(path.substring(idx2 + 1, idx3 + 1));

            // anything remaining is the template file key
            final String key = path.substring(idx3 + 1);

            // The rebuilt id always uses the templates bucket, whatever file type was parsed.
            return new S3FileId(owner, type, ServerProperties.getBucketNameTemplates(), id, key);

        }
        catch (final RuntimeException re)
        {
            final String msg = "Identifier is not in good format:"
                    + (tid == null ? null : tid.getFullPath());
            S3FileIdFactory.log.error(msg, re);
            throw new InvalidParamException(msg);
        }
    }

}
