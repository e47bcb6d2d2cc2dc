/*
 * Shows identities and SSH keys together in one RecyclerView as two headed sections, with search,
 * sorting, multi-selection through an action mode, and a floating action menu for creating
 * identities and adding keys. Data moves in one direction: refreshData reloads the full lists from
 * the database adapters, filterItems narrows them by the current query, and sortAndDisplay sorts
 * the narrowed copies and rebuilds adapterItems, which the adapter renders directly. Selection
 * positions always index into adapterItems, so edit, delete and export read items by those
 * positions before the list is rebuilt. When a choice listener is set, clicks report the tapped
 * item instead of editing it, and selection is turned off. The fragment registers with the event
 * bus only between onResume and onPause.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.tags.SingleChoiceFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.fragments.sshkeys.SshKeyDeleteDialog;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.keymanager.KeyChooserLauncher;
import com.server.auditor.ssh.client.keymanager.SshKeyGenActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.export.KeyExporter;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.HotkeyHandler;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.utils.SearchMenuBinder;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.ToolbarColorHelper;
import com.server.auditor.ssh.client.utils.sort.SortMenuHelper;
import com.server.auditor.ssh.client.utils.sort.SortType;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own action-mode callback and adapter item listener. In adapter items, type 0
 * carries an identity and type 1 carries a key, and headers match neither type.
 */
public class FabMenuButtons extends Fragment implements ActionMode.Callback, ItemTyped, ItemActionListener {

    /**
     * Taken from the activity, not from this fragment's view, so it can be null. Every use checks
     * for null first.
     */
    protected FloatingActionMenu actionMenu;
    protected KeysIdentitiesAdapter adapter;
    protected RecyclerView recyclerView;

    private SshKeyDeleteDialog keySelector;
    private SortMenuHelper sortHelper;
    private Toolbar toolbar;
    private MenuItemImpl searchItem;
    private MultiSwipeRefreshLayout swipeRefreshLayout;

    private String identityHeaderTitle;
    private String keysHeaderTitle;

    private SingleChoiceFragment.ChoiceListener<Object> choiceListener;
    private HostGridController attachHelper = new HostGridController();
    /**
     * The adapter holds this same list instance, so it is only cleared and refilled, never
     * reassigned. Each refill must be followed by notifyDataSetChanged.
     */
    protected List<KeysIdentitiesAdapter.Item> adapterItems = new ArrayList<>();
    /**
     * Full, unfiltered copies from the database. Searches read these and build new lists, so
     * filtering never shrinks them.
     */
    protected List<Identity> identities = new ArrayList<>();
    protected List<SshKeyInfo> keys = new ArrayList<>();
    protected SelectionActionModeHelper selectionMode = new SelectionActionModeHelper();
    private SelectionListener selectionListener;
    private EmptyHintHelper emptyViewHelper = new EmptyHintHelper();
    /**
     * Holds the search text as typed, not lowercased. refreshData reapplies it, so a reload keeps
     * the current filter, and collapsing the search view resets it to empty.
     */
    private String query = "";
    /**
     * While this is true, refreshData does not invalidate the options menu. Because of that, a
     * search that matches nothing does not hide its own search item through onPrepareOptionsMenu.
     */
    private boolean searchActive = false;
    /**
     * Set in onActionItemClicked when the first selected item is a key. It outlives the action
     * mode so that onRequestPermissionsResult can still export it after a permission is granted.
     */
    private SshKeyDBModel selectedKeyModel;

    /**
     * Reads the header titles here, so headers created before this runs would carry null titles.
     * The adapter is given adapterItems by reference. onCreateView runs this before attaching the
     * grid controller, which needs recyclerView.
     */
    private void setupRecyclerView(View view) {
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);

        this.identityHeaderTitle = getString(R.string.identity_header_title);
        this.keysHeaderTitle = getString(R.string.shh_keys_header_title);

        this.recyclerView.addItemDecoration(new GridSpacingDecoration(horizontalSpace, verticalSpace));
        this.adapter = new KeysIdentitiesAdapter(this.adapterItems, this);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * The header is added only before the first identity. An empty list adds nothing, and [a, b]
     * adds header, a, b.
     */
    protected void addIdentityItems(List<Identity> identityList) {
        KeysIdentitiesAdapter.Item identitiesHeader = createIdentitiesHeader();
        for (Identity identity : identityList) {
            if (identitiesHeader != null) {
                this.adapterItems.add(identitiesHeader);
                identitiesHeader = null;
            }
            this.adapterItems.add(new KeysIdentitiesAdapter.Item(identity));
        }
    }

