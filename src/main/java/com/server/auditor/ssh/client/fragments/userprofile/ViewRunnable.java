/*
 * Runnable that captures a View and, when run, passes it to a static UserInfoFragment method.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class ViewRunnable implements Runnable {
    private final View view;

    public ViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        UserInfoFragment.runWithView(this.view);
    }
}
