package com.server.auditor.ssh.client.fragments.discovery.model;

import android.net.nsd.NsdServiceInfo;

/**
 * A host announced over DNS-SD (Bonjour): its address once resolved, else its service name.
 */
public class NsdServiceHost extends DiscoveredHost {

    public NsdServiceHost(NsdServiceInfo serviceInfo, int type) {
        super(serviceInfo.getServiceName(),
                serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : serviceInfo.getServiceName(),
                serviceInfo.getPort(),
                type);
    }
}
