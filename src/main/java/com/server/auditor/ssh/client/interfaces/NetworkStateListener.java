package com.server.auditor.ssh.client.interfaces;

/**
 * Told when the device gains or loses its network connection.
 */
public interface NetworkStateListener {
    void onNetworkAvailable();

    void onNetworkLost();
}
