/*
 * Mutable holder for the proxy settings of a connection. Until the setters fill them, the strings
 * are null and the port and type are 0.
 */
package com.valmenex.termius.libtermius;

/**
 * Proxy the SSH connection goes through. Type 1 is HTTP CONNECT, 2 SOCKS4 and 3 SOCKS5. Username
 * and password are optional.
 */
public final class ProxyOptions {

    private String mHost;
    private int mPort;
    private String mUsername;
    private String mPassword;
    /**
     * Stays 0 unless setType is called, and 0 is none of the three proxy kinds listed above.
     */
    private int mType;

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
