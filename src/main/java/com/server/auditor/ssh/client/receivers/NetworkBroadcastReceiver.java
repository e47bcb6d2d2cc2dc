/*
 * Relays connectivity broadcasts to one listener as available or lost, based on a fresh network
 * check made at each broadcast.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.server.auditor.ssh.client.interfaces.NetworkStateListener;
import com.server.auditor.ssh.client.utils.NetworkUtils;

/**
 * Tells the listener whether the device is online after each connectivity broadcast.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private NetworkStateListener listener;

    /** Null stops the notifications. */
    public void setListener(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The field is read once into a local, so a setListener(null) between the check and the
        // call cannot leave a null to call on.
        NetworkStateListener current = listener;
        if (current == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            current.onNetworkAvailable();
        } else {
            current.onNetworkLost();
        }
    }
}
