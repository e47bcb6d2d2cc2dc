package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the AWS EC2 SDK's Reservation model.
public class Reservation {
    private final List<Instance> instances = new ArrayList<>();

    public List<Instance> getInstances() {
        return instances;
    }
}
