/*
 * Handles popup menu item clicks for SshKeyGenActivity by delegating to a static method on it and
 * returning that method's boolean, which tells PopupMenu whether the click was consumed.
 */
package com.server.auditor.ssh.client.keymanager;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

public final class SshKeyGenActivityMenuItemListener1 implements PopupMenu.OnMenuItemClickListener {
    private final SshKeyGenActivity f$0;

    public SshKeyGenActivityMenuItemListener1(SshKeyGenActivity sshKeyGenActivity) {
        this.f$0 = sshKeyGenActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return SshKeyGenActivity._lambda$9nyJ86_mr4_no8BgW9sBX8XT5Qs(this.f$0, menuItem);
    }
}
