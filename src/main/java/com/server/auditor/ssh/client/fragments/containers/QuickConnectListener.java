package com.server.auditor.ssh.client.fragments.containers;

import android.view.View;

/**
 * Opens the quick connect screen. The view is the field that was tapped, used for the opening
 * transition; it may be null.
 */
public interface QuickConnectListener {
    void onQuickConnect(View view);
}
