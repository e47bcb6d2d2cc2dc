package com.server.auditor.ssh.client.fragments.connection;

import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;

/**
 * Relays the enabled flag and text to HostEditorFragment.applyValues for the stored
 * fragment.
 */
public final class EditorChainStateListener implements HostnameEditorLayout.ChainStateListener {

    private final HostEditorFragment fragment;

    public EditorChainStateListener(HostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChainStateChanged(boolean enabled, String text) {
        this.fragment.applyValues(enabled, text);
    }
}
