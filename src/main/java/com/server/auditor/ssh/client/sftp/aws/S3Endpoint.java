package com.server.auditor.ssh.client.sftp.aws;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

/**
 * The S3 endpoint: the system property "aws.s3.endpoint" (a URL) replaces the one the client's
 * region gives; unset, the client keeps Amazon's.
 */
public final class S3Endpoint {

    private S3Endpoint() {
    }

    public static AmazonS3Client apply(AmazonS3Client client) {
        String endpoint = System.getProperty("aws.s3.endpoint");
        if (endpoint != null) {
            client.setEndpoint(endpoint);
        }
        return client;
    }

    /** The region of a bucket location: S3 gives none for us-east-1, which the SDK reads as "US". */
    public static String regionOf(String location) {
        return "US".equals(location) ? Regions.US_EAST_1.getName() : location;
    }
}
