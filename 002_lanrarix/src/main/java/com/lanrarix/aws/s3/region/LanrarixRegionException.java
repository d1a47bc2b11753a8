/*
 * Checked exception for Lanrarix region failures, with message and message-plus-cause forms.
 */
package com.lanrarix.aws.s3.region;

public class LanrarixRegionException extends Exception
{
    public LanrarixRegionException(final String message)
    {
        super(message);
    }

    public LanrarixRegionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
