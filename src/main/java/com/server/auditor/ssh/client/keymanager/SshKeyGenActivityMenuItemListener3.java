/*
 * Routes popup menu item clicks to a static method on SshKeyGenActivity and passes back its
 * boolean, which PopupMenu reads as whether the item click was consumed.
 */
package com.server.auditor.ssh.client.keymanager;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

public final class SshKeyGenActivityMenuItemListener3 implements PopupMenu.OnMenuItemClickListener {
    private final SshKeyGenActivity f$0;

    public SshKeyGenActivityMenuItemListener3(SshKeyGenActivity sshKeyGenActivity) {
        this.f$0 = sshKeyGenActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return SshKeyGenActivity._lambda$wgSLQQZ0W25di23C5HeGFTsP3D0(this.f$0, menuItem);
    }
}
