/*
 * One instance is bound to one editor fragment for its whole life, and every parse result is
 * forwarded synchronously on the calling thread.
 */
package com.server.auditor.ssh.client.fragments.connection;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;

/**
 * Passes each Connection parsed by HostnameEditorLayout to HostEditorFragment.applyConnection for the
 * stored fragment.
 */
public final class EditorUriParsedListener implements HostnameEditorLayout.UriParsedListener {

    /**
     * Must be non-null, because onUriParsed dereferences it without a check.
     */
    private final HostEditorFragment fragment;

    public EditorUriParsedListener(HostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onUriParsed(Connection connection) {
        this.fragment.applyConnection(connection);
    }
}
