/*
 * Proxy toggle listener tied to the one SshHostFragment given at construction; each enabled flag
 * from the proxy editor is forwarded with that fragment to a static SshHostFragment method.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import com.server.auditor.ssh.client.widget.editors.ProxyEditorLayout;

public final class SshHostFragmentProxyListener implements ProxyEditorLayout.OnProxyEnabledListener {
    private final SshHostFragment fragment;

    public SshHostFragmentProxyListener(SshHostFragment sshHostFragment) {
        this.fragment = sshHostFragment;
    }

    @Override // com.server.auditor.ssh.client.widget.editors.ProxyEditorLayout.OnProxyEnabledListener
    public final void onProxyEnabled(boolean enabled) {
        SshHostFragment._lambda$p7c_wzBrVl9BmRkYdRnG_3tntRU(this.fragment, enabled);
    }
}
