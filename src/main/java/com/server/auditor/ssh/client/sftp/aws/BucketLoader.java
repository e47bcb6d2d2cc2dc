/*
 * Loads the S3 buckets that one access/secret key pair can see, on the loader's background thread,
 * and wraps each bucket as a HostBucketWrapper. loadInBackground hands the work to loadBuckets,
 * which builds one AmazonS3Client, lists the buckets and then asks each bucket for its location to
 * get a region string. The result is a list of wrappers, or null when an AmazonS3Exception escapes
 * the listing.
 */
package com.server.auditor.ssh.client.sftp.aws;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import java.util.ArrayList;
import java.util.List;

public class BucketLoader extends AsyncTaskLoader<List<HostBucketWrapper>> {

    /**
     * Both keys are read once from the bundle in the constructor and copied into every
     * S3Connection built below; Bundle.getString yields null for a missing key.
     */
    private String accessKey;
    private String secretKey;

    public BucketLoader(Context context, Bundle bundle) {
        super(context);
        accessKey = bundle.getString("access_key");
        secretKey = bundle.getString("secret_key");
    }

    @Override
    public List<HostBucketWrapper> loadInBackground() {
        return loadBuckets();
    }

    public List<HostBucketWrapper> loadBuckets() {
        List<Bucket> bucketsList;
        BasicAWSCredentials creds = new BasicAWSCredentials(accessKey, secretKey);
        try {
            AmazonS3Client s3Client = S3Endpoint.apply(new AmazonS3Client(creds));
            // An AmazonS3Exception thrown here or by listBuckets goes to the outer catch, and the
            // whole load returns null; other exception types are not caught in this method.
            s3Client.listObjects("termius-android-s3-test");
            s3Client.setRegion(Region.getRegion(Regions.DEFAULT_REGION));
            S3Endpoint.apply(s3Client);
            //get buckets
            bucketsList = s3Client.listBuckets();
            List<HostBucketWrapper> buckets = new ArrayList<>();
            for (Bucket bucketName : bucketsList) {
                //get region
                String region = "";
                try {
                    // If the location lookup fails for one bucket, region stays the empty string
                    // and that bucket is still added to the list.
                    region = S3Endpoint.regionOf(s3Client.getBucketLocation(bucketName.getName()));
                } catch (AmazonS3Exception exc) {
                    //do nothing
                }

                //add bucket in sftp wrapper
                buckets.add(new HostBucketWrapper(new SftpFragment.S3Connection(accessKey, secretKey, bucketName, region)));
            }

            return buckets;
        } catch (AmazonS3Exception exc) {
            return null;
        }
    }
}
