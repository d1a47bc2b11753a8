/*
 * Checked exception for malformed or duplicate endpoint definitions, optionally wrapping the
 * parsing failure as its cause.
 */
package com.lanrarix.aws.s3.region;

public class InvalidEndpointSpecificationException extends Exception
{
    public InvalidEndpointSpecificationException(final String message)
    {
        super(message);
    }

    public InvalidEndpointSpecificationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
