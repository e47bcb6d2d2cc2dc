/*
 * Forwards each sync service result code and bundle to the static
 * SyncServiceHelper.onServiceResult, along with the helper instance captured at construction.
 */
package com.server.auditor.ssh.client.synchronization;

import android.os.Bundle;

import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

public final class SyncServiceHelperCallbackReceiver implements SyncCallbackResultReceiver {
    private final SyncServiceHelper helper;
    public SyncServiceHelperCallbackReceiver(SyncServiceHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onServiceCallback(int resultCode, Bundle resultData) {
        SyncServiceHelper.onServiceResult(helper, resultCode, resultData);
    }
}
