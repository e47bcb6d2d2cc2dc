/*
 * Delegates popup menu item clicks to a static method on SshKeyGenActivity and returns its boolean
 * unchanged, so that method alone decides whether PopupMenu treats the click as handled.
 */
package com.server.auditor.ssh.client.keymanager;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

public final class SshKeyGenActivityMenuItemListener2 implements PopupMenu.OnMenuItemClickListener {
    private final SshKeyGenActivity f$0;

    public SshKeyGenActivityMenuItemListener2(SshKeyGenActivity sshKeyGenActivity) {
        this.f$0 = sshKeyGenActivity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return SshKeyGenActivity._lambda$vLySPAxaxDXpdOksc5IFoU_ZueY(this.f$0, menuItem);
    }
}
