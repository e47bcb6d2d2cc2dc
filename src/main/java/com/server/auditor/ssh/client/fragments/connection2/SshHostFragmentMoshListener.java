/*
 * Mosh toggle listener tied to the one SshHostFragment given at construction; each enabled flag
 * from the Mosh editor is forwarded with that fragment to a static SshHostFragment method.
 */
package com.server.auditor.ssh.client.fragments.connection2;

import com.server.auditor.ssh.client.widget.editors.MoshEditorLayout;

public final class SshHostFragmentMoshListener implements MoshEditorLayout.OnMoshEnabledListener {
    private final SshHostFragment fragment;

    public SshHostFragmentMoshListener(SshHostFragment sshHostFragment) {
        this.fragment = sshHostFragment;
    }

    @Override // com.server.auditor.ssh.client.widget.editors.MoshEditorLayout.OnMoshEnabledListener
    public final void onMoshEnabled(boolean enabled) {
        SshHostFragment._lambda$_mcuyLz_90glt8q_vKeDwx_btl8(this.fragment, enabled);
    }
}
