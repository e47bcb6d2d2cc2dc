/*
 * Adds a single metadata callback to the transport state listener callbacks.
 */
package com.valmenex.terminal.transport.stub.listeners.channel;

import com.valmenex.terminal.transport.base.Transport;

public interface MetaDataListener extends Transport.TransportStateListener {
    void onMetaData();
}
