/*
 * Shows a message with a button that opens the system NFC settings, and a cancel button that only
 * dismisses the dialog.
 */
package com.server.auditor.ssh.client.yubikey;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * NFC is switched off: offers the NFC settings.
 */
public class NfcDisabledDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.nfc_disabled_message)
                .setPositiveButton(R.string.preferences, (dialog, which) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        // When no activity handles the NFC settings action, the wireless settings
                        // screen is opened instead.
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
