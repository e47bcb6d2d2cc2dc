/*
 * Edits a local-shell connection and stores the result as a new host. onCreate loads the passed
 * connection into the shared edit model, and saveHost writes the resolved path, inserts a host and
 * stores its tags.
 */
package com.server.auditor.ssh.client.fragments.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.local.base.BaseLocalFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.hosts.HostTagsHelper;

public class LocalHostFragment extends BaseLocalFragment {

    public static Fragment newInstance(Connection connection) {
        return putConnectionArguments(new LocalHostFragment(), connection);
    }

    @Override
    public boolean isHostnameEmpty() {
        return super.isHostnameEmpty();
    }

    @Override
    public void attachTextWatcher() {

    }

    @Override
    public int getTitleRes() {
        return R.string.change_and_connect_fragment;
    }

    @Override
    public int getItemType() {
        // The item type is the same resource id as the title.
        return getTitleRes();
    }

    @Override
    public void saveHost() {
        // Unlike the base saveHost, no validation runs and no update is tried: the edited
        // connection goes through addHost, with the local alias hint as hostname.
        updateLocalPath();
        Host host = new Host(
                getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias(),
                null,
                null,
                hostEditModel.localProperties,
                getParentGroup(),
                hostEditModel.backspaceType);

        long dbId = AppComponent.getInstance().getHostUpdater().addHost(host);
        HostTagsHelper.saveTags(dbId,
                tagsEditor.getTagsList());

        getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate has already looked up a parent group for "group_id", which reads as 0
        // when absent; loadConnection replaces it with the connection's own group.
        loadConnection((Connection) getArguments().getParcelable("connection_bundle"));
    }
}
