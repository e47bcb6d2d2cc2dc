package com.amazonaws.services.ec2.model;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the AWS EC2 SDK's Instance model (the fields the host import reads).
public class Instance {
    private String instanceType;
    /**
     * Starts as an empty Placement in this stub, so getPlacement never gives null, unlike the AWS
     * SDK model, where placement stays null until it is set.
     */
    private Placement placement = new Placement();
    private String platform;
    private String architecture;
    private String privateIpAddress;
    private String publicDnsName;
    private final List<Tag> tags = new ArrayList<>();

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public Placement getPlacement() {
        return placement;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public void setPrivateIpAddress(String privateIpAddress) {
        this.privateIpAddress = privateIpAddress;
    }

    public String getPublicDnsName() {
        return publicDnsName;
    }

    public void setPublicDnsName(String publicDnsName) {
        this.publicDnsName = publicDnsName;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
