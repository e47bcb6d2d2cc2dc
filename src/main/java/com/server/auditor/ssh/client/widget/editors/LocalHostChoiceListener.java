/*
 * Adapts SingleChoiceFragment's untyped choice callback for HostnameEditorLayout: the chosen
 * object is cast to ConnectionPickerFragment and passed to onLocalHostSelected, so any other type
 * throws ClassCastException.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.fragments.tags.SingleChoiceFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.picker.ConnectionPickerFragment;

public final class LocalHostChoiceListener implements SingleChoiceFragment.ChoiceListener {
    private final HostnameEditorLayout layout;

    public LocalHostChoiceListener(HostnameEditorLayout hostnameEditorLayout) {
        this.layout = hostnameEditorLayout;
    }

    @Override
    public final void onChoice(Object obj) {
        this.layout.onLocalHostSelected((ConnectionPickerFragment) obj);
    }
}
