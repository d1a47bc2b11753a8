package com.lanrarix.aws.s3;

/**
 * Checked exception thrown when S3 objects cannot be copied or moved.
 */
public class CopyRenameException extends Exception
{
    public CopyRenameException(final String msg)
    {
        super(msg);
    }
}
