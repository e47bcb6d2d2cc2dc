package com.valmenex.termius.libtermius;

/**
 * Java handle to a running port forward, handed to SshClient.IPortForwardingOptions.onReady once
 * the listening side is bound.
 */
public final class PortForwarding {

    /**
     * Pointer to the native forwarding object.
     */
    private long mObj = 0;

    private final int mBindPort;

    /**
     * Created by the native side. bindPort is the port actually bound, so a request for port 0
     * reports the port the system picked.
     */
    public PortForwarding(long obj, int bindPort) {
        mObj = obj;
        mBindPort = bindPort;
    }

    public int getBindPort() {
        return mBindPort;
    }
}
