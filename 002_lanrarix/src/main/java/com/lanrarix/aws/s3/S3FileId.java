/*
 * Represents one S3 object location: a bucket plus a key built from an owner type, a numeric owner
 * id, a file type and a relative path. It also keeps those inputs so callers can read them back.
 * The constructor builds the key through buildKey before the superclass receives it.
 * getLocalTemplateId turns that key back into a template identifier by splitting it at its last
 * slash.
 */
package com.lanrarix.aws.s3;

import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;

public class S3FileId extends S3Item
{
    private final String                       origPath;
    private final S3FileIdFactory.S3FileType   fileType;
    private final S3FileIdFactory.S3OwnerType ownerType;

    S3FileId(final S3FileIdFactory.S3OwnerType ownerType, final S3FileIdFactory.S3FileType fileType,
            final String bucket, final long id, final String path) throws InvalidParamException
    {
        super(bucket, buildKey(ownerType, fileType, id, path));

        this.ownerType = ownerType;
        this.fileType = fileType;
        this.origPath = path;
    }

    /**
     * Joins the owner prefix, the id, '/', the file-type prefix and the path. For example,
     * ENVIRONMENT, TEMPLATE, 88888 and "/a/b.html" give "environments/88888/templates/a/b.html". A
     * null or empty path leaves the key ending at the type prefix, which is how root ids are
     * formed.
     */
    private static final String buildKey(final S3FileIdFactory.S3OwnerType ownerType,
            final S3FileIdFactory.S3FileType fileType, final long id, final String path)
            throws InvalidParamException
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(ownerType.getPrefix()).append(id).append('/').append(fileType.getPrefix());
        if ((path != null) && !path.isEmpty())
        {
            // One leading slash is dropped so that the key does not get a double slash after the
            // type prefix or the owner id.
            if (path.charAt(0) == '/')
            {
                sb.append(path.substring(1));
            }
            else
            {
                sb.append(path);
            }
        }
        return sb.toString();
    }

    public TemplateIdentifier getLocalTemplateId()
    {
        final int lastSlashIdx = key.lastIndexOf('/');

        TemplateIdentifier localId;
        // A key with no slash, or with its only slash at index 0, becomes a name with no context.
        // Otherwise "products/1/templates/x.html" gives context "products/1/templates" and name
        // "x.html".
        if ((lastSlashIdx == -1) || (lastSlashIdx == 0))
        {
            localId = new TemplateIdentifier(key);
        }
        else
        {
            final String context = key.substring(0, lastSlashIdx);
            final String name = key.substring(lastSlashIdx + 1);
            localId = new TemplateIdentifier(name, new TemplateContext(context));
        }
        return localId;
    }

    /**
     * @return the fileType
     */
    public S3FileIdFactory.S3FileType getFileType()
    {
        return fileType;
    }

    /**
     * @return the ownerType
     */
    public S3FileIdFactory.S3OwnerType getOwnerType()
    {
        return ownerType;
    }

    /**
     * @return the origPath
     */
    public String getOrigPath()
    {
        return origPath;
    }
}
