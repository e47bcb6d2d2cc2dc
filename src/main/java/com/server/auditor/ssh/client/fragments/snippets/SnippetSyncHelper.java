/*
 * Base for reacting to hosts being selected or deselected by id, with a shared call that starts a
 * full sync.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.app.AppComponent;

public abstract class SnippetSyncHelper {

    public abstract void onHostSelected(long id);
    public abstract void onHostDeselected(long id);

    public void startSync() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

}
