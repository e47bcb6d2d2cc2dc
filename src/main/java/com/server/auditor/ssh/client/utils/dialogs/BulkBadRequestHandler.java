/*
 * handleBadRequest shows at most one alert per handler at a time, and does nothing while the
 * activity is finishing. Both buttons share one listener. The positive button asks the sync
 * service to reload all data, and either button dismisses the alert.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;

/**
 * Reacts to a sync upload the server refused as invalid (HTTP 400): tells the user and offers to
 * replace the local data with the account's data from the server.
 */
public class BulkBadRequestHandler {

    private final SshNavigationDrawerActivity activity;
    /**
     * Kept so that the next call can tell whether the previous alert is still showing.
     */
    private AlertDialog dialog;

    public BulkBadRequestHandler(SshNavigationDrawerActivity activity) {
        this.activity = activity;
    }

    public void handleBadRequest(BulkBadRequest badRequest, final SyncServiceHelper syncService) {
        // Further refusals that arrive while the alert is up do not stack new alerts on top of it.
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button triggers the reload; cancel just closes the alert.
                syncService.reloadAllData(false);
            }
            dialogInterface.dismiss();
        };
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.default_dialog_alert_title)
                .setMessage(R.string.sync_bad_request_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create();
        dialog.show();
    }
}
