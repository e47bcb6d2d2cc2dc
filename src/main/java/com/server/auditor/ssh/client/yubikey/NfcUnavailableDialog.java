package com.server.auditor.ssh.client.yubikey;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * The phone has no NFC, so codes can be read only from a USB key.
 */
public class NfcUnavailableDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_nfc)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