    /**
     * Sorts the passed lists in place. filterItems passes fresh copies, so identities and keys
     * keep their load order. A sort type other than ByDate or ByName leaves the filtered order as
     * it is.
     */
    public void sortAndDisplay(List<Identity> identityList, List<SshKeyInfo> keysList) {
        this.adapterItems.clear();
        switch (getSortType()) {
            case ByDate:
                Collections.sort(identityList, FabMenuButtons::compareIdentitiesByDate);
                Collections.sort(keysList, FabMenuButtons::compareKeysByDate);
                break;
            case ByName:
                Collections.sort(identityList, FabMenuButtons::compareIdentitiesByName);
                Collections.sort(keysList, FabMenuButtons::compareKeysByName);
                break;
        }
        addItems(identityList, keysList);
    }

    protected KeysIdentitiesAdapter.Item createKeysHeader() {
        return new KeysIdentitiesAdapter.Item(this.keysHeaderTitle);
    }

    /**
     * Expects a lowercased query. Each whitespace-separated word is tested on its own, and an
     * identity is kept if any word appears in its title or username. For "web admin", a title
     * "Web" matches on "web" and a username "admin" matches on "admin". The contains check adds
     * each identity only once.
     */
    protected List<Identity> filterIdentities(String query) {
        List<Identity> identityItems = new ArrayList<>(this.identities.size());
        if (query.isEmpty()) {
            identityItems.addAll(this.identities);
        } else {
            for (String queryPart : query.split("\\s+")) {
                for (Identity identity : this.identities) {
                    String label = identity.getTitle();
                    String username = identity.getUsername();
                    boolean nameChecks = label != null && label.toLowerCase(Locale.getDefault()).contains(queryPart);
                    boolean usernameChecks = username != null && username.toLowerCase(Locale.getDefault()).contains(queryPart);
                    if ((nameChecks || usernameChecks) && !identityItems.contains(identity)) {
                        identityItems.add(identity);
                    }
                }
            }
        }
        return identityItems;
    }

    protected void addKeyItems(List<SshKeyInfo> keysList) {
        KeysIdentitiesAdapter.Item keysHeader = createKeysHeader();
        for (SshKeyInfo key : keysList) {
            if (keysHeader != null) {
                this.adapterItems.add(keysHeader);
                keysHeader = null;
            }
            this.adapterItems.add(new KeysIdentitiesAdapter.Item(key));
        }
    }

    /**
     * Identities always come before keys, and each section gets a header only if it has items.
     */
    protected void addItems(List<Identity> identityList, List<SshKeyInfo> keysList) {
        addIdentityItems(identityList);
        addKeyItems(keysList);
    }

    /**
     * Plain selection goes through the same path as a long press.
     */
    @Override
    public boolean onItemSelected(int position, OnCheckListener listener) {
        return onItemLongClick(position, listener);
    }

