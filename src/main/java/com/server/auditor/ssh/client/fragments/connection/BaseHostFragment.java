package com.server.auditor.ssh.client.fragments.connection;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.connection2.HostEditorBase;
import com.server.auditor.ssh.client.fragments.connection2.SshHostFragment;
import com.server.auditor.ssh.client.fragments.connection2.TelnetHostFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.editors.BackspaceTypeEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

/**
 * Host editor form: alias, parent group, tags, backspace option and the SSH and Telnet sections,
 * all bound from host_editor_fragment and kept in hostData. Subclasses bind the hostname editor in
 * bindViews and decide in saveHost what is stored.
 */
public abstract class BaseHostFragment extends EditorFragment implements ItemTyped {

    protected HostEditModel hostData = new HostEditModel();

    protected MaterialEditText aliasEditText;
    protected ParentGroupEditorLayout groupEditor;
    protected TagsEditorLayout tagsEditor;
    protected BackspaceTypeEditorLayout backspaceEditor;
    protected SshHostFragment sshPropertiesEditor;
    protected TelnetHostFragment telnetPropertiesEditor;

    private View sshSection;
    private View telnetSection;
    private CompoundButton sshSwitch;
    private CompoundButton telnetSwitch;

    @Override
    public abstract int getTitleRes();

    protected abstract void bindViews(View view);

    /**
     * Replaces any arguments of the fragment with the connection under "connection_bundle", the key
     * HostEditorFragment reads in onCreate.
     */
    public static Fragment putConnectionArguments(Fragment fragment, Connection connection) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connection_bundle", connection);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getItemType() {
        return getTitleRes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "group_id" is the group a new host is created in.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("group_id")) {
            hostData.group = AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(arguments.getLong("group_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.host_editor_fragment, container, false);

        aliasEditText = (MaterialEditText) view.findViewById(R.id.alias_edit_text);
        sshSection = view.findViewById(R.id.expandable_ssh);
        telnetSection = view.findViewById(R.id.expandable_telnet);
        sshSwitch = (CompoundButton) view.findViewById(R.id.ssh_switch);
        telnetSwitch = (CompoundButton) view.findViewById(R.id.telnet_switch);

        sshPropertiesEditor = new SshHostFragment(getActivity(), getFragmentManager(), hostData.group, view);
        telnetPropertiesEditor = new TelnetHostFragment(getActivity(), getFragmentManager(), hostData.group, view);
        sshPropertiesEditor.setOnChainHostSavedListener(chainingHost -> hostData.chainHost = chainingHost);

        groupEditor = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_editor_layout);
        groupEditor.setHostEditModel(hostData);
        groupEditor.setFragments(getFragmentManager(), sshPropertiesEditor, telnetPropertiesEditor);

        tagsEditor = (TagsEditorLayout) view.findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostData);

        backspaceEditor = (BackspaceTypeEditorLayout) view.findViewById(R.id.backspace_type_editor_layout);
        backspaceEditor.setHostEditModel(hostData);

        bindViews(view);
        return wrapContent(view);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new host starts with SSH; Telnet is on for hosts that already have it, or once its
        // switch is turned on.
        sshPropertiesEditor.setProperties(hostData.sshProperties);
        sshPropertiesEditor.populateEditors();
        sshPropertiesEditor.setChainingHost(hostData.chainHost);
        sshPropertiesEditor.setEnabled(hostData.sshProperties != null || hostData.telnetProperties == null);
        telnetPropertiesEditor.setProperties(hostData.telnetProperties);
        telnetPropertiesEditor.populateEditors();
        telnetPropertiesEditor.setEnabled(hostData.telnetProperties != null);
        bindSectionSwitch(sshSwitch, sshPropertiesEditor, sshSection);
        bindSectionSwitch(telnetSwitch, telnetPropertiesEditor, telnetSection);

        tagsEditor.fillChips(hostData.tags);
        // Applying the group also merges its defaults into both sections as hints.
        groupEditor.setParentGroup(hostData.parentGroup != null ? hostData.parentGroup : hostData.group);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sub-editors replace this fragment's view, so the section values are kept for the next
        // onViewCreated.
        if (sshPropertiesEditor != null) {
            hostData.sshProperties = sshPropertiesEditor.getProperties();
        }
        if (telnetPropertiesEditor != null) {
            hostData.telnetProperties = telnetPropertiesEditor.getProperties();
        }
    }

    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    public void setAlias(String alias) {
        hostData.alias = alias;
        aliasEditText.setText(alias);
    }

    /**
     * The backspace option as text ("true"/"false"), or null while it is unset.
     */
    public String getBackspaceType() {
        return hostData.backspaceType == null ? null : hostData.backspaceType.toString();
    }

    public void setBackspaceType(Boolean backspaceType) {
        backspaceEditor.setBackspaceType(backspaceType);
    }

    /**
     * The backspace option as stored on the host; null while unset.
     */
    public Boolean isHostOptionEnabled() {
        return hostData.backspaceType;
    }

    public GroupDBModel getParentGroup() {
        return hostData.parentGroup;
    }

    public GroupDBModel getSelectedGroup() {
        return getParentGroup();
    }

    /** Each section's switch turns its protocol on or off for the host, and shows or hides it. */
    private static void bindSectionSwitch(CompoundButton toggle, HostEditorBase<?> editor, View section) {
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(editor.isEnabled());
        section.setVisibility(editor.isEnabled() ? View.VISIBLE : View.GONE);
        toggle.setOnCheckedChangeListener((button, isChecked) -> {
            editor.setEnabled(isChecked);
            section.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
    }

    public void showSshSection() {
        sshSwitch.setChecked(true);
        sshPropertiesEditor.setEnabled(true);
        sshSection.setVisibility(View.VISIBLE);
    }

    public void showTelnetSection() {
        telnetSwitch.setChecked(true);
        telnetPropertiesEditor.setEnabled(true);
        telnetSection.setVisibility(View.VISIBLE);
    }
}
