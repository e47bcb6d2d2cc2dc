/*
 * Lets the user pick a file and imports it as an SSH key, returning the resulting key model to the
 * caller as a parcelable result extra; read errors and rejected files show a toast and close the
 * screen. It also saves and restores the shared AppSettings state across recreation, posts a lock
 * event each time it starts, and posts a timeout event on stop while the app is still in the
 * foreground.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.connection.events.EventMarkerOne;
import com.server.auditor.ssh.client.connection.events.IdHolder;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.io.File;

/**
 * Subclass of {@link FileChooserActivity} to provide private key importing functionality.
 */
public class SshKeyChooserActivity extends FileChooserActivity {

    /** {@inheritDoc} */
    @Override
    protected void a(File file, String chooserTitle) {
        // A null file is ignored, so nothing is imported and the chooser stays open.
        if (file != null) {
            importKey(file.getAbsolutePath(), chooserTitle);
        }
    }

    @Override
    protected void a(Exception e) {
        Toast.makeText(this, getString(R.string.file_error), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void a(String unsupportedFileName) {
        // Same shape as the error handler above, but with a shorter toast and a different message.
        Toast.makeText(this, getString(R.string.incorrect_file_size),
                Toast.LENGTH_SHORT).show();
        finish();
    }

    private void importKey(String file, String name) {
        SshKeyDBModel keyModel;

        try {
            // Any exception from the importer is caught here, so a bad or unreadable key never
            // crashes the screen and leaves no result set.
            keyModel = new SshKeyImporter().importKeyNamed(file, name);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.error_invalid_key), Toast.LENGTH_LONG).show();
            b();
            return;
        }

        Intent intent = new Intent();
        Bundle mBundle = new Bundle();
        // The caller reads the imported key back from the result intent under this exact key, so
        // both sides must use the same string.
        mBundle.putParcelable("ssh_key_extra", keyModel);
        intent.putExtras(mBundle);
        // The result must be set before finish(), or the caller would not receive it.
        setResult(Activity.RESULT_OK, intent);

        // Finish chooser
        finish();
    }

    @Override
    protected void c() {
        finish();
    }

    @Override
    protected void d() {
        finish();
    }

    public void postTimeoutEvent() {
        // The preference holds a number of seconds as a string, for example "30" gives 30000 ms,
        // and the default "-1" gives -1000; non-numeric text throws NumberFormatException.
        // Multiplying by 1000L keeps the product a long.
        long milliseconds = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("timeClosing", "-1"))
                * 1000L;
        BusProvider.getInstance().post(new IdHolder(milliseconds));
    }

    public void postLockEvent() {
        BusProvider.getInstance().post(new EventMarkerOne());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppSettings.getInstance().restoreState(state);

        // Only a launch with the main action calls b() right away; other launches wait for the
        // parent class's flow.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            b();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppSettings.getInstance().saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each return to this screen posts a fresh lock event.
        postLockEvent();
    }

    @Override
    protected void onStop() {
        // The timeout event is posted only when isAppInBackground reports false.
        if (!SshBaseFragmentActivity.isAppInBackground(this)) {
            postTimeoutEvent();
        }
        super.onStop();
    }
}
