/*
 * Shows a non-cancelable dialog while FingerprintAuthHelper listens for a fingerprint, and reports
 * the outcome as this activity's result. onCreate builds the dialog and authenticator, then shows
 * the dialog; onResume starts listening and onPause stops it, so scanning runs only in the
 * foreground. Success finishes with RESULT_OK, while error or Cancel finishes without setting a
 * result.
 */
package com.server.auditor.ssh.client.pincode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.server.auditor.ssh.client.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialogActivity extends AppCompatActivity
        implements FingerprintAuthHelper.FingerprintListener {

    private FingerprintAuthHelper authenticator;
    private AlertDialog dialog;
    private FingerprintManager fingerprintManager;
    /**
     * Package-private factory kept after setupDialog; it wraps the FingerprintManager that builds
     * the authenticator.
     */
    FingerprintAuthHelper.FingerprintAuthFactory helper;

    /**
     * Must run before onResume, since onResume and onPause dereference authenticator, which is
     * assigned only here.
     */
    private void setupDialog() {
        View view = getLayoutInflater().inflate(R.layout.fingerprint_dialog_container, null, false);
        ImageView appIcon = (ImageView) view.findViewById(R.id.fingerprint_icon);
        TextView hint = (TextView) view.findViewById(R.id.fingerprint_status);
        // With setCancelable(false), back presses and outside taps leave the dialog open; only
        // Cancel, success or error closes it.
        dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setView(view)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                FingerprintDialogActivity.this.finish();
                            }
                        }
                )
                .setCancelable(false)
                .create();

        fingerprintManager =
                (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        helper = new FingerprintAuthHelper.FingerprintAuthFactory(fingerprintManager);
        authenticator = helper.create(getApplicationContext(), appIcon, hint, this);
    }

    @Override
    public void onFingerprintSuccess() {
        timber.log.Timber.d("onAuthenticated");
        dialog.dismiss();
        // Set before finish so the caller receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
        // Notify the running lock pattern screen, if any, once this activity has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (LockPatternActivity.getInstance() != null) {
                    LockPatternActivity.getInstance().finish();
                }
            }
        });
    }

    @Override
    public void onFingerprintError() {
        timber.log.Timber.d("onError");
        // No setResult call here, so the caller sees the default canceled result.
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDialog();
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        authenticator.stopListening();
        // While paused the window is marked secure, keeping its content out of screenshots and the
        // recents thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume() {
        super.onResume();
        authenticator.startListening();
        // The secure flag is cleared again while the activity is resumed and listening.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
