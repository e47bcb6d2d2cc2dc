/*
 * Stateless shared click handler that hands the clicked view to ProxyEditorLayout.openOnboarding,
 * so it holds no layout reference.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.view.View;

public final class AddProxyClickListener implements View.OnClickListener {
    public static final AddProxyClickListener INSTANCE = new AddProxyClickListener();

    private AddProxyClickListener() {
    }

    @Override
    public final void onClick(View view) {
        ProxyEditorLayout.openOnboarding(view);
    }
}
