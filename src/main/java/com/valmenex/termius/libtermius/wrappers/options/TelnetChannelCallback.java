/*
 * Callbacks for a telnet channel: connection state changes, errors and received bytes.
 */
package com.valmenex.termius.libtermius.wrappers.options;

public interface TelnetChannelCallback {
    void onConnect();
    void onDisconnect();
    void onError(int code, String error);
    void onData(byte[] data);
}
