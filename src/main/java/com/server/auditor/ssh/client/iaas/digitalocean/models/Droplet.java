package com.server.auditor.ssh.client.iaas.digitalocean.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A droplet as the DigitalOcean API lists it, with the fields the host import reads: name, IPv4
 * networks and tags.
 */
public class Droplet {

    @SerializedName("name")
    private String name;

    @SerializedName("networks")
    private Networks networks;

    @SerializedName("tags")
    private List<String> tags;

    static class Networks {
        @SerializedName("v4")
        List<Network> v4;
    }

    static class Network {
        @SerializedName("ip_address")
        String ipAddress;

        @SerializedName("type")
        String type;
    }

    public String getName() {
        return name;
    }

    /**
     * The first IPv4 address of type "public"; null when the droplet has none.
     */
    public String getPublicIpv4() {
        if (networks != null && networks.v4 != null) {
            for (Network network : networks.v4) {
                if ("public".equals(network.type)) {
                    return network.ipAddress;
                }
            }
        }
        return null;
    }

    public List<String> getTags() {
        return tags == null ? new ArrayList<String>() : tags;
    }
}
