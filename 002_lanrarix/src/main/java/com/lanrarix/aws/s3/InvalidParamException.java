/*
 * Checked exception, message only, thrown when a template identifier cannot be parsed into an S3
 * file id.
 */
package com.lanrarix.aws.s3;

public class InvalidParamException extends Exception
{
    public InvalidParamException(String msg)
    {
        super(msg);
    }
}
