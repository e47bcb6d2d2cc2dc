/*
 * Gives NSD discovery callbacks a default that only writes a debug log line with the callback name
 * and its arguments, so subclasses override just the events they act on. It supplies five of the
 * interface's six callbacks; onServiceFound stays abstract, so every concrete listener must handle
 * found services itself.
 */
package com.server.auditor.ssh.client.fragments.discovery;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

@TargetApi(16)
public abstract class LoggingDiscoveryListener implements NsdManager.DiscoveryListener {

    @Override
    public void onDiscoveryStarted(String serviceType) {
        timber.log.Timber.d("onDiscoveryStarted() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        timber.log.Timber.d("onDiscoveryStopped() called with: serviceType = [%s]", serviceType);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        timber.log.Timber.d("onServiceLost() called with: serviceInfo = [%s]", serviceInfo);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // Failure codes are only logged; nothing here retries or stops discovery.
        timber.log.Timber.d("onStartDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        timber.log.Timber.d("onStopDiscoveryFailed() called with: serviceType = [%s], errorCode = [%d]", serviceType, errorCode);
    }
}
