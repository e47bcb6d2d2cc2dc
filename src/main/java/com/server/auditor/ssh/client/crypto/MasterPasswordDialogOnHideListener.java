/*
 * Adapts a MasterPasswordDialog to OnHideListener so that hiding calls the dialog's dismissDialog;
 * it keeps no other state.
 */
package com.server.auditor.ssh.client.crypto;

import com.server.auditor.ssh.client.f.OnHideListener;

public final class MasterPasswordDialogOnHideListener implements OnHideListener {

    private final MasterPasswordDialog dialog;

    public MasterPasswordDialogOnHideListener(MasterPasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onHide() {
        dialog.dismissDialog();
    }
}
