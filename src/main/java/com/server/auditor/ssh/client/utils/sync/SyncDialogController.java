package com.server.auditor.ssh.client.utils.sync;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.f.SyncBaseModel;
import com.server.auditor.ssh.client.fragments.hosts.HostActionHandler;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

import java.util.List;

/**
 * Confirms and carries out deleting groups from the hosts list, then syncs the change.
 */
public class SyncDialogController {

    private final SshNavigationDrawerActivity activity;
    private final HostActionHandler.HostsChangeListener hostsChangeListener;
    private final SyncServiceHelper syncService;

    public SyncDialogController(SshNavigationDrawerActivity activity,
                                HostActionHandler.HostsChangeListener hostsChangeListener,
                                SyncServiceHelper syncService) {
        this.activity = activity;
        this.hostsChangeListener = hostsChangeListener;
        this.syncService = syncService;
    }

    /**
     * Asks before deleting; on OK the groups go with every group and host inside them, the list
     * shows parentGroupId (the group the deleted ones were in) and a sync starts.
     */
    public void showDeleteGroupsDialog(final List<GroupDBModel> groups, final Long parentGroupId) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                for (GroupDBModel group : groups) {
                    deleteGroup(group);
                }
                hostsChangeListener.notifyHostsChanged(parentGroupId);
                syncService.startFullSync();
            }
            dialog.dismiss();
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.default_dialog_alert_title)
                .setMessage(R.string.delete_groups_dialog_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    private void deleteGroup(GroupDBModel group) {
        if (group == null) {
            return;
        }
        AppComponent component = AppComponent.getInstance();
        GroupDBAdapter groupAdapter = component.getGroupDBAdapter();
        for (GroupDBModel child : groupAdapter.getChildGroups(group.getIdInDatabase())) {
            deleteGroup(child);
        }
        for (HostDBModel host : component.getHostsDBAdapter().getItemsListByGroupId(group.getIdInDatabase())) {
            component.getHostUpdater().deleteHost((int) host.getIdInDatabase());
        }
        // A group the server never saw is removed at once; otherwise it stays marked deleted
        // until the sync has told the server.
        if (group.getIdOnServer() == SyncBaseModel.NO_SERVER_ID) {
            groupAdapter.removeItemByLocalId(group.getIdInDatabase());
        } else {
            group.setStatus(SyncBaseModel.STATUS_DELETED);
            groupAdapter.editByLocalId(group.getIdInDatabase(), group);
        }
    }
}
