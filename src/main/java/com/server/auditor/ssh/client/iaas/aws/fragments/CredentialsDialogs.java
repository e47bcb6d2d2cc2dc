package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;

/**
 * Forgetting the stored AWS credentials: the confirmation dialog and the removal.
 */
public final class CredentialsDialogs {

    private CredentialsDialogs() {
    }

    /**
     * Asks whether to forget the credentials; the listener runs on "yes".
     */
    public static void showForgetConfirmation(Activity activity, DialogInterface.OnClickListener onConfirmed) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.forget_aws_credentials_message)
                .setPositiveButton(android.R.string.yes, onConfirmed)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Removes the stored access key, secret key and bucket name.
     */
    public static void onForgetConfirmed() {
        AppComponent.getInstance().getPreferences().edit()
                .remove("key_access_s3")
                .remove("key_secret_s3")
                .remove("key_aws_bucket_name")
                .apply();
    }
}
