/*
 * Maps identity rows to IdentityDBModel and answers two questions for the keychain screens:
 * whether a title is already taken, and which identities to list. Both queries keep only rows
 * whose is_visible is 1 and whose status is not the deleted value. The list query turns each of
 * those rows into an Identity view model. For sync reads, the linked ssh key reference goes
 * through the ssh key adapter.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the "identity" table.
 */
public class IdentityDBAdapter extends DbAdapterAbstract<IdentityDBModel> {

    public static final String TABLE = "identity";

    public IdentityDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public IdentityDBModel createItemFromCursor(Cursor cursor) {
        return new IdentityDBModel(cursor);
    }

    @Override
    public IdentityDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        IdentityDBModel model = new IdentityDBModel(cursor);
        // A null key id stays null and no lookup is made.
        if (model.getSshKeyId() != null) {
            model.setSshKeyId(toRemoteReference(AppComponent.getInstance().getSshKeyDBAdapter(),
                    model.getSshKeyId()));
        }
        return model;
    }

    /**
     * Whether another visible identity that is not deleted already has this title.
     */
    public boolean checkOnRepeatInNotDeletedItems(IdentityDBModel model) {
        // The last clause drops the model's own row, so saving an unchanged title on a stored
        // identity is not counted as a repeat. A null title is bound as "", which in SQL matches
        // only empty titles, not NULL ones.
        return getItemCount("title=? AND is_visible=? AND "
                        + SyncBaseModel.COLUMN_STATUS + "!=? AND " + SyncBaseModel.COLUMN_ID + "!=?",
                model.getTitle() == null ? "" : model.getTitle(), "1",
                String.valueOf(SyncBaseModel.STATUS_DELETED),
                String.valueOf(model.getIdInDatabase())) > 0;
    }

    /** The keychain's identities: visible ones that are not deleted. */
    public List<Identity> getItemsForBaseAdapter() {
        List<Identity> identities = new ArrayList<>();
        for (IdentityDBModel model : getItemList("is_visible=? AND " + SyncBaseModel.COLUMN_STATUS
                + "!=?", "1", String.valueOf(SyncBaseModel.STATUS_DELETED))) {
            identities.add(model.convertToIdentity());
        }
        return identities;
    }
}
