/*
 * Stateless click handler shared through the single INSTANCE; each click is passed, with the
 * clicked view, to a static method of SshHostFragment.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import android.view.View;

public final class SshHostFragmentClickListener1 implements View.OnClickListener {
    public static final SshHostFragmentClickListener1 INSTANCE = new SshHostFragmentClickListener1();

    private SshHostFragmentClickListener1() {
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SshHostFragment._lambda$H9tTzXHGJehWQSO6zLmZ9cGOvwg(view);
    }
}
