package com.lanrarix.aws.s3.region;

/**
 * Checked exception for a region or bucket that does not fit the Lanrarix region settings,
 * optionally wrapping a cause.
 */
public class InvalidRegionException extends Exception
{
    public InvalidRegionException(final String message)
    {
        super(message);
    }

    public InvalidRegionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
