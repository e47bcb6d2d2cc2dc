/*
 * Holds the fixed settings for one telnet connection (host, port, username, password, terminal
 * type) and relays the client's connection events to an optional callback. The settings are set
 * once in the constructor and read back through the interface getters. The callback can be
 * attached or replaced at any time through the setter, and each event method forwards to whichever
 * callback is set at that moment.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.TelnetClient;

public final class TelnetOptions implements TelnetClient.ITelnetOptions {

    private final String terminalType;
    private final String username;
    private final String password;
    private final String host;
    private final int port;
    /**
     * Null until the setter is called, and while it is null every event is dropped, so events
     * raised before a callback is attached are lost.
     */
    private TelnetChannelCallback telnetChannelCallback;

    public TelnetOptions(String username, String password, String host, int port, String terminalType) {
        super();
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.terminalType = terminalType;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public int getPort() {
        return port;
    }

    public TelnetChannelCallback getTelnetChannelCallback() {
        return telnetChannelCallback;
    }

    @Override
    public String getTerminalType() {
        return terminalType;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void onConnect() {
        if (telnetChannelCallback != null) {
            telnetChannelCallback.onConnect();
        }
    }

    @Override
    public void onData(byte[] data) {
        if (telnetChannelCallback != null) {
            telnetChannelCallback.onData(data);
        }
    }

    @Override
    public void onDisconnect() {
        if (telnetChannelCallback != null) {
            telnetChannelCallback.onDisconnect();
        }
    }

    @Override
    public void onError(int code, String message) {
        if (telnetChannelCallback != null) {
            telnetChannelCallback.onError(code, message);
        }
    }

    public void setTelnetChannelCallback(TelnetChannelCallback telnetChannelCallback) {
        this.telnetChannelCallback = telnetChannelCallback;
    }
}
