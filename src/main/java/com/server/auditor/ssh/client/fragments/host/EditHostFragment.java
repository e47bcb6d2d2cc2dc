/*
 * Opens the shared host editor on an existing connection passed through the common editor
 * arguments, adds no step after saving since onHostSaved is empty, and supplies the edit-host
 * title.
 */
package com.server.auditor.ssh.client.fragments.host;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connection.HostEditorFragment;
import com.server.auditor.ssh.client.models.connections.Connection;

public class EditHostFragment extends HostEditorFragment {

    public static Fragment newInstance(Connection connection) {
        return putConnectionArguments(new EditHostFragment(), connection);
    }

    @Override
    protected void onHostSaved(long hostDatabaseId) {

    }

    @Override
    public int getTitleRes() {
        return R.string.edit_host_menu_item;
    }
}
