/*
 * Bridges ChainingHostsEditFragment back to ChainingHostsEditorLayout: when the fragment reports a
 * saved ChainingHost, the host is passed unchanged to the layout's storeChainingHost. The layout
 * is fixed at construction.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.fragments.chaining.ChainingHostsEditFragment;
import com.server.auditor.ssh.client.models.ChainingHost;

public final class ChainingHostSavedListener implements ChainingHostsEditFragment.OnChainHostSavedListener {
    private final ChainingHostsEditorLayout layout;

    public ChainingHostSavedListener(ChainingHostsEditorLayout chainingHostsEditorLayout) {
        this.layout = chainingHostsEditorLayout;
    }

    @Override
    public final void onChainHostSaved(ChainingHost chainingHost) {
        this.layout.storeChainingHost(chainingHost);
    }
}
