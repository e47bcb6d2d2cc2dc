/*
 * Wraps a PortForwardingSessionTransport as a background session and relays the transport's
 * connected, disconnected and failure events to the session's own notifications. The constructor
 * registers this relay on the transport, so the listener is in place as soon as the session
 * exists. The connect and disconnect processing hooks add nothing, while failed connect processing
 * is reported as a failure.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.session.core.types.SessionType;
import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.transport.base.Transport;

public final class PortForwardingSession extends BaseSession<PortForwardingSessionTransport> {
    private final Transport.TransportStateListener onPfSessionTransportChanged = new Transport.TransportStateListener() {
        @Override
        public void onConnected() {
            PortForwardingSession.this.notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            PortForwardingSession.this.notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception exception) {
            PortForwardingSession.this.notifyFailed(exception);
        }
    };

    @Override
    protected void onConnectProcessingSuccessful() {
    }

    @Override
    protected void onDisconnectProcessingSuccessful() {
    }

    public PortForwardingSession(PortForwardingSessionTransport transport) {
        super(SessionType.Background, transport);
        transport.setOnSessionTransportStateChanged(this.onPfSessionTransportChanged);
    }

    @Override
    protected void onConnectProcessingFailed(Exception exception) {
        notifyFailed(exception);
    }
}
