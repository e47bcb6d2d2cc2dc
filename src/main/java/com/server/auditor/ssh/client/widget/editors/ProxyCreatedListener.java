/*
 * Carries a Proxy built in ProxyEditFragment back to the ProxyEditorLayout given at construction
 * by calling its onProxyCreated; the proxy object is passed on unchanged.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.fragments.proxy.ProxyEditFragment;
import com.server.auditor.ssh.client.models.proxy.Proxy;

public final class ProxyCreatedListener implements ProxyEditFragment.ProxyCreateListener {
    private final ProxyEditorLayout layout;

    public ProxyCreatedListener(ProxyEditorLayout proxyEditorLayout) {
        this.layout = proxyEditorLayout;
    }

    @Override
    public final void onCreateProxy(Proxy proxy) {
        this.layout.onProxyCreated(proxy);
    }
}
