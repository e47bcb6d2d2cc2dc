package com.amazonaws.services.ec2.model;

// Stand-in for the AWS EC2 SDK's Placement model.
public class Placement {
    private String availabilityZone;

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }
}
