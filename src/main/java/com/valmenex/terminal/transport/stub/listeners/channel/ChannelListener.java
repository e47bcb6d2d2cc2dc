package com.valmenex.terminal.transport.stub.listeners.channel;

import com.valmenex.terminal.transport.base.Transport;

/**
 * Channel callbacks for connection lifecycle changes and received terminal data.
 */
public interface ChannelListener extends Transport.TransportStateListener {
    void onDisconnected2();
    void onConnected2();
    void onData(char[] buffer, int offset);
    void onFail2();
}
