/*
 * Deletes an SSH key by local id through the API adapter, but first checks whether any remote
 * host's identity uses the key. If some do, it shows a dialog built from the supplied builder that
 * lists those hosts, and deletes only when OK is pressed. Otherwise it deletes at once. After a
 * synced deletion it notifies the registered ChangeListener so callers can refresh.
 */
package com.server.auditor.ssh.client.fragments.sshkeys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class SshKeyDeleteDialog {
    private SshKeyDBAdapter sshKeyDbAdapter;
    private SshKeyApiAdapter sshKeyApiAdapter;

    private AlertDialog.Builder dialogBuilder;

    private ChangeListener changeListener;

    public interface ChangeListener {
        void notifyChanges();
    }

    public SshKeyDeleteDialog(AlertDialog.Builder builder) {
        AppComponent appComponent = AppComponent.getInstance();
        sshKeyDbAdapter = appComponent.getSshKeyDBAdapter();
        sshKeyApiAdapter = appComponent.getSshKeyApiAdapter();

        this.dialogBuilder = builder;
    }

    // Groups remote hosts by the database id of their identity's SSH key.
    private List<Connection> findConnectionsForKey(int sshKeyId) {
        // Indexes every host by its key id, although only one key's list is returned; the result
        // is null when no host uses the key.
        SparseArray<List<Connection>> connectionsWithKeyIdentity = new SparseArray<>();
        List<Host> hosts = AppComponent.getInstance()
                .getHostsDBAdapter()
                .getItemsForBaseAdapter();
        for (Host host : hosts) {
            Identity identity = null;
            // Only remote hosts are considered; other host types leave identity null and are
            // skipped.
            if (host.getHostType() == HostType.remote) {
                identity = host.getSafeSshProperties().getIdentity();
            }
            if (identity != null && identity.getSshKey() != null) {
                // The long database id is narrowed to int to serve as the SparseArray key,
                // matching the int id it is looked up by.
                int id = (int) identity.getSshKey().getIdInDatabase();
                List<Connection> connections = connectionsWithKeyIdentity.get(id);
                if (connections == null) {
                    connections = new ArrayList<>();
                    connectionsWithKeyIdentity.put(id, connections);
                }
                connections.add(host);
            }
        }
        return connectionsWithKeyIdentity.get(sshKeyId);
    }

    private void onDeleteDialogClick(final SshKeyInfo sshKeyInfo, DialogInterface dialog, int which) {
        // OK and Cancel share this handler; only OK deletes, and it always requests the change
        // notification, whatever sync value the caller passed.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteByLocalId(sshKeyInfo.getId(), true);
        }
        dialog.cancel();
        dialog.dismiss();
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }

    public void deleteByLocalId(long mKeyId, final boolean sync) {
        sshKeyApiAdapter.deleteItem(sshKeyDbAdapter.getItemByLocalId(mKeyId));
        if (sync) {
            // Precondition: setChangeListener must have been called before any deletion with sync
            // true, because the listener is used without a null check.
            changeListener.notifyChanges();
        }
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void deleteSshKey(final SshKeyInfo sshKeyInfo, final boolean sync) {
        if (sshKeyInfo == null) {
            // Rejects null up front, before any host lookup.
            throw new IllegalArgumentException("I can not delete null ssh key");
        }
        List<Connection> connectionsWithIdentity = findConnectionsForKey(sshKeyInfo.getId());
        // An empty list is treated the same as no hosts, so the key is deleted without asking.
        if (connectionsWithIdentity != null && !connectionsWithIdentity.isEmpty()) {
            DialogInterface.OnClickListener onDeleteClickListener = (dialog, which) -> onDeleteDialogClick(sshKeyInfo, dialog, which);
            final AlertDialog connectionsInfoDialog = new ConnectionsDialogBuilder(dialogBuilder)
                    .withConnections(sshKeyInfo.getLabel(), connectionsWithIdentity)
                    .setPositiveButton(R.string.ok, onDeleteClickListener)
                    .setNegativeButton(R.string.cancel, onDeleteClickListener)
                    .create();
            connectionsInfoDialog.show();
        } else {
            deleteByLocalId(sshKeyInfo.getId(), sync);
        }
    }
}
