/*
 * Dialog button listener that passes a stored StorageClassChangeCallback, plus the dialog and the
 * pressed button's index, to a static StorageClassChangeCallback method.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

public final class StorageClassCallbackConfirmListener implements DialogInterface.OnClickListener {
    private final StorageClassChangeCallback callback;

    public StorageClassCallbackConfirmListener(StorageClassChangeCallback storageClassCallback) {
        this.callback = storageClassCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the callback is fixed at construction; the dialog and button index come from
        // Android at click time.
        StorageClassChangeCallback._lambda$l7YaB42dW9vIZA4haEbt2sDrQX0(this.callback, dialogInterface, i);
    }
}
