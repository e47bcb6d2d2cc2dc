package com.server.auditor.ssh.client.yubikey;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * Asks the user to hold the YubiKey to the back of the phone.
 */
public class NfcEnabledDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.nfc_verification_message)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
