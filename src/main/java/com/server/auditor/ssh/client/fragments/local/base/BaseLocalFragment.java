/*
 * Edits a local shell connection: alias, shell path, font, charset, startup snippet, tags and
 * parent group. All edits collect in one HostEditModel that the group and tags editors also hold.
 * The lifecycle sets the order: onCreate picks a parent group from the arguments, onCreateView
 * binds and wires the widgets, onViewCreated copies the model into them, and saveHost validates,
 * writes the resolved path back, then updates or inserts the host and stores its tags. The chosen
 * shell type is kept in step between spinner, path field and validator.
 */
package com.server.auditor.ssh.client.fragments.local.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.exceptions.DatabaseException;
import com.server.auditor.ssh.client.fragments.connection.EditorFragment;
import com.server.auditor.ssh.client.fragments.connection.HostEditModel;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.binaries.BinaryUtils;
import com.server.auditor.ssh.client.utils.connection.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;
import com.server.auditor.ssh.client.utils.hosts.TelnetPropertiesLoader;
import com.server.auditor.ssh.client.utils.hosts.HostTagsHelper;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public abstract class BaseLocalFragment extends EditorFragment implements ItemTyped, ParentGroupEditorLayout.OnGroupAppliedListener {

    /**
     * Shared edit state: the same instance is handed to the group and tags editors, and saveHost
     * compares its id with -1 to choose update or insert.
     */
    protected HostEditModel hostEditModel = new HostEditModel();

    protected MaterialEditText aliasEditText;
    private FontEditorLayout fontEditor;

    private MaterialEditText pathEditText;
    private Spinner terminalSpinner;
    protected ParentGroupEditorLayout groupEditor;
    protected TagsEditorLayout tagsEditor;
    private FieldValidator validator;
    private CharsetEditorLayout charsetEditor;
    private SnippetEditorLayout snippetEditor;
    /**
     * The spinner listener, the path watcher and setPath all change this; isValid reads it to
     * decide whether an empty path is allowed.
     */
    private LocalShellType shellType = LocalShellType.BASH;

    /**
     * Replaces any earlier arguments with a bundle holding only the connection, so no "group_id"
     * key is present for onCreate.
     */
    protected static Fragment putConnectionArguments(Fragment fragment, Connection connection) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("connection_bundle", connection);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Resolves the group through the stored host row for the connection's id; null when that row
     * is missing or has no group.
     */
    private GroupDBModel findGroupByConnection(Connection connection) {
        HostDBModel dbModel = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(connection.getId());
        if (dbModel != null && dbModel.getGroupId() != null) {
            return AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(dbModel.getGroupId());
        }
        return null;
    }

    /**
     * The view's context is cast to Activity, so the view must belong to an activity.
     */
    private static void openOnboarding(View v) {
        OnboardingActivity.start((Activity) v.getContext(), 100);
    }

    /*
       Since process code works with int values 
       if any change happen in enum code must be updated 
     */
    private void setupTerminalSpinner() {
        ArrayAdapter adapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.headerspiner,
                getActivity().getResources().getStringArray(R.array.LocalTerminal));

        adapter.setDropDownViewResource(R.layout.simple_list_item);
        terminalSpinner.setAdapter(adapter);
        terminalSpinner.setSelection(0);
        // Choosing a shell shows its default path as the hint; a built-in shell also clears the
        // field so getPath falls back to that default, while CUSTOM keeps the typed text. Clearing
        // inserts no characters, so the path watcher does not switch back to CUSTOM.
        terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, final int i, long l) {
                shellType = LocalShellType.fromIndex(i);
                pathEditText.setHint(shellType.getDefaultPath());
                if (shellType != LocalShellType.CUSTOM) {
                    pathEditText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setupValidator() {
        validator = new FieldValidator(pathEditText);
    }

    private void setupPathWatcher() {
        pathEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i2 is the count of characters just inserted; any insertion marks the shell
                // CUSTOM and moves the spinner to ordinal 2. Deleting text does not switch back,
                // so an emptied field stays CUSTOM and then fails validation.
                if (i2 > 0) {
                    shellType = LocalShellType.CUSTOM;
                    terminalSpinner.setSelection(shellType.ordinal());
                }
            }
        });
    }

    @Override
    public void onGroupApplied(GroupDBModel model) {
        applyGroupDefaults(model);
    }

    public void setLocalProperties(LocalProperties localProperties) {
        hostEditModel.localProperties = localProperties;
    }

    /**
     * Writes both the model and the field, so bindViews must already have run.
     */
    public void setAlias(String alias) {
        hostEditModel.alias = alias;
        aliasEditText.setText(alias);
    }

    /**
     * A local shell has no hostname, so this check never blocks it.
     */
    @Override
    public boolean isHostnameEmpty() {
        return false;
    }

    @Override
    public void attachTextWatcher() {

    }

    /**
     * Finds each editor widget and gives it the fragment manager with no group; the group editor
     * reports a chosen group back through onGroupApplied, and clicks on the snippet editor open
     * onboarding.
     */
    protected void bindViews(View root) {
        aliasEditText = (MaterialEditText) root.findViewById(R.id.alias_edit_text);

        fontEditor = (FontEditorLayout) root.findViewById(R.id.local_font_editor_layout);
        fontEditor.setFragmentManagerAndGroup(getFragmentManager(), null);

        charsetEditor = (CharsetEditorLayout) root.findViewById(R.id.local_charset_editor_layout);
        charsetEditor.setGroupAndFragmentManager(getFragmentManager(), null);
        charsetEditor.setUnderlineVisibible(false);

        groupEditor = (ParentGroupEditorLayout) root.findViewById(R.id.parent_group_editor_layout);
        groupEditor.setFragments(getFragmentManager(), null, null);
        groupEditor.setHostEditModel(hostEditModel);
        groupEditor.setOnGroupAppliedListener(this);

        tagsEditor = (TagsEditorLayout) root.findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostEditModel);

        snippetEditor = (SnippetEditorLayout) root.findViewById(R.id.snippet_editor_layout);
        snippetEditor.setFragmentManager(getFragmentManager(), null);
        snippetEditor.setOnClickListener(v -> openOnboarding(v));

        pathEditText = (MaterialEditText) root.findViewById(R.id.path_local_edit_text);
        terminalSpinner = (Spinner) root.findViewById(R.id.localTerminalSpinner);
    }

    /**
     * Fills gaps from the chosen group's settings: its connection type decides whether SSH or
     * Telnet properties load, and any other type loads none, so nothing changes. The charset is
     * taken only if the host's own is empty, font and color refresh if the size is unset or the
     * scheme empty, and the startup snippet is always merged. localProperties must be non-null,
     * which populateFields ensures.
     */
    public void applyGroupDefaults(GroupDBModel groupDBModel) {

        if (groupDBModel != null) {
            ConnectionType connectionType = ConnectionTypeResolver.resolve(groupDBModel.getIdInDatabase());
            ConnectionProperties connectionProperties = null;
            switch (connectionType) {
                case ssh:
                case both_ssh_telnet:
                    connectionProperties = HostUtils.getSshProperties(Long.valueOf(groupDBModel.getIdInDatabase()));
                    break;
                case telnet:
                    connectionProperties = TelnetPropertiesLoader.getTelnetProperties(Long.valueOf(groupDBModel.getIdInDatabase()));
                    break;
            }
            if (connectionProperties != null){
                if (TextUtils.isEmpty(hostEditModel.localProperties.getCharset())) {
                    charsetEditor.setCharset(connectionProperties.getCharset(), true);
                }
                if (hostEditModel.localProperties.getFontSize() == null || TextUtils.isEmpty(hostEditModel.localProperties.getColorScheme())) {
                    fontEditor.setFontSizeAndColor(connectionProperties.getColorScheme());
                }
                snippetEditor.setMergeStartupSnippet(connectionProperties.getStartupSnippet());
            }
        }
    }

    /**
     * Copies a stored connection into the model without touching widgets; populateFields shows it
     * later. The id is taken only from a Host, so other Connection types keep the model's current
     * id. The connection must carry local properties, since their path is read directly.
     */
    public void loadConnection(Connection connection) {
        if (connection instanceof Host) {
            hostEditModel.id = connection.getId();
        }
        setLocalProperties(connection.getLocalProperties());
        hostEditModel.alias = connection.getAlias();
        hostEditModel.tags = TagsEditorLayout.getTagsForConnection(connection);
        hostEditModel.localPath = connection.getLocalProperties().getLocalPath();
        hostEditModel.parentGroup = findGroupByConnection(connection);
        hostEditModel.backspaceType = connection.getBackspaceType();
    }

    public void setColorScheme(String color_scheme) {
        hostEditModel.localProperties.setColorScheme(color_scheme);
    }

    /**
     * Maps a path to a spinner position: the sh hint string gives 0, the bundled bash binary or an
     * empty path gives 1, anything else gives 2 and is written into the field. That write fires
     * the path watcher, which also picks CUSTOM, so both agree on 2. Before the spinner is bound
     * only the model changes.
     */
    protected void setPath(String path) {
        hostEditModel.localPath = path;
        if (terminalSpinner != null) {
            int position;
            if (getString(R.string.path_local_sh_hint)
                    .equals(path)) {
                position = 0;
            } else if (BinaryUtils.getBinaryPath(getActivity(), "bash_bin")
                    .equals(path) || TextUtils.isEmpty(path)) {
                position = 1;
            } else {
                position = 2;
                pathEditText.setText(path);
            }
            terminalSpinner.setSelection(position);
            shellType = LocalShellType.fromIndex(position);
        }
    }

    @Override
    public void saveHost() {
        // An invalid path keeps the screen open and nothing is stored.
        if (!isValid()) {
            return;
        }

        // The resolved path must be in the local properties before they go into the Host below.
        updateLocalPath();
        // The hostname is always the local alias hint, the alias falls back to that hint when
        // blank, and no SSH or Telnet properties are stored.
        Host host = new Host(
                getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias(),
                null,
                null,
                hostEditModel.localProperties,
                getParentGroup(),
                hostEditModel.backspaceType);
        host.setOsModelType(OsIconDrawableFactory.OsType.android);

        long dbId;
        // An id other than -1 means the host is already stored and is updated in place; otherwise
        // a new row is inserted.
        if (hostEditModel.id != -1) {
            // dbId keeps the known id; a failed update returns before tags are saved, keeping the editor open.
            dbId = hostEditModel.id;
            host.setId(dbId);
            try {
                AppComponent.getInstance().getHostUpdater().updateHost(dbId, host);
            } catch (DatabaseException e) {
                return;
            }
        } else {
            dbId = AppComponent.getInstance().getHostUpdater().addHost(host);
        }

        // A row id of -1 skips saving tags, but the screen still closes.
        if (dbId != -1) {
            HostTagsHelper.saveTags(dbId, tagsEditor.getTagsList());
        }

        // The fragment manager is null once the fragment is detached, so the pop is skipped then.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    /**
     * Each setup step needs the widgets found by bindViews.
     */
    protected void setupViews() {
        aliasEditText.setHint(R.string.local_alias_hint);
        setupTerminalSpinner();
        setupPathWatcher();
        setupValidator();
    }

    protected void populateFields() {
        // Ensures local properties exist, since the steps below and applyGroupDefaults read them
        // without null checks.
        if (hostEditModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }
        setAlias(hostEditModel.alias);
        snippetEditor.setConfig(hostEditModel.localProperties);
        snippetEditor.setStartupSnippet(hostEditModel.localProperties.getStartupSnippet(), false, false);
        setColorScheme(hostEditModel.localProperties.getColorScheme());
        Integer fontSize = hostEditModel.localProperties.getFontSize();
        // A stored font size of 0 becomes null so it counts as unset; a size of 14 stays 14.
        if (fontSize != null && fontSize == 0) {
            fontSize = null;
        }
        hostEditModel.localProperties.setFontSize(fontSize);

        groupEditor.setHostEditModel(hostEditModel);
        charsetEditor.setConfig(hostEditModel.localProperties);
        charsetEditor.setCharset(hostEditModel.localProperties.getCharset(), false);

        fontEditor.setConfig(hostEditModel.localProperties);
        fontEditor.setFontSizeAndColor(hostEditModel.localProperties.getColorScheme());

        tagsEditor.setTags(hostEditModel.tags);

        // An empty stored path skips setPath, leaving the spinner at position 0 from
        // setupTerminalSpinner, so getPath resolves to the sh default.
        if (!TextUtils.isEmpty(hostEditModel.localPath)) {
            setPath(hostEditModel.localPath);
        }

        if (hostEditModel.parentGroup != null) {
            groupEditor.setParentGroup(hostEditModel.parentGroup);
        }
    }

    protected void updateLocalPath() {
        if (hostEditModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }
        hostEditModel.localProperties.setLocalPath(getPath());
    }

    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    public GroupDBModel getParentGroup() {
        return hostEditModel.parentGroup;
    }

    /**
     * Typed text wins; an empty field falls back by spinner item id, which for an ArrayAdapter is
     * the position: 0 gives the sh hint string, 1 the bundled bash binary. At 2, CUSTOM, an empty
     * field stays empty, which isValid rejects before saveHost calls this.
     */
    protected String getPath() {
        String path = pathEditText.getEditableText().toString();
        if (TextUtils.isEmpty(path)) {
            if (terminalSpinner.getSelectedItemId() == 0) {
                path = getString(R.string.path_local_sh_hint);
            } else if (terminalSpinner.getSelectedItemId() == 1) {
                path = BinaryUtils.getBinaryPath(getActivity(), "bash_bin");
            }
        }

        return path;
    }

    // A path is required only when a custom shell is selected
    protected boolean isValid() {
        // Fails only for CUSTOM with an empty field; BASH with an empty field passes.
        return validator.validate(R.string.required_field, new Validator() {
            public boolean checkValue(String field) {
                return !(shellType == LocalShellType.CUSTOM && TextUtils.isEmpty(field));
            }

            @Override
            public boolean validate(Object o) {
                return checkValue((String) o);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong returns 0 when "group_id" is absent, so a bundle without it still triggers a
        // group lookup with id 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Long groupId = bundle.getLong("group_id");
            hostEditModel.parentGroup = AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the inherited menu already holds at least one item, whose icon gets the save
        // alpha.
        menu.getItem(0).getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's view is ignored; this layout, wrapped by wrapContent, is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.local_config_editor_fragment, container, false);
        bindViews(view);
        setupViews();
        return wrapContent(view);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound the widgets, so they can be filled from the model.
        populateFields();
    }
}