    /**
     * Returns false in choice mode, so no selection starts. The first long press selects the item
     * and starts the action mode. Once the action mode is active, a long press acts like a click
     * and toggles the item.
     */
    @Override
    public boolean onItemLongClick(int position, OnCheckListener listener) {
        if (this.choiceListener != null) {
            return false;
        }
        // The checked state is reported with the adapter's delay. deleteSelected later sets that
        // delay back to 0.
        this.adapter.setDelay(300L);
        if (!this.selectionMode.isActive()) {
            this.adapter.toggleSelection(position);
            listener.onCheck(this.adapter.isSelected(position), this.adapter.getDelay());
            this.selectionMode.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, listener);
        }
        return true;
    }

    protected KeysIdentitiesAdapter.Item createIdentitiesHeader() {
        return new KeysIdentitiesAdapter.Item(this.identityHeaderTitle);
    }

    // Newest first
    private static int compareIdentitiesByDate(Identity identity1, Identity identity2) {
        // Compares by id in reverse: ids 3, 7, 5 sort as 7, 5, 3. If either item is null, they
        // compare as equal.
        if (identity1 != null && identity2 != null) {
            return Long.valueOf(identity2.getId()).compareTo(identity1.getId());
        }
        return 0;
    }

    // Newest first
    private static int compareKeysByDate(SshKeyInfo key1, SshKeyInfo key2) {
        // Same reverse id order as for identities, with int ids.
        if (key1 != null && key2 != null) {
            return Integer.valueOf(key2.getId()).compareTo(key1.getId());
        }
        return 0;
    }

    protected void addNewIdentityButton() {
        // Inflates with actionMenu as parent but does not attach the button. addMenuButton adds it
        // to the menu.
        FloatingActionButton button = (FloatingActionButton) LayoutInflater.from(getActivity()).inflate(R.layout.identities_new_identity_menu_button, this.actionMenu, false);
        addMenuButton(button, () -> showNewIdentity());
    }

    /**
     * A click runs the action and then closes the menu. Without a menu the listener is still set,
     * but the button is never added.
     */
    private void addMenuButton(FloatingActionButton menuItemButton, FabMenuAction action) {
        menuItemButton.setOnClickListener(view -> onFabButtonClick(action, view));
        if (this.actionMenu != null) {
            this.actionMenu.addMenuButton(menuItemButton);
        }
    }

    protected void addPasteKeyButton() {
        FloatingActionButton button = (FloatingActionButton) LayoutInflater.from(getActivity()).inflate(R.layout.identities_paste_key_menu_button, this.actionMenu, false);
        addMenuButton(button, () -> openNewKeyEditor());
    }

    protected void addGenerateKeyButton() {
        FloatingActionButton button = (FloatingActionButton) LayoutInflater.from(getActivity()).inflate(R.layout.identities_generate_key_menu_button, this.actionMenu, false);
        addMenuButton(button, () -> openKeyGenerator());
    }

    protected void addImportKeyButton() {
        FloatingActionButton button = (FloatingActionButton) LayoutInflater.from(getActivity()).inflate(R.layout.identities_import_key_menu_button, this.actionMenu, false);
        addMenuButton(button, () -> openImportDialog());
    }

    /**
     * Closes without animation, and only if the menu is open.
     */
    protected void closeFloatingMenu() {
        if (this.actionMenu != null && this.actionMenu.isOpened()) {
            this.actionMenu.close(false);
        }
    }

    /**
     * The menu and the main button belong to the activity and can be shared with other screens.
     * Old menu buttons are removed first, so each view creation has exactly these four and no
     * duplicates. The single main button is hidden so that only the menu shows.
     */
    protected void setupFloatingMenu() {
        this.actionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (this.actionMenu != null) {
            this.actionMenu.removeAllMenuButtons();
            this.actionMenu.hideMenuButton(false);
            this.actionMenu.setOnMenuToggleListener(isOpened -> onFloatingMenuToggle(isOpened));
        }
        FloatingActionButton mainFloatingButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (mainFloatingButton != null) {
            mainFloatingButton.setImageResource(R.drawable.fab_add);
            mainFloatingButton.hide(false);
            mainFloatingButton.setEnabled(true);
        }

        addNewIdentityButton();
        addPasteKeyButton();
        addGenerateKeyButton();
        addImportKeyButton();

        closeFloatingMenu();
    }

    protected void hideFloatingMenu() {
        if (this.actionMenu != null) {
            this.actionMenu.hideMenu(true);
        }
    }

    protected void showFloatingMenu() {
        if (this.actionMenu != null) {
            this.actionMenu.showMenu(true);
        }
    }

    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_keychain;
    }

    /**
     * When the chooser reports back through its listener, requestKeyImport runs.
     */
    private void openImportDialog() {
        KeyChooserLauncher keyChooser = new KeyChooserLauncher(getActivity(), this);
        keyChooser.setListener(() -> requestKeyImport());
        keyChooser.startKeyChooser();
    }

    /**
     * With storage permission, the fragment is attached to the launcher directly. Without it,
     * permission is requested with code 12.
     */
    private void requestKeyImport() {
        if (PermissionUtils.hasStoragePermission(getActivity())) {
            KeyChooserLauncher.attachFragment(this);
        } else {
            PermissionUtils.requestStoragePermission(this, 12);
        }
    }

    private void openKeyGenerator() {
        startActivity(new Intent(getActivity(), SshKeyGenActivity.class));
    }

    /**
     * Opens the key editor with action "new", so a key can be pasted in.
     */
    private void openNewKeyEditor() {
        Intent intent = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
        intent.setAction("new");
        startActivityForResult(intent, 1105);
    }

    public int getMenuRes() {
        return R.menu.identities_menu;
    }

    /**
     * Requires at least one selected position, because position 0 is read unconditionally. If that
     * item is a key, its database model is loaded before the switch so the export cases, and any
     * later permission callback, can use it. Edit, delete and export end the action mode. The two
     * select-all cases keep it open.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<Integer> positions = this.adapter.getSelectedPositions();
        SshKeyInfo key = null;
        if (this.adapterItems.get(positions.get(0).intValue()).getType() == 1) {
            key = this.adapterItems.get(positions.get(0).intValue()).key;
            this.selectedKeyModel = AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(key.getId());
        }
        switch (item.getItemId()) {
            case R.id.edit:
                editSelected();
                mode.finish();
                return true;
            case R.id.delete:
                deleteSelected();
                mode.finish();
                return true;
            case R.id.clear_selections:
                this.selectionMode.getActionMode().finish();
                return true;
            case R.id.select_identities:
                selectAllOfType(0);
                return true;
            case R.id.select_ssh_keys:
                selectAllOfType(1);
                return true;
            case R.id.export_to_host:
                // onPrepareActionMode shows the export items only when exactly one key is
                // selected, so key is set whenever they can be tapped.
                if (key != null) {
                    KeyExporter.exportToHost(getActivity(), this.selectedKeyModel, key.getId());
                }
                mode.finish();
                return true;
            case R.id.export_to_file:
                // If permission is missing, code 10 is requested. onRequestPermissionsResult then
                // exports selectedKeyModel, which is still set after the action mode ends.
                if (PermissionUtils.hasStoragePermission(getActivity())) {
                    KeyExporter.exportToFile(getActivity(), this.selectedKeyModel);
                } else {
                    PermissionUtils.requestStoragePermission(this, 10);
                }
                mode.finish();
                return true;
            case R.id.export_via_email:
                KeyExporter.exportViaEmail(getActivity(), this.selectedKeyModel);
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Only adds to the selection and never deselects. It does nothing outside the action mode.
     * Invalidating the action mode reruns onPrepareActionMode, so the title count and menu
     * visibility match the new selection.
     */
    private void selectAllOfType(int itemType) {
        if (this.selectionMode.isActive()) {
            for (int i = 0; i < this.adapterItems.size(); i++) {
                if (this.adapterItems.get(i).getType() == itemType && !this.adapter.isSelected(i)) {
                    this.adapter.toggleSelection(i);
                }
            }
            this.adapter.notifyDataSetChanged();
            this.selectionMode.getActionMode().getMenu().close();
            this.selectionMode.getActionMode().invalidate();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. The returned intent is sent on to the key editor with action
        // "import", so data must be non-null in this case.
        if (resultCode == -1 && requestCode == 12) {
            data.setClass(getActivity(), SshKeyManagerChangeActivity.class);
            data.setAction("import");
            startActivity(data);
        }
    }

    @Override // android.support.v4.app.Fragment
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Changing the sort through the helper calls refreshData, which re-sorts using the newly
        // saved preference.
        this.sortHelper = new SortMenuHelper(getActivity(), getSortPreferenceKey(), this::refreshData);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // When the helper accepts the menu, the floating menu is hidden. onDestroyActionMode shows
        // it again.
        boolean processed = this.selectionMode.onCreateMenu(getActivity(), mode, menu, getMenuRes());
        if (processed) {
            hideFloatingMenu();
        }
        return processed;
    }

    private void setRefreshing(Boolean isRefreshing) {
        // A null value from the sync LiveData is treated as not refreshing.
        this.swipeRefreshLayout.setRefreshing(isRefreshing != null && isRefreshing.booleanValue());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            // onItemClick collapses this item on every tap, so the options menu must have been
            // created before any item is clicked.
            this.searchItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (this.searchItem != null) {
                SearchMenuBinder menuHelper = new SearchMenuBinder(getActivity(), this.searchItem);
                menuHelper.bind();
                menuHelper.setOnActionExpandListener(createActionExpandListener());
                menuHelper.setOnQueryTextListener(createQueryListener());
            }
            this.sortHelper.addMenuItems(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private MenuItem.OnActionExpandListener createActionExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ThemeHelper.applyTheme(FabMenuButtons.this.getActivity(), ThemeHelper.Theme.Search);
                ToolbarColorHelper.setToolbarColor(FabMenuButtons.this.toolbar, ContextCompat.getColor(FabMenuButtons.this.getActivity(), R.color.secondary_text));
                FabMenuButtons.this.hideFloatingMenu();
                FabMenuButtons.this.searchActive = true;
                BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ThemeHelper.applyTheme(FabMenuButtons.this.getActivity());
                ToolbarColorHelper.setToolbarColor(FabMenuButtons.this.toolbar, ContextCompat.getColor(FabMenuButtons.this.getActivity(), R.color.white));
                FabMenuButtons.this.emptyViewHelper.updateState(FabMenuButtons.this.adapterItems.size() == 0, null);
                FabMenuButtons.this.showFloatingMenu();
                FabMenuButtons.this.query = "";
                FabMenuButtons.this.searchActive = false;
                BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
                return true;
            }
        };
    }

    /**
     * The title shows the count, for example "2 selected". With one selection that is within
     * bounds, edit is shown, and the export items show only if that item is a key. With zero
     * selections or more than one, edit and all exports are hidden. Clear selections is shown only
     * when something is selected. Both select-all items are always shown.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> positions = this.adapter.getSelectedPositions();
        mode.setTitle(Integer.toString(positions.size()) + " selected");
        boolean isPositionInBounds = false;
        menu.setGroupVisible(R.id.menu_group_individual, true);
        menu.findItem(R.id.export_to_host).setVisible(true);
        menu.findItem(R.id.export_to_file).setVisible(true);
        menu.findItem(R.id.export_via_email).setVisible(true);
        if (positions.size() == 1) {
            if (positions.get(0).intValue() >= 0 && positions.get(0).intValue() < this.adapter.getItemCount()) {
                isPositionInBounds = true;
            }
            if (isPositionInBounds) {
                boolean isSshKey = this.adapterItems.get(positions.get(0).intValue()).getType() == 1;
                menu.findItem(R.id.edit).setVisible(true);
                menu.findItem(R.id.export_to_host).setVisible(isSshKey);
                menu.findItem(R.id.export_to_file).setVisible(isSshKey);
                menu.findItem(R.id.export_via_email).setVisible(isSshKey);
            }
        } else {
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.export_to_host).setVisible(false);
            menu.findItem(R.id.export_to_file).setVisible(false);
            menu.findItem(R.id.export_via_email).setVisible(false);
        }
        if (positions.size() > 0) {
            menu.findItem(R.id.clear_selections).setVisible(true);
        } else {
            menu.findItem(R.id.clear_selections).setVisible(false);
        }
        menu.findItem(R.id.select_identities).setVisible(true);
        menu.findItem(R.id.select_ssh_keys).setVisible(true);
        return true;
    }

    @Override // android.support.v4.app.Fragment
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean visible = this.adapterItems.size() > 0;
        if (menu.findItem(R.id.search) != null) {
            menu.findItem(R.id.search).setVisible(visible);
        }
        if (menu.findItem(R.id.sort_type) != null) {
            menu.findItem(R.id.sort_type).setVisible(visible);
        }
    }

    @Override // android.support.v4.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.sort_type) {
            this.sortHelper.showSortDialog(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // android.support.v4.app.Fragment
    public void onDestroyView() {
        // Undoes the attach made in onCreateView.
        this.attachHelper.reset();
        super.onDestroyView();
    }

    @Override // com.server.auditor.ssh.client.f.ItemTyped
    public int getItemType() {
        // Returns a string resource id, which serves as this fragment's type tag.
        return R.string.ssh_identities;
    }

    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        // The tapped item is read before the click closes the search field, which puts the full
        // list back.
        KeysIdentitiesAdapter.Item item = this.adapterItems.get(position);
        this.searchItem.collapseActionView();
        if (this.choiceListener != null) {
            if (item.getType() == 0) {
                this.choiceListener.onChoice(item.identity);
            }
            if (item.getType() == 1) {
                this.choiceListener.onChoice(item.key);
                return;
            }
            return;
        }
        // Toggling off the last selected item ends the action mode. Otherwise the action mode is
        // invalidated so its title and menu are recomputed.
        if (this.selectionMode.isActive()) {
            this.adapter.setDelay(300L);
            this.adapter.toggleSelection(position);
            listener.onCheck(this.adapter.isSelected(position), this.adapter.getDelay());
            if (this.adapter.getSelectedCount() == 0) {
                this.selectionMode.getActionMode().finish();
            } else {
                this.selectionMode.getActionMode().invalidate();
            }
        } else {
            KeysIdentitiesAdapter.Item item2 = item;
            // Identities and keys are both edited only when a selection listener is set. Taps on
            // headers do nothing.
            if (this.selectionListener != null) {
                if (item2.getType() == 0) {
                    this.selectionListener.onEditIdentity(item2.identity.getId());
                } else if (item2.getType() == 1) {
                    editSshKey(item2.key.getId());
                }
            }
        }
    }

    private static int compareIdentitiesByName(Identity identity1, Identity identity2) {
        if (identity1 != null && identity2 != null) {
            // A null title sorts before any other title. Null items compare as equal.
            String title1 = identity1.getTitle();
            String title2 = identity2.getTitle();
            if (title1 == null || title2 == null) {
                return title1 == null ? (title2 == null ? 0 : -1) : 1;
            }
            return title1.compareToIgnoreCase(title2);
        }
        return 0;
    }

    /**
     * Uses the same null rule as for identity titles. The comparison ignores case, so "alpha"
     * sorts before "Beta".
     */
    private static int compareKeysByName(SshKeyInfo key1, SshKeyInfo key2) {
        if (key1 != null && key2 != null) {
            String label1 = key1.getLabel();
            String label2 = key2.getLabel();
            if (label1 == null || label2 == null) {
                return label1 == null ? (label2 == null ? 0 : -1) : 1;
            }
            return label1.compareToIgnoreCase(label2);
        }
        return 0;
    }

    public void setChoiceListener(SingleChoiceFragment.ChoiceListener<Object> choiceListener2) {
        this.choiceListener = choiceListener2;
    }

    public void setSelectionListener(SelectionListener selectionListener2) {
        this.selectionListener = selectionListener2;
    }

    public void setKeySelector(SshKeyDeleteDialog keySelector2) {
        this.keySelector = keySelector2;
    }

    /**
     * Acts only when exactly one item is selected. The identity id is narrowed to int, and
     * selectionListener must be set.
     */
    public void editSelected() {
        List<Integer> positions = this.adapter.getSelectedPositions();
        if (positions != null) {
            if (positions.size() != 1) {
                return;
            }
            KeysIdentitiesAdapter.Item item = this.adapterItems.get(positions.get(0).intValue());
            if (item.getType() == 0) {
                this.selectionListener.onEditIdentity((int) item.identity.getId());
            } else if (item.getType() == 1) {
                editSshKey(item.key.getId());
            }
        }
    }

    /**
     * Loads the key's database model by local id and passes both the model and the id to the
     * editor under action "edit".
     */
    private void editSshKey(int key) {
        SshKeyDBModel sshKeyDBModel = AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(key);
        Intent intent = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
        intent.setAction("edit");
        intent.putExtra("ssh_key_extra", sshKeyDBModel);
        intent.putExtra("idOfKeyOfDataBase", key);
        startActivity(intent);
    }

    /**
     * Resets the delay that selection clicks set. Identities are recorded by id and keys by
     * adapter position. For example, position 1 holding identity 9 and position 4 holding a key
     * give identities [9, -1] and keys [-1, 4]. Keys are deleted before refreshData rebuilds
     * adapterItems, because their positions are only valid until then. selectionListener must be
     * non-null.
     */
    public void deleteSelected() {
        List<Integer> positions = this.adapter.getSelectedPositions();
        if (positions.isEmpty()) {
            return;
        }
        this.adapter.setDelay(0L);
        // -1 marks an entry that belongs to the other list
        long[] deleteIdentities = new long[positions.size()];
        long[] deleteKeys = new long[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            deleteIdentities[i] = -1;
            deleteKeys[i] = -1;
            int position = positions.get(i).intValue();
            if (this.adapterItems.get(position).getType() == 0) {
                deleteIdentities[i] = this.adapterItems.get(position).identity.getId();
            } else if (this.adapterItems.get(position).getType() == 1) {
                deleteKeys[i] = position;
            }
        }
        deleteKeysAtPositions(deleteKeys);
        this.selectionListener.onDeleteIdentities(deleteIdentities);
        refreshData();
    }

    // Positions refer to adapterItems; -1 entries are skipped
    private void deleteKeysAtPositions(long[] positions) {
        if (this.keySelector == null) {
            return;
        }
        if (positions != null) {
            for (long position : positions) {
                if (position != -1) {
                    this.keySelector.deleteSshKey(this.adapterItems.get((int) position).key, false);
                }
            }
            this.keySelector.getChangeListener().notifyChanges();
        }
    }

    /**
     * Restores the theme and the floating menu. The adapter's own selection is cleared and redrawn
     * only if items are still selected, for example when the action mode is closed without
     * deleting.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.selectionMode.clearSelection();
        ThemeHelper.applyTheme(getActivity());
        showFloatingMenu();
        if (this.adapter.getSelectedCount() > 0) {
            this.adapter.clearSelection();
            this.adapter.notifyDataSetChanged();
        }
    }

    private static void startFullSync() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * The empty view is set up only when the layout id is non-zero and the container exists. The
     * old sync observer is removed before a new one is added. The observer's owner is the
     * fragment, which outlives its view, so each recreated view would otherwise add another
     * observer.
     */
    @Override // android.support.v4.app.Fragment
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);
        View content = inflater.inflate(R.layout.swipable_recycler_fragment, (FrameLayout) rootView.findViewById(R.id.content_frame));
        ViewGroup emptyViewContainer = (ViewGroup) content.findViewById(R.id.empty_view_container);
        if (getEmptyLayoutRes() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutRes(), emptyViewContainer);
            this.emptyViewHelper.setView(emptyView);
            this.emptyViewHelper.setHintRes(getEmptyHintRes());
            this.emptyViewHelper.setHintView((TextView) rootView.findViewById(R.id.search_hint));
        }
        setupRecyclerView(rootView);
        setupFloatingMenu();
        this.swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Limits pull-to-refresh detection to the recycler view.
        this.swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        this.swipeRefreshLayout.setOnRefreshListener(createRefreshListener());
        this.attachHelper.attach(getActivity(), this.recyclerView);
        AppSettings.getInstance().getSyncInProgress().removeObservers(this);
        AppSettings.getInstance().getSyncInProgress().observe(this, isRefreshing -> setRefreshing(isRefreshing));
        return rootView;
    }

    /**
     * A pull only starts a full sync. The spinner follows the sync-in-progress LiveData observed
     * in onCreateView, not this callback.
     */
    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override // android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener
            public void onRefresh() {
                FabMenuButtons.startFullSync();
            }
        };
    }

    protected int getEmptyLayoutRes() {
        return R.layout.keychain_empty_layout;
    }

    /**
     * Login state is checked on each start. Pull-to-refresh is enabled only when the user is
     * logged in.
     */
    @Override // android.support.v4.app.Fragment
    public void onStart() {
        super.onStart();
        if (this.swipeRefreshLayout != null) {
            if (!AppSettings.getInstance().isLoggedIn()) {
                this.swipeRefreshLayout.setEnabled(false);
            } else {
                this.swipeRefreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * Reloads from the database every time the fragment becomes visible. The bus registration here
     * is paired with unregistering in onPause.
     */
    @Override // android.support.v4.app.Fragment
    public void onResume() {
        super.onResume();
        refreshData();
        BusProvider.getInstance().register(this);
    }

    /**
     * Opens the identity editor and posts a toast event. It is received only while the fragment is
     * resumed.
     */
    @Subscribe
    public void onNewItemEvent(HotkeyHandler.HotkeyEvent event) {
        showNewIdentity();
        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(getString(R.string.hotkey_new_identity_toast)));
    }

    @Override // android.support.v4.app.Fragment
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onUpdateIdentityEvent(IdentityUpdateEvent event) {
        refreshData();
    }

    /**
     * Can run before the view exists, so the adapter is checked for null. Invalidating the options
     * menu reruns onPrepareOptionsMenu, so search and sort follow the new item count.
     */
    public void refreshData() {
        loadIdentities();
        loadKeys();
        filterItems(this.query);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        if (getActivity() != null && !this.searchActive) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The editor is added to the back stack, so Back returns to this list. Callers ignore the
     * commit id it returns.
     */
    private int showNewIdentity() {
        return getFragmentManager().beginTransaction().replace(R.id.content_frame, new IdentityEditorFragment()).addToBackStack((String) null).commit();
    }

    private SortType getSortType() {
        // valueOf throws IllegalArgumentException if the stored string is not a SortType name.
        // When nothing is stored, the helper's default is used.
        return SortType.valueOf(AppComponent.getInstance().getPreferences().getString("identity_sort_type", SortMenuHelper.DEFAULT_SORT_TYPE.name()));
    }

    /**
     * Typing and submitting both filter immediately.
     */
    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override // android.support.v7.widget.SearchView.OnQueryTextListener
            public boolean onQueryTextSubmit(String query) {
                FabMenuButtons.this.onQueryChanged(query);
                return true;
            }

            @Override // android.support.v7.widget.SearchView.OnQueryTextListener
            public boolean onQueryTextChange(String newText) {
                FabMenuButtons.this.onQueryChanged(newText);
                return true;
            }
        };
    }

    /**
     * Stores the raw text and refilters. It does not invalidate the options menu.
     */
    private void onQueryChanged(String query) {
        this.query = query;
        filterItems(this.query);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void filterItems(String query) {
        // The query is lowercased once with the default locale. Both filters lowercase candidate
        // text with the same locale, so their case-insensitive matches agree. The empty hint gets
        // the original text.
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        List<SshKeyInfo> keysList = filterKeys(lowerQuery);
        List<Identity> identityList = filterIdentities(lowerQuery);
        sortAndDisplay(identityList, keysList);
        this.emptyViewHelper.updateState(this.adapterItems.size() == 0, query);
    }

    protected void loadIdentities() {
        // Clears before filling, so a reload replaces the list rather than appending to it.
        this.identities.clear();
        this.identities.addAll(AppComponent.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter());
    }

    protected void loadKeys() {
        this.keys.clear();
        this.keys.addAll(AppComponent.getInstance().getSshKeyDBAdapter().getStorageKeysItemListView());
    }

    /**
     * Only the key label is searched, while identities also match on username. Words are combined
     * the same way as in filterIdentities.
     */
    protected List<SshKeyInfo> filterKeys(String query) {
        List<SshKeyInfo> keysList = new ArrayList<>(this.keys.size());
        if (query.isEmpty()) {
            keysList.addAll(this.keys);
            return keysList;
        }
        for (String queryPart : query.split("\\s+")) {
            for (SshKeyInfo key : this.keys) {
                String label = key.getLabel();
                boolean nameChecks = label != null && label.toLowerCase(Locale.getDefault()).contains(queryPart);
                if (nameChecks && !keysList.contains(key)) {
                    keysList.add(key);
                }
            }
        }
        return keysList;
    }

    protected String getSortPreferenceKey() {
        return "identity_sort_type";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is PackageManager.PERMISSION_GRANTED. Only code 10 is handled here, and it exports the
        // model stored when the action was tapped.
        if (grantResults.length > 0 && grantResults[0] == 0 && requestCode == 10) {
            KeyExporter.exportToFile(getActivity(), this.selectedKeyModel);
        }
    }

    /**
     * The Blackout theme applies while the menu is open, and the default theme returns when it
     * closes.
     */
    private void onFloatingMenuToggle(boolean isOpened) {
        if (isOpened) {
            ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Blackout);
        } else {
            ThemeHelper.applyTheme(getActivity());
        }
    }

    /**
     * The clicked view is not used. The action runs first, then the menu closes with animation.
     */
    private void onFabButtonClick(FabMenuAction action, View view) {
        action.onClick();
        if (this.actionMenu != null) {
            this.actionMenu.close(true);
        }
    }

    /**
     * An empty marker event. Posting it on the bus makes a resumed instance reload its data.
     */
    public static class IdentityUpdateEvent {}

    public interface FabMenuAction {
        void onClick();
    }
}
