package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

/**
 * Forwards the click to the layout's handler that shows the local hosts dialog.
 */
public final class ShowLocalHostsClickListener implements View.OnClickListener {
    private final HostnameEditorLayout layout;

    public ShowLocalHostsClickListener(HostnameEditorLayout hostnameEditorLayout) {
        this.layout = hostnameEditorLayout;
    }

    @Override
    public final void onClick(View view) {
        this.layout.showLocalHostsDialog(view);
    }
}
