/*
 * Edits a stored local-shell host, reading it from the fragment arguments and loading it into the
 * editor form when the fragment is created.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.local.base.BaseLocalFragment;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Edits a stored local-shell host: the loaded host keeps its id, so saving updates it in place.
 */
public class LocalEditFragment extends BaseLocalFragment {

    public static Fragment newInstance(Connection connection) {
        return putConnectionArguments(new LocalEditFragment(), connection);
    }

    @Override
    public int getTitleRes() {
        return R.string.edit_host_menu_item;
    }

    @Override
    public int getItemType() {
        return getTitleRes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate reads the connection from the "connection_bundle" argument, so build the
        // fragment through newInstance; without arguments getArguments() is null and this line
        // throws.
        loadConnection((Connection) getArguments().getParcelable("connection_bundle"));
    }
}
