/*
 * Saves a copy of an existing host as a new database row. The connection to copy arrives through
 * the shared editor arguments. saveHost detaches the copy from any identity and proxy that
 * belonged to the original, inserts the new host and stores its tags. It then closes the screen
 * and points any chain host at the new host's SSH config.
 */
package com.server.auditor.ssh.client.fragments.host;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.connection.HostEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.hosts.HostTagsHelper;
import com.server.auditor.ssh.client.utils.storage.ChainHostsHelper;

public class DuplicateHostFragment extends HostEditorFragment {

    public static Fragment newInstance(Connection connection) {
        return putConnectionArguments(new DuplicateHostFragment(), connection);
    }

    @Override
    public void saveHost() {
        if (!isValid()) return;

        // The copy must not reuse the ids of the original's own identity and proxy; a keychain one stays shared.
        SshProperties sshProperties = sshPropertiesEditor.getProperties();
        if (sshProperties != null && sshProperties.getIdentity() != null
                && !sshProperties.getIdentity().isVisible()) {
            sshProperties.getIdentity().setId(null);
        }

        if (sshProperties != null && sshProperties.getProxy() != null) {
            sshProperties.getProxy().setId(null);
            if (sshProperties.getProxy().getIdentity() != null
                    && !sshProperties.getProxy().getIdentity().isVisible()) {
                sshProperties.getProxy().getIdentity().setId(null);
            }

        }

        TelnetProperties telnetProperties = telnetPropertiesEditor.getProperties();
        // A Telnet login of the host's own is copied too; a keychain one stays shared.
        if (telnetProperties != null && telnetProperties.getIdentity() != null
                && !telnetProperties.getIdentity().isVisible()) {
            telnetProperties.getIdentity().setId(null);
        }

        // Local properties are passed as null, so the copy carries only SSH and Telnet settings;
        // hostname, alias and group come from the editor fields.
        Host host = new Host(getHostname(), getAlias(), sshProperties, telnetProperties, null, getParentGroup(), Boolean.valueOf(getBackspaceType()));
        // The returned row id of the inserted host keys both the tags below and the chain-host
        // lookup.
        long dbId = AppComponent.getInstance().getHostUpdater().addHost(host);

        HostTagsHelper.saveTags(dbId, tagsEditor.getTagsList());

        // Popping the back stack is only queued by the fragment manager, so the chain-host update
        // below still runs within this call.
        getFragmentManager().popBackStack();

        if (sshProperties != null && hostData.chainHost != null) {
            // The chain host gets the SSH config id stored with the new host, read back by its row
            // id, and is then saved.
            Long configId = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(dbId).getSshConfigId();
            hostData.chainHost.setSshConfigId(configId);
            ChainHostsHelper.save(hostData.chainHost);
        }
    }

    @Override
    protected void onHostSaved(long hostDatabaseId) {

    }

    @Override
    public int getTitleRes() {
        return R.string.duplicate;
    }
}
