/*
 * Opens the SSH key chooser screen for a result, but only after checking that external storage is
 * mounted; if it is not, a long toast is shown and nothing is launched. The constructor rejects a
 * null context. The fragment decides who receives the result: when a fragment is given, it starts
 * the activity; otherwise the context itself must be an Activity. Both paths use request code 12,
 * so the caller's result handler must match that value.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;

public class KeyChooserLauncher {
    private Context context;
    private final Fragment fragment;

    private KeyChooserListener listener;
    private int requestCode = 0;

    public interface KeyChooserListener {
        void onStartSearch();
    }

    public static void attachFragment(Fragment caller) {
    }

    public KeyChooserLauncher(Context callerContext, Fragment callerFragment) {
        if (callerContext != null) {
            this.context = callerContext;
            this.fragment = callerFragment;
            return;
        }
        throw new IllegalArgumentException("context is null");
    }

    /**
     * Compares against the literal "mounted", the value of Environment.MEDIA_MOUNTED, so
     * read-only, removed or shared storage all count as unavailable.
     */
    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    public void startKeyChooser() {
        if (!isSdCardMounted()) {
            Context context = this.context;
            // The 1 here is Toast.LENGTH_LONG.
            Toast.makeText(context, context.getString(R.string.sd_card_not_available), 1).show();
            return;
        }
        Intent intent = new Intent(this.context, SshKeyChooserActivity.class);
        intent.setAction("android.intent.action.MAIN");
        if (this.fragment == null) {
            ((Activity) this.context).startActivityForResult(intent, 12);
        } else {
            this.fragment.startActivityForResult(intent, 12);
        }
    }

    public void setListener(KeyChooserListener listener) {
        this.listener = listener;
    }
}
