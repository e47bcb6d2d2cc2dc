/*
 * Callbacks a channel delivers beyond transport state events: character data, pause, resume,
 * metadata changes.
 */
package com.valmenex.terminal.transport.stub.listeners.channel;

import com.valmenex.terminal.transport.base.Transport;

public interface ChannelListener extends Transport.TransportStateListener {
    void onData(char[] buffer, int offset);
    void onPause();
    void onResume();
    void onMetadataUpdate();
}
