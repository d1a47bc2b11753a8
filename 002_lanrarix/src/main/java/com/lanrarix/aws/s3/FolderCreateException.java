package com.lanrarix.aws.s3;

/**
 * Checked exception thrown when an S3 folder cannot be created.
 */
public class FolderCreateException extends Exception
{
    public FolderCreateException(final String msg)
    {
        super(msg);
    }
}
