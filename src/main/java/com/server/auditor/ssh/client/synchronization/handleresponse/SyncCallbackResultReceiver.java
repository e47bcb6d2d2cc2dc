package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Gets the results of the sync service: the HTTP code (or the code the service chose) and the
 * result bundle, whose "bundle_action" names the request.
 */
public interface SyncCallbackResultReceiver {

    void onServiceCallback(int resultCode, Bundle resultData);
}
