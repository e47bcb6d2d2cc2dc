package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;

/**
 * Handles the keychain's identity requests: an edit looks the identity up and hands it to
 * onIdentitySelected, a delete marks the identities deleted for the next sync and starts one.
 */
public abstract class IdentityItemHandler implements SelectionListener {

    private final IdentityApiAdapter apiAdapter;
    private final IdentityDBAdapter dbAdapter;

    public IdentityItemHandler(IdentityApiAdapter apiAdapter, IdentityDBAdapter dbAdapter) {
        this.apiAdapter = apiAdapter;
        this.dbAdapter = dbAdapter;
    }

    /**
     * Called with the local id and the identity, or null when no identity has that id.
     */
    public abstract void onIdentitySelected(long localId, Identity identity);

    @Override
    public void onEditIdentity(long identityId) {
        Identity found = null;
        for (Identity identity : dbAdapter.getItemsForBaseAdapter()) {
            if (identity.getId() == identityId) {
                found = identity;
                break;
            }
        }
        onIdentitySelected(identityId, found);
    }

    @Override
    public void onDeleteIdentities(long[] identityIds) {
        boolean deleted = false;
        for (long id : identityIds) {
            if (id == -1) {
                continue;
            }
            IdentityDBModel model = dbAdapter.getItemByLocalId(id);
            if (model != null) {
                apiAdapter.deleteItem(model);
                deleted = true;
            }
        }
        if (deleted) {
            AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        }
    }
}
