/*
 * Edits a host record. onCreate fills the shared hostData from a Connection passed in the
 * arguments, the view callbacks push hostData into the editors, and saveHost writes the result
 * back. hostData keeps state across view recreation: onPause copies the alias and hostname into
 * it, and onViewCreated and onViewStateRestored copy them back. Saving validates every editor,
 * adds or updates the host through the host updater and stores its tags. When there is a chain
 * host it is linked to the saved host's SSH config, and then the id goes to the subclass and the
 * back stack is popped.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.exceptions.DatabaseException;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.storage.ChainHostsHelper;
import com.server.auditor.ssh.client.utils.hosts.HostTagsHelper;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

public abstract class HostEditorFragment extends BaseHostFragment
{

	/**
	 * Stays true until the first onViewCreated, so only the first view gives the alias field
	 * focus; later recreations clear focus instead.
	 */
	private boolean focusPending = true;
	private Host host;
	private HostnameEditorLayout hostnameEditor;

	protected abstract void onHostSaved(long id);

	/**
	 * Looks up the group of the stored host behind the connection. It gives null when the
	 * connection has no host id, when the host is not found, or when the host has no group.
	 */
	private GroupDBModel resolveGroup (Connection connection) {
		if (connection.getHostId() != null) {
			HostDBModel host = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(connection.getHostId());
			if (host != null && host.getGroupId() != null) {
				return AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(host.getGroupId());
			} else {
				return null;
			}
		} else {
			return null;
		}

	}

	@Override
	public boolean isHostnameEmpty() {
		return hostnameEditor.getHostname().length() <= 0;
	}

	@Override
	protected void saveHost() {
		// An invalid form leaves the screen open with nothing written.
		if(!isValid()) {
			return;
		}
		long res;
		SshProperties sshProperties = sshPropertiesEditor.getProperties();
		TelnetProperties telnetProperties = telnetPropertiesEditor.getProperties();
		Host host = new Host(getHostname(), getAlias(), sshProperties, telnetProperties, null, getSelectedGroup(), isHostOptionEnabled());
		// An id of -1 means there is no stored host yet, so a new one is added and its returned id
		// becomes res; otherwise the existing row is updated under the same id.
		if (hostData.id == -1) {
			res = AppComponent.getInstance().getHostUpdater().addHost(host);
		} else {
			res = hostData.id;
			host.setId(res);
			try {
				AppComponent.getInstance().getHostUpdater().updateHost(res, host);
			} catch (DatabaseException e) {
				e.printStackTrace();
				// When the update fails, no tags or chain host are written and the screen stays
				// open.
				return;
			}
		}
		HostTagsHelper.saveTags(res, tagsEditor.getTagsList());

		if (sshProperties != null) {
			HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
			// loadConnection finds the chain host by SSH config id, so before saving it is given
			// the config id of the host as stored after the add or update.
			if (hostsDBAdapter.getItemByLocalId(res) != null && hostData.chainHost != null) {
				Long sshConfigId = hostsDBAdapter.getItemByLocalId(res).getSshConfigId();
				hostData.chainHost.setSshConfigId(sshConfigId);
				ChainHostsHelper.save(hostData.chainHost);
			}
		}

		onHostSaved(res);
		getFragmentManager().popBackStack();
	}

	@Override
	protected void bindViews(View view) {

		hostnameEditor = (HostnameEditorLayout) view.findViewById(R.id.hostname_editor_layout);
		hostnameEditor.setFragmentManager(getFragmentManager());
		hostnameEditor.setOnUriParsed(new EditorUriParsedListener(this));
		hostnameEditor.setOnChainStateChangedListener(new EditorChainStateListener(this));
	}

	public String getHostname() {
		return hostnameEditor.getHostname();
	}

	@Override
	public void attachTextWatcher() {
		if (hostnameEditor != null) {
			hostnameEditor.addTextWatcher(new SimpleTextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					getActivity().invalidateOptionsMenu();
				}
			});
		}
	}

	protected boolean isValid() {
		// Both property editors are validated into locals first, so each one always runs and can
		// show its own errors whatever the hostname check returns.
		boolean sshValid = sshPropertiesEditor.validate();
		boolean telnetValid = telnetPropertiesEditor.validate();

		return hostnameEditor.validate() && sshValid && telnetValid;
	}

	private void loadConnection(@NonNull Connection connection) {
		if (connection instanceof Host) {
			// Only a Host carries an id that is kept. For other connection types hostData.id is
			// left as it was, so a save with id -1 adds a new host.
			hostData.id = connection.getId();
		}
		hostData.alias = connection.getAlias();
		hostData.hostname = connection.getHost();
		hostData.tags = TagsEditorLayout.getTagsForConnection(connection);
		hostData.group = resolveGroup(connection);
		hostData.sshProperties = connection.getSshProperties();
		hostData.telnetProperties = connection.getTelnetProperties();
		hostData.backspaceType = connection.getBackspaceType();
		// The chain host is looked up by the database id of the connection's SSH config.
		hostData.chainHost = AppComponent.getInstance().getChainHostsDBAdapter().getChainHostAppModelByConfigId(connection.getSafeSshProperties().getDbId());
	}

	void applyValues(boolean isActive, String chainHostAlias){
		sshPropertiesEditor.setChainingHostsEnabled(isActive);
		sshPropertiesEditor.isValidPort(chainHostAlias);
	}

	void applyConnection(Connection connection) {
		setHostname(connection.getHost());
		setAlias(connection.getAlias());
		// Only the port is taken from the picked connection. It goes into the existing hostData
		// properties, or into new ones when there are none, so other settings already edited stay.
		// Types other than ssh and telnet change only the hostname and alias.
		switch (connection.getType()) {
			case ssh:
				if (hostData.sshProperties == null) {
					hostData.sshProperties = new SshProperties();
				}
				hostData.sshProperties.setPort(connection.getSafeSshProperties().getPort());
				sshPropertiesEditor.setProperties(hostData.sshProperties);
				sshPropertiesEditor.populateEditors();
				sshPropertiesEditor.setEnabled(true);
				showSshSection();

			break;
			case telnet:
				if (hostData.telnetProperties == null) {
					hostData.telnetProperties = new TelnetProperties();
				}
				hostData.telnetProperties.setPort(connection.getSafeTelnetProperties().getPort());
				telnetPropertiesEditor.setProperties(hostData.telnetProperties);
				telnetPropertiesEditor.populateEditors();
				telnetPropertiesEditor.setEnabled(true);
				showTelnetSection();
			break;
		}
	}

	public void setHostname(String hostname) {
		hostData.hostname = hostname;
		hostnameEditor.setHostname(hostname);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A plain Connection is turned into a Host built from new property objects, so the SSH
			// editor gets a Host to edit whenever a connection was passed.
			Connection connection = getArguments().getParcelable("connection_bundle");
			if (connection != null) {
				loadConnection(connection);
				if (connection instanceof Host) {
					host = (Host) connection;
				} else {
					host = new Host(
							connection.getHost(),
							connection.getAlias(),
							connection.getSshProperties() != null ? new SshProperties(connection.getSshProperties()) : null,
							connection.getTelnetProperties() != null ? new TelnetProperties(connection.getTelnetProperties()) : null,
							connection.getLocalProperties() != null ? new LocalProperties(connection.getLocalProperties()) : null,
							null,
							connection.getOsModelType().name(),
							connection.getBackspaceType());

				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// These are kept in hostData so that a view recreated after this pause shows what was
		// typed.
		hostData.alias = aliasEditText.getText().toString();
		hostData.hostname = hostnameEditor.getHostname();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Back from a picker (no saved state) the restored fields would hide the host and port it chose.
		if (savedInstanceState == null) {
			setHostname(hostData.hostname);
			restorePort(R.id.ssh_port_edit_text, hostData.sshProperties);
			restorePort(R.id.telnet_port_edit_text, hostData.telnetProperties);
		}
	}

	/** A null or zero port leaves the field as it is, as populateEditors does. */
	private void restorePort(int fieldId, ConnectionRemoteProperties properties) {
		if (properties != null && properties.getPort() != null && properties.getPort() != 0) {
			((TextView) getView().findViewById(fieldId)).setText(String.valueOf(properties.getPort()));
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setAlias(hostData.alias);
		setHostname(hostData.hostname);
		setBackspaceType(hostData.backspaceType);
		sshPropertiesEditor.setEditedHost(host);

		if (focusPending) {
			aliasEditText.requestFocus();
		} else {
			aliasEditText.clearFocus();
		}
		focusPending = false;
	}
}
