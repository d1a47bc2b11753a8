package com.lanrarix.aws.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.lanrarix.web.service.init.ServiceProperties;

/**
 * The one S3 connection of the service, built on first use from the settings aws.accessKey and
 * aws.privateKey. aws.s3.endpoint (default: none, i.e. AWS) and aws.s3.pathStyleAccess (default
 * false) point it at another S3, such as a local one.
 */
public class AWSConnection
{
    private static S3ReliabilityLayer connection = null;

    public static synchronized S3ReliabilityLayer getS3Connection()
    {
        if (connection == null)
        {
            final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(
                            ServiceProperties.getString("aws.accessKey"),
                            ServiceProperties.getString("aws.privateKey"))))
                    .withPathStyleAccessEnabled(ServiceProperties.getBoolean("aws.s3.pathStyleAccess", false));
            final String endpoint = ServiceProperties.getString("aws.s3.endpoint", null);
            if (endpoint == null)
            {
                // Buckets of every region are reached through the one client.
                builder.withRegion(Regions.DEFAULT_REGION).withForceGlobalBucketAccessEnabled(true);
            }
            else
            {
                // Plain payloads: an S3 over http would otherwise get aws-chunked bodies, which
                // local S3 servers may store as they come.
                builder.withChunkedEncodingDisabled(true).withEndpointConfiguration(
                        new AwsClientBuilder.EndpointConfiguration(endpoint, Regions.DEFAULT_REGION.getName()));
            }
            connection = new S3ReliabilityLayer(builder.build());
        }
        return connection;
    }
}
