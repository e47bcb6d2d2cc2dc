package com.server.auditor.ssh.client.models;

/**
 * A known-hosts entry for display, with whether a saved host has the same address.
 */
public class KnownHost {

    private Long mId;
    private String mHost;
    private boolean mIsInHosts;

    public KnownHost(Long id, String host, boolean isInHosts) {
        mId = id;
        mHost = host;
        mIsInHosts = isInHosts;
    }

    /** Local id of the known-hosts row. */
    public Long getId() {
        return mId;
    }

    /** As the SSH library writes it: "host", or "[host]:port" for a non-standard port. */
    public String getHost() {
        return mHost;
    }

    public boolean getIsInHosts() {
        return mIsInHosts;
    }
}
