package com.amazonaws.services.ec2.model;

import com.amazonaws.AmazonWebServiceRequest;

// Stand-in for the AWS EC2 SDK's DescribeInstancesRequest (no filters: all instances).
public class DescribeInstancesRequest extends AmazonWebServiceRequest {
}
