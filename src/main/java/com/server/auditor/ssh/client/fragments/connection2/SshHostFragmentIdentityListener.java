/*
 * Identity-change listener tied to the one SshHostFragment given at construction; each Identity
 * reported by the identity editor is forwarded, together with that fragment, to a static
 * SshHostFragment method.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

public final class SshHostFragmentIdentityListener implements IdentityEditorLayout.OnIdentityChangedListener {
    private final SshHostFragment fragment;

    public SshHostFragmentIdentityListener(SshHostFragment sshHostFragment) {
        this.fragment = sshHostFragment;
    }

    @Override // com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout.OnIdentityChangedListener
    public final void onIdentityChanged(Identity identity) {
        SshHostFragment._lambda$V5jCEgh9aKKJsD5jO9_p6C0Tj8M(this.fragment, identity);
    }
}
