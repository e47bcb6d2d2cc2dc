/*
 * Loads EC2 instances off the main thread for one set of AWS credentials across several regions.
 * The constructor copies the keys and a space-separated region list out of the bundle.
 * loadInBackground delegates to loadInstances, which queries each region in turn and merges every
 * reservation's instances into one list. Any exception ends the load with null instead of a
 * partial list.
 */
package com.server.auditor.ssh.client.iaas.aws.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;

import java.util.ArrayList;
import java.util.List;

public class AwsInstanceLoader extends AsyncTaskLoader<List<Instance>> {

    private String accessKey;
    private String secretKey;
    private String regions;

    /**
     * A key missing from args leaves its field null. A null region list makes split throw inside
     * the try, so the load returns null.
     */
    public AwsInstanceLoader(Context context, Bundle args) {
        super(context);
        accessKey = args.getString("access_key");
        secretKey = args.getString("secret_key");
        regions = args.getString("regions");
    }

    @Override
    public List<Instance> loadInBackground() {
        return loadInstances();
    }

    public List<Instance> loadInstances() {
        List<Instance> instances = new ArrayList<>();
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        // One client serves every region. setRegion switches it before each describe call, and the
        // same unfiltered request is reused for each region.
        AmazonEC2Client amazonEC2Client = new AmazonEC2Client(awsCreds);

        try {
            DescribeInstancesRequest request = new DescribeInstancesRequest();
            // Regions are passed as a space-separated list
            String[] regions = this.regions.split(" ");
            for (String region : regions) {
                amazonEC2Client.setRegion(Region.getRegion(Regions.fromName(region)));
                DescribeInstancesResult result = amazonEC2Client.describeInstances(request);
                for (Reservation reservation : result.getReservations()) {
                    // Instances are appended in region order, then in reservation order, so the
                    // list groups them by region as given.
                    instances.addAll(reservation.getInstances());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return instances;
    }
}
