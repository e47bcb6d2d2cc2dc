/*
 * Group editor built on the shared host editor layout. onCreate loads the edited group (or the
 * parent of a new group) and its SSH and Telnet configs into groupData. onCreateView hides the
 * host-only fields, builds the two section editors on the new view, wires the parent group picker
 * and fills everything from groupData. onPause copies the typed values back, because sub-editors
 * replace the view. saveItem validates the title and ports, then stores the group and both configs
 * through the host updater. It starts a full sync when the returned id is positive and then leaves
 * the screen.
 */
package com.server.auditor.ssh.client.fragments.connection;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.connection2.SshHostFragment;
import com.server.auditor.ssh.client.fragments.connection2.TelnetHostFragment;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;

/**
 * Group editor: title, parent group and the SSH and Telnet defaults the group's hosts inherit.
 * With "edit_group_model_id" it edits that group; otherwise it creates one inside "group_id" (if
 * given). Saving stores the group and starts a sync.
 */
public abstract class BaseGroupFragment extends BaseEditFragment implements ItemTyped {

    /**
     * Outlives each view and carries the form values between onCreateView calls.
     */
    private final HostEditModel groupData = new HostEditModel();
    /**
     * Null while creating a new group.
     */
    private GroupDBModel editedGroup;

    private MaterialEditText titleEditText;
    private SshHostFragment sshPropertiesEditor;
    private TelnetHostFragment telnetPropertiesEditor;

    public abstract int getTitleRes();

    @Override
    public int getItemType() {
        return getTitleRes();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the editor starts empty, for a new top-level group.
        if (arguments == null) {
            return;
        }
        GroupDBAdapter groupDBAdapter = AppComponent.getInstance().getGroupDBAdapter();
        if (arguments.containsKey("edit_group_model_id")) {
            // May be null if no group has that id. The else-if below then applies, so a "group_id"
            // argument still sets the new group's parent.
            editedGroup = groupDBAdapter.getItemByLocalId(arguments.getLong("edit_group_model_id"));
        }
        if (editedGroup != null) {
            groupData.alias = editedGroup.getTitle();
            if (editedGroup.getParentGroupId() != null) {
                groupData.parentGroup = groupDBAdapter.getItemByLocalId(editedGroup.getParentGroupId());
            }
            if (editedGroup.getSshConfigId() != null) {
                SshRemoteConfigDBModel config = AppComponent.getInstance().getSshConfigDBAdapter()
                        .getItemByLocalId(editedGroup.getSshConfigId());
                // A config id with no matching row leaves that section's properties null.
                groupData.sshProperties = config != null ? config.convertToSshConfig() : null;
            }
            if (editedGroup.getTelnetConfigId() != null) {
                TelnetRemoteConfigDBModel config = AppComponent.getInstance().getTelnetConfigDBAdapter()
                        .getItemByLocalId(editedGroup.getTelnetConfigId());
                groupData.telnetProperties = config != null ? config.convertToTelnetConfig() : null;
            }
        } else if (arguments.containsKey("group_id")) {
            groupData.parentGroup = groupDBAdapter.getItemByLocalId(arguments.getLong("group_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view is discarded; the call is kept for the base class, which posts the
        // drawer-lock event.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.host_editor_fragment, container, false);

        // A group has a title but no address, tags or backspace option.
        view.findViewById(R.id.hostname_editor_layout).setVisibility(View.GONE);
        view.findViewById(R.id.tags_editor_layout).setVisibility(View.GONE);
        view.findViewById(R.id.backspace_type_editor_layout).setVisibility(View.GONE);
        // Both sections stay on: a group gives defaults for either protocol.
        view.findViewById(R.id.ssh_switch).setEnabled(false);
        view.findViewById(R.id.telnet_switch).setEnabled(false);

        titleEditText = (MaterialEditText) view.findViewById(R.id.alias_edit_text);
        titleEditText.setHint(R.string.hint_name);
        titleEditText.setFloatingLabelText(getString(R.string.hint_name));

        // editedGroup is null for a new group.
        sshPropertiesEditor = new SshHostFragment(getActivity(), getFragmentManager(), editedGroup, view);
        telnetPropertiesEditor = new TelnetHostFragment(getActivity(), getFragmentManager(), editedGroup, view);

        ParentGroupEditorLayout groupEditor = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_editor_layout);
        groupEditor.setHostEditModel(groupData);
        groupEditor.setFragments(getFragmentManager(), sshPropertiesEditor, telnetPropertiesEditor);

        // The properties are null for a new group or a missing config, in which case the section
        // starts empty.
        sshPropertiesEditor.setProperties(groupData.sshProperties);
        sshPropertiesEditor.populateEditors();
        sshPropertiesEditor.setEnabled(true);
        telnetPropertiesEditor.setProperties(groupData.telnetProperties);
        telnetPropertiesEditor.populateEditors();
        telnetPropertiesEditor.setEnabled(true);

        titleEditText.setText(groupData.alias);
        // Also merges the parent's defaults into both sections as hints.
        groupEditor.setParentGroup(groupData.parentGroup);
        return wrapContent(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sub-editors replace this view, so the typed values are kept for the next onCreateView.
        if (titleEditText != null) {
            // titleEditText is null only before the first onCreateView, so a pause before then
            // keeps the values loaded in onCreate.
            groupData.alias = getGroupTitle();
            groupData.sshProperties = sshPropertiesEditor.getProperties();
            groupData.telnetProperties = telnetPropertiesEditor.getProperties();
        }
    }

    private String getGroupTitle() {
        // The title is trimmed, so "   " becomes "" and counts as empty.
        return titleEditText.getText() == null ? "" : titleEditText.getText().toString().trim();
    }

    @Override
    public boolean isSaveDisabled() {
        // For example, a title of only spaces gives "" and the save icon is dimmed.
        return TextUtils.isEmpty(getGroupTitle());
    }

    @Override
    public void setupSaveStateWatcher() {
        titleEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Invalidating the menu reruns onPrepareOptionsMenu, so the save icon's dimming
                // follows each keystroke.
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void saveItem() {
        String title = getGroupTitle();
        // Save can be tapped while dimmed, so the title is checked again here and an error is
        // shown instead of storing.
        if (TextUtils.isEmpty(title)) {
            titleEditText.setError(getString(R.string.required_field));
            return;
        }
        // The || short-circuits, so the Telnet port is not checked once the SSH port has failed.
        if (!sshPropertiesEditor.validatePort() || !telnetPropertiesEditor.validatePort()) {
            return;
        }

        // Editing updates the loaded model in place; a new model gets the title in its
        // constructor.
        GroupDBModel group = editedGroup != null ? editedGroup : new GroupDBModel(title);
        group.setTitle(title);
        // No chosen parent gives null, which makes the group top-level.
        Long parentId = groupData.parentGroup != null ? groupData.parentGroup.getIdInDatabase() : null;
        // A group cannot be its own parent.
        if (parentId != null && editedGroup != null && parentId == editedGroup.getIdInDatabase()) {
            parentId = null;
        }
        // For example, editing group 12 with parent 12 selected stores no parent. parentId is
        // unboxed for the comparison above.
        group.setParentGroupId(parentId);

        // Both sections' current properties are passed whether or not the user changed them.
        long id = AppComponent.getInstance().getHostUpdater().saveGroup(group,
                sshPropertiesEditor.getProperties(), telnetPropertiesEditor.getProperties());
        // Only a positive id from saveGroup starts a sync.
        if (id > 0) {
            AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        }
        // The editor closes whatever saveGroup returned.
        getFragmentManager().popBackStack();
    }
}
