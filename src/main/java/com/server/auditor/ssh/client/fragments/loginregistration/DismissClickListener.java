/*
 * Shared, stateless dialog button listener; its single INSTANCE closes whichever dialog was
 * clicked by dismissing it.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
