package com.amazonaws.services.ec2.model;

// Stand-in for the AWS EC2 SDK's Tag model.
public class Tag {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
