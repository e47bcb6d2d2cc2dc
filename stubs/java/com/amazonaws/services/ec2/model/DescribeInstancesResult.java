package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the AWS EC2 SDK's DescribeInstancesResult.
public class DescribeInstancesResult {
    private final List<Reservation> reservations = new ArrayList<>();

    public List<Reservation> getReservations() {
        return reservations;
    }
}
