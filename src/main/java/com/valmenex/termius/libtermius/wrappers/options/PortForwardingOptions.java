/*
 * Describes one port-forwarding rule and receives its lifecycle callbacks. Static factories pick
 * the rule type code (0 local, 1 remote, 2 dynamic) and fill the endpoint fields, and the private
 * constructor makes them the only way to build one. onReady stores the PortForwarding handle and
 * then notifies the optional connected listener, so getPortForwarding returns null until then.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.PortForwarding;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.PortForwardingSessionTransport;

import logging.core.Logger;

public final class PortForwardingOptions implements SshClient.IPortForwardingOptions {

    /**
     * Only mPortForwarding changes after construction, and only in onReady.
     */
    private String mBindAddress;
    private String mHost;
    private int mPort;
    private int mHostPort;

    /**
     * Type code fixed by the factory used: 0, 1 or 2.
     */
    private int mRuleType;

    private PortForwarding mPortForwarding;

    private PortForwardingSessionTransport.IOnPortForwardingConnected mOnPortForwardingConnected;

    private PortForwardingOptions(
            int ruleType, String bindAddress, String host, int port, int hostPort,
            PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        mRuleType = ruleType;
        mBindAddress = bindAddress;
        mHost = host;
        mPort = port;
        mHostPort = hostPort;
        mOnPortForwardingConnected = onPortForwardingConnected;
    }

    public static PortForwardingOptions createLocalPortForwarding(
            String bindAddress, String host, int port, int hostPort,
            PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        // The local and remote factories differ only in the type code. Their argument order is
        // bind address, host, port, host port.
        return new PortForwardingOptions(0, bindAddress, host, port, hostPort,
                onPortForwardingConnected);
    }

    public static PortForwardingOptions createRemotePortForwarding(
            String bindAddress, String host, int port, int hostPort,
            PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        return new PortForwardingOptions(1, bindAddress, host, port, hostPort,
                onPortForwardingConnected);
    }

    public static PortForwardingOptions createDynamicPortForwarding(
            String bindAddress, int port, PortForwardingSessionTransport.IOnPortForwardingConnected onPortForwardingConnected) {
        return new PortForwardingOptions(2, bindAddress, null, port, 0,
                onPortForwardingConnected);
    }

    public PortForwarding getPortForwarding() {
        return mPortForwarding;
    }

    public int getRuleType() {
        return mRuleType;
    }

    @Override
    public String getBindAddress() {
        return mBindAddress;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    @Override
    public int getHostPort() {
        return mHostPort;
    }

    @Override
    public void onDisconnect() {
        // Only logs, and does not clear mPortForwarding, so getPortForwarding still returns the
        // last handle after a disconnect.
        Logger.debug("--- port forwarding disconnected");
    }

    @Override
    public void onReady(PortForwarding portForwarding) {
        // The handle is stored before the listener fires, so the listener can already read it
        // through getPortForwarding.
        mPortForwarding = portForwarding;
        if (mOnPortForwardingConnected != null) {
            mOnPortForwardingConnected.onPortForwardingConnected();
        }
    }
}
