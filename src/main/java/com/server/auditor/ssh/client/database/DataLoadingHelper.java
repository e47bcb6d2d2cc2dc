/*
 * Moves rows written before sync into the sync flow. mergeOldData is guarded by a
 * SharedPreferences flag and walks eleven table adapters in a fixed order, passing each to
 * markUnsynced, which flips qualifying rows to the changed status. The flag is set only after
 * every adapter has been processed, so an exception midway leaves it unset and the next call
 * repeats the pass. Repeating is harmless, because rows already set to changed no longer match the
 * query.
 */
package com.server.auditor.ssh.client.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.f.SyncBaseModel;

import java.util.Arrays;
import java.util.List;

/**
 * Brings data stored by app versions without sync into the synced data set.
 */
public class DataLoadingHelper {

    private static final String KEY_OLD_DATA_MERGED = "old_data_merged";

    private final SharedPreferences preferences;

    public DataLoadingHelper(Activity activity) {
        this.preferences = AppComponent.getInstance().getPreferences();
    }

    /**
     * Runs once per install. Rows that never reached the server and are not marked as changed
     * were written before sync existed; they are marked changed so the next sync uploads them.
     */
    public void mergeOldData() {
        if (preferences.getBoolean(KEY_OLD_DATA_MERGED, false)) {
            return;
        }
        AppComponent component = AppComponent.getInstance();
        List<DbAdapterAbstract<? extends SyncBaseModel>> adapters = Arrays.asList(
                component.getGroupDBAdapter(),
                component.getSshKeyDBAdapter(),
                component.getIdentityDBAdapter(),
                component.getProxyDBAdapter(),
                component.getSshConfigDBAdapter(),
                component.getTelnetConfigDBAdapter(),
                component.getHostsDBAdapter(),
                component.getTagDBAdapter(),
                component.getSnippetDBAdapter(),
                component.getPFRulesDBAdapter(),
                component.getPortKnockingDBAdapter());
        for (DbAdapterAbstract<? extends SyncBaseModel> adapter : adapters) {
            markUnsynced(adapter);
        }
        // apply writes the flag in the background, but the in-memory preferences already return
        // true, so a second call in the same process returns early.
        preferences.edit().putBoolean(KEY_OLD_DATA_MERGED, true).apply();
    }

    private static void markUnsynced(DbAdapterAbstract<? extends SyncBaseModel> adapter) {
        // Matches only rows with no server id whose status is still the synced value. A row that
        // has a server id, or one already marked changed or deleted, is left alone.
        List<? extends SyncBaseModel> rows = adapter.getItemList(
                SyncBaseModel.COLUMN_ID_ON_SERVER + "=? AND " + SyncBaseModel.COLUMN_STATUS + "=?",
                String.valueOf(SyncBaseModel.NO_SERVER_ID), String.valueOf(SyncBaseModel.STATUS_SYNCED));
        // One ContentValues holding only the status column is reused for every row, so
        // editByLocalId changes the status and leaves the other columns as they are.
        ContentValues values = new ContentValues();
        values.put(SyncBaseModel.COLUMN_STATUS, SyncBaseModel.STATUS_CHANGED);
        for (SyncBaseModel row : rows) {
            adapter.editByLocalId(row.getIdInDatabase(), values);
        }
    }
}
