/*
 * Wraps an SSH client as a background transport that opens one port-forwarding rule. connect turns
 * the rule into PortForwardingOptions for its type, hands them to the client and starts it, while
 * client state changes flow through one ConnectionListener into the transport's notify methods.
 * The rule must be set through setPortForwardingRule before connect is called, or connect throws.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.support.annotation.NonNull;

import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.transport.base.Transport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.base.rules.PortForwardingRuleType;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.ssh.listeners.ConnectionListener;
import com.valmenex.termius.libtermius.wrappers.options.PortForwardingOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.HashMap;
import java.util.Map;

public class PortForwardingSessionTransport extends Transport {

    public interface IOnPortForwardingConnected {
        void onPortForwardingConnected();
    }

    /**
     * Maps the rule type strings returned by IPFRule.getType to rule kinds; a lookup needs an
     * exact label match.
     */
    public static Map<String, PortForwardingRuleType> TYPES_MAP = new HashMap<>();

    static {
        TYPES_MAP.put("Local Rule", PortForwardingRuleType.Local);
        TYPES_MAP.put("Remote Rule", PortForwardingRuleType.Remote);
        TYPES_MAP.put("Dynamic Rule", PortForwardingRuleType.Dynamic);
    }

    private LibTermiusSshClient mLibTermiusSshClient;

    private IPFRule mPortForwardingRule;

    /**
     * Bridges client events to transport listeners; connected is forwarded only once isConnected
     * holds, meaning the client is connected and a forwarding object exists, so either event may
     * arrive first.
     */
    private ConnectionListener mOnClientStateChanged = new ConnectionListener() {
        @Override
        public void onConnected() {
            if (isConnected()) {
                notifyOnConnected();
            }
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception e) {
            notifyOnFail(e);
        }
    };


    protected PortForwardingSessionTransport(SshOptions sshOptions) {
        super(SessionType.Background);
        mLibTermiusSshClient = new LibTermiusSshClient(sshOptions);
        mLibTermiusSshClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    private PortForwardingOptions preparePortForwardingOptions(@NonNull IPFRule pfRule) {
        // The forwarding setup calls back into the same onConnected check, so connect is announced
        // after whichever of client connection or forwarding setup finishes last.
        IOnPortForwardingConnected connected = () -> mOnClientStateChanged.onConnected();

        // Dynamic rules use only the bound address and local port; local and remote rules also
        // pass the host and remote port.
        PortForwardingRuleType ruleType = TYPES_MAP.get(pfRule.getType());
        switch (ruleType) {
            case Dynamic:
                return PortForwardingOptions.createDynamicPortForwarding(pfRule.getBoundAddress(), pfRule
                        .getLocalPort(), connected);
            case Local:
                return PortForwardingOptions.createLocalPortForwarding(pfRule.getBoundAddress(), pfRule.getHost(),
                        pfRule.getLocalPort(), pfRule.getRemotePort(), connected);
            case Remote:
                return PortForwardingOptions.createRemotePortForwarding(pfRule.getBoundAddress(), pfRule.getHost(),
                        pfRule.getLocalPort(), pfRule.getRemotePort(), connected);
        }

        return null;
    }

    @Override
    public void connect() {
        if (mPortForwardingRule == null)
            throw new IllegalStateException("Port Forwarding rule is null");

        mLibTermiusSshClient.setPortForwardingOptions(preparePortForwardingOptions(mPortForwardingRule));
        mLibTermiusSshClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        mLibTermiusSshClient.close();
    }

    /**
     * Returns 0 until connected, afterwards the port read from the forwarding object.
     */
    public int getBindPort() {
        int bindPort = 0;
        if (isConnected()) {
            PortForwardingOptions pfOptions = mLibTermiusSshClient.getPortForwardingOptions();
            bindPort = pfOptions.getPortForwarding().getBindPort();
        }
        return bindPort;
    }

    @Override
    public TransportLogger getLogger() {
        // A new TransportLogger is built on each call, so nothing is kept between calls.
        return new TransportLogger();
    }

    @Override
    public boolean isConnected() {
        return mLibTermiusSshClient.isConnected() &&
                mLibTermiusSshClient.getPortForwardingOptions().getPortForwarding() != null;
    }

    public void setOnSessionTransportStateChanged(TransportStateListener listener) {
        mOnSessionTransportStateChanged = listener;
    }

    public void setPortForwardingRule(IPFRule pfRule) {
        mPortForwardingRule = pfRule;
    }
}
