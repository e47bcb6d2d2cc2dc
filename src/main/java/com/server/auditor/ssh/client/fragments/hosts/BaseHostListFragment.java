/*
 * Lists the groups and hosts of one group, or search matches across all groups, as header and item
 * rows for HostsAdapter. Changes to the group, query, sort order, exclusions or data all lead to
 * refreshViews, which rebuilds the shared items list and then updates the breadcrumb, empty hint,
 * scroll position, add menu and options menu. Multi-select runs through the ActionMode callbacks,
 * and adapter positions index items. Small listener classes forward clicks, dialogs and sync state
 * to this class's static methods. Before onCreateView and after onDestroyView the adapter is null,
 * so refreshViews and the setters only store state.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.containers.QuickConnectListener;
import com.server.auditor.ssh.client.fragments.group.NewGroupFragment;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.fragments.host.NewHostFragment;
import com.server.auditor.ssh.client.fragments.layout.BaseLayoutFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.tags.GroupPathTag;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.SearchMenuBinder;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.ToolbarColorHelper;
import com.server.auditor.ssh.client.utils.sort.SortMenuHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The hosts screen: the groups and hosts of the current group under a breadcrumb path, a search
 * over all of them, sorting, a grid sized to the screen, multi-select with edit, duplicate,
 * connect, disconnect and delete, pull-to-sync and a floating menu to add hosts and groups.
 * Subclasses reuse it as a picker (see FragmentKind) and override the item callbacks.
 */
public class BaseHostListFragment extends BaseLayoutFragment
        implements ItemTyped, ItemActionListener, ActionMode.Callback {

    /**
     * What the list is shown for. Hosts is the hosts screen itself; the others pick hosts for
     * another feature and offer no add menu.
     */
    public enum FragmentKind {
        /**
         * Only Hosts allows multi-select and the add menu. SFTP, PortForwarding and ExportSshKey
         * also drop local and Telnet hosts in filterHosts.
         */
        Hosts, PortForwarding, PortKnocking, SFTP, ExportSshKey
    }

    /**
     * One entry of the floating add menu.
     */
    public interface ActionClickListener {
        void onClick();
    }

    /**
     * A parent screen that wants to know when the list enters or leaves multi-select.
     */
    public interface SelectionHost {
        void setSelectionMode(boolean selectionMode);
    }

    private static final String SORT_PREFERENCE_KEY = "hosts_sort_type";

    /**
     * Created in onCreateView and set to null in onDestroyView; null-checks on it make refreshes
     * and selection resets no-ops while there is no view.
     */
    protected HostsAdapter adapter;
    /**
     * Passed to the adapter when it is built; refreshViews clears and refills it in place instead
     * of assigning a new list, and selected adapter positions are used as indexes into it.
     */
    protected List<HostsAdapter.HostsListItem> items = new ArrayList<>();
    protected RecyclerView recyclerView;
    protected SelectionActionModeHelper actionModeHelper = new SelectionActionModeHelper();
    protected HostGridController layoutHelper = new HostGridController();
    /**
     * Filled on first use by getGroupDBAdapter; read it through that method, since it stays null
     * until then.
     */
    protected GroupDBAdapter groupDBAdapter;
    /**
     * The group whose content is shown; null is the top level.
     */
    protected Long parentGroupId;
    /**
     * Local id of the host last tapped; the next refresh scrolls it into view.
     */
    protected Long pendingSelection;

    /**
     * Stored here so onCreateView can apply it to an adapter created after setFragmentKind was
     * called.
     */
    private FragmentKind fragmentKind = FragmentKind.Hosts;
    private List<Host> excludedHosts;
    private HostActionHandler actionHandler;
    private GroupActionHandler groupActionHandler;
    private GroupPathView groupPathView;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private TextView searchHintView;
    private final EmptyHintHelper emptyHintHelper = new EmptyHintHelper();
    private SortMenuHelper sortHelper;
    private MenuItemImpl searchItem;
    private Toolbar toolbar;
    /**
     * Raw search text; getQueryWords ignores it unless searchActive, and it is reset to empty when
     * the search collapses.
     */
    private String query = "";
    /**
     * True between search expand and collapse; while set, filtering spans all groups, the
     * breadcrumb shows no group and the add menu is hidden.
     */
    private boolean searchActive;

    // ------------------------------------------------------------------ setup by the owner

    public void setActionHandler(HostActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public void setGroupActionHandler(GroupActionHandler groupActionHandler) {
        this.groupActionHandler = groupActionHandler;
    }

    public void setFragmentKind(FragmentKind fragmentKind) {
        this.fragmentKind = fragmentKind;
        // Without a view the adapter does not exist yet; onCreateView applies the stored kind to
        // the new adapter instead.
        if (adapter != null) {
            adapter.setMode(fragmentKind);
        }
    }

    /**
     * Leaves these hosts out of the stored ones shown (a picker's edited and already chosen hosts);
     * null shows them all.
     */
    public void setHosts(List<Host> hosts) {
        this.excludedHosts = hosts;
        // Takes effect at once only if the view exists; otherwise the next refresh, at the latest
        // the one in onResume, uses it.
        refreshViews();
    }

    /**
     * Shows the given group (null: the top level). Safe to call before the view exists.
     */
    public void setCurrentGroup(Long groupId) {
        parentGroupId = groupId;
        refreshViews();
    }

    /**
     * Opens a group the user chose: leaves search and shows the group from its top.
     */
    public void openGroup(Long groupId) {
        // Collapsing runs onMenuItemActionCollapse, which clears the query, so the refresh below
        // lists the group rather than search results.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        setCurrentGroup(groupId);
        if (recyclerView != null) {
            // Without this the new group would keep the scroll offset of the previous one.
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Reloads after hosts or groups changed elsewhere. When the shown group no longer exists, the
     * list moves to groupId if that is an existing group, else to the top level.
     */
    public void notifyGroupChanged(Long groupId) {
        // Example: while group 7 is shown it is deleted and notifyGroupChanged(3) arrives; if
        // group 3 exists the list moves to 3, otherwise (or with null) to the top level.
        if (parentGroupId != null && getGroupDBAdapter().getItemByLocalId(parentGroupId) == null) {
            parentGroupId = groupId != null && getGroupDBAdapter().getItemByLocalId(groupId) != null
                    ? groupId : null;
        }
        refreshViews();
    }

    /**
     * Back handling: closes the add menu or the search, or goes up one group, first. Returns true
     * only when the list has nothing left to undo, so the activity may handle back.
     */
    public boolean canNavigateBack() {
        // Each check consumes one press. With search open inside group 5, the first press closes
        // search and the second moves to group 5's parent; true comes only at the top level with
        // search and menu closed.
        if (searchActive && searchItem != null) {
            searchItem.collapseActionView();
            return false;
        }
        if (floatingActionMenu != null && floatingActionMenu.isOpened()) {
            floatingActionMenu.close(true);
            return false;
        }
        if (parentGroupId != null) {
            // When the breadcrumb view exists, its navigateBack decides whether this list moves
            // up; the press is consumed either way.
            if (groupPathView == null || groupPathView.navigateBack()) {
                // getParentOf gives null for a top-level or missing group, so the list falls back
                // to the top level.
                openGroup(getParentOf(parentGroupId));
            }
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ hooks for subclasses

    /**
     * The hosts the list chooses from: the stored hosts less those given to setHosts.
     */
    protected List<Host> getHosts() {
        // Copied into a new list so removeAll below cannot alter the list the database adapter
        // returned.
        List<Host> hosts = new ArrayList<>(AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter());
        if (excludedHosts != null) {
            // removeAll matches hosts with Host.equals, so which hosts count as excluded depends
            // on that method.
            hosts.removeAll(excludedHosts);
        }
        return hosts;
    }

    public Long getCurrentGroupId() {
        return parentGroupId;
    }

    public int getTitleRes() {
        return R.string.hosts_title;
    }

    /**
     * Menu of the multi-select bar.
     */
    public int getMenuResource() {
        return R.menu.connections_contextual_menu;
    }

    protected int getLayoutId() {
        return R.layout.grid_view_layout;
    }

    /**
     * Runs at the end of every refresh.
     */
    protected void updateViews() {
        // Without the add menu (pickers, subclasses, or a layout with no floating menu) there is
        // nothing to show or hide.
        if (floatingActionMenu == null || !isAddMenuEnabled()) {
            return;
        }
        // The add menu is hidden while searching or selecting and shown again once both end.
        if (searchActive || actionModeHelper.isActive()) {
            floatingActionMenu.hideMenu(true);
        } else {
            floatingActionMenu.showMenu(true);
        }
    }

    /**
     * The hosts to show, in a new list callers may change: with a search query every host that
     * matches it, else the hosts of the shown group. Pickers for SFTP, port forwarding and key
     * export leave out hosts that cannot be reached over SSH.
     */
    protected List<Host> filterHosts() {
        List<Host> result = new ArrayList<>();
        // Empty unless a search with non-blank text is active, which switches between the search
        // and the group branches below.
        String[] words = getQueryWords();
        for (Host host : getHosts()) {
            if (host == null) {
                continue;
            }
            // For these pickers local and Telnet hosts are skipped before any search or group
            // test.
            if ((fragmentKind == FragmentKind.SFTP || fragmentKind == FragmentKind.PortForwarding
                    || fragmentKind == FragmentKind.ExportSshKey)
                    && (host.getType() == ConnectionType.local || host.getType() == ConnectionType.telnet)) {
                continue;
            }
            if (words.length > 0) {
                // Search ignores groups: a host in any group matches when each word occurs in its
                // header text or its getHost() value.
                if (matches(words, host.getHeaderText(), host.getHost())) {
                    result.add(host);
                }
            } else if (equalIds(getGroupId(host), parentGroupId)) {
                result.add(host);
            }
        }
        GroupSorter.sortHosts(result);
        return result;
    }

    /**
     * The groups to show, in a new list: with a search query every group whose title matches,
     * else the groups directly inside parentId.
     */
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> groups, Long parentId) {
        List<GroupDBModel> result = new ArrayList<>();
        String[] words = getQueryWords();
        for (GroupDBModel group : groups) {
            if (words.length > 0) {
                // Groups match on their title only; as with hosts, the group tree is ignored while
                // searching.
                if (matches(words, group.getTitle())) {
                    result.add(group);
                }
            } else if (equalIds(group.getParentGroupId(), parentId)) {
                result.add(group);
            }
        }
        GroupSorter.sortGroups(result);
        return result;
    }

    /**
     * The view that controls pull-to-sync; pickers switch it off.
     */
    protected View getViewController() {
        return swipeRefreshLayout;
    }

    /**
     * The parent fragment or activity that follows multi-select, if it wants to.
     */
    protected SelectionHost getSelectionHost() {
        // The parent fragment wins over the activity when both implement SelectionHost.
        Fragment parent = getParentFragment();
        if (parent instanceof SelectionHost) {
            return (SelectionHost) parent;
        }
        if (getActivity() instanceof SelectionHost) {
            return (SelectionHost) getActivity();
        }
        return null;
    }

    /**
     * Called when multi-select ends: drops the selection.
     */
    public void onSelectionReset() {
        // Clears and redraws only when rows were selected, so ending multi-select with nothing
        // selected causes no full redraw.
        if (adapter != null && adapter.getSelectedItemCount() > 0) {
            adapter.clearSelections();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the rows from the current group and query.
     */
    public void refreshViews() {
        // Setters may call this before onCreateView, after onDestroyView or while detached; there
        // is then nothing to rebuild.
        if (adapter == null || getActivity() == null) {
            return;
        }
        items.clear();
        // Groups come from the non-deleted list of the database adapter and are then narrowed to
        // the shown group's children or to search matches.
        List<GroupDBModel> groups = filterGroups(getGroupDBAdapter().getItemListWhichNotDeleted(), parentGroupId);
        List<Host> shownHosts = filterHosts();
        // Each section gets a header row only when it has items. Example: two groups and no hosts
        // give three rows, a groups header followed by the two groups.
        if (!groups.isEmpty()) {
            items.add(new HostsAdapter.HostsListItem(getString(R.string.groups_title)));
            for (GroupDBModel group : groups) {
                items.add(new HostsAdapter.HostsListItem(group));
            }
        }
        if (!shownHosts.isEmpty()) {
            items.add(new HostsAdapter.HostsListItem(getString(R.string.hosts_title)));
            for (Host host : shownHosts) {
                items.add(new HostsAdapter.HostsListItem(host));
            }
        }
        // The same words that filtered the rows are given to the adapter for highlighting; empty
        // when not searching.
        adapter.setHighlightWords(getQueryWords());
        adapter.notifyDataSetChanged();
        // The hint gets the query only while searching, and null otherwise, so it can tell an
        // empty search from an empty group.
        emptyHintHelper.updateState(items.isEmpty(), searchActive ? query : null);
        if (groupPathView != null) {
            // Search results span groups, so the breadcrumb shows no group while searching.
            groupPathView.setCurrentGroup(searchActive ? null : parentGroupId);
        }
        // Done after the rows are rebuilt, because a host's position is only known in the new
        // list.
        scrollToPendingSelection();
        updateViews();
        // The menu is rebuilt so onPrepareOptionsMenu can show or hide search and sort for the new
        // row count; during search it keeps both visible anyway.
        if (!searchActive) {
            getActivity().invalidateOptionsMenu();
        }
    }

    // ------------------------------------------------------------------ ItemTyped

    @Override
    public int getItemType() {
        return getTitleRes();
    }

    // ------------------------------------------------------------------ row callbacks

    /**
     * In multi-select a tap toggles the row. Otherwise a group opens and a host is connected:
     * a session still connecting is cancelled, else the host's last session (or a new one) opens.
     */
    @Override
    public void onItemClick(int position, OnCheckListener checkListener) {
        // Rejects positions outside the current rows, such as a tap that arrives after the list
        // shrank.
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (actionModeHelper.isActive()) {
            toggleItem(position, checkListener);
            return;
        }
        HostsAdapter.HostsListItem item = items.get(position);
        // View type 1 is a group row and 0 a host row; header rows match neither and are ignored.
        if (item.getViewType() == 1) {
            // A group row without a group opens the top level.
            openGroup(item.group != null ? item.group.getIdInDatabase() : null);
        } else if (item.getViewType() == 0 && item.host != null) {
            // Kept so the refresh after the user returns scrolls back to this host.
            pendingSelection = item.host.getId();
            if (actionHandler != null) {
                // With a handler the handler decides between connecting and cancelling; without
                // one a terminal session is started directly.
                actionHandler.toggleConnection(item.host, item.host.getId());
            } else {
                TerminalConnectionManager.startTerminalSession(getActivity(), item.host);
            }
        }
    }

    /**
     * Starts multi-select with this row, or toggles it when multi-select is on. Headers and
     * picker lists do not select.
     */
    @Override
    public boolean onItemLongClick(int position, OnCheckListener checkListener) {
        // Header rows have a negative view type and are never selectable; pickers (any kind but
        // Hosts) have no multi-select at all.
        if (position < 0 || position >= items.size() || items.get(position).getViewType() < 0
                || fragmentKind != FragmentKind.Hosts) {
            return false;
        }
        if (!actionModeHelper.isActive()) {
            // The helper is started before the toggle so toggleItem finds an action mode to
            // update.
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        }
        toggleItem(position, checkListener);
        return true;
    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener checkListener) {
        // Selection from elsewhere, for example a keyboard, behaves exactly like a long press.
        return onItemLongClick(position, checkListener);
    }

    private void toggleItem(int position, OnCheckListener checkListener) {
        adapter.toggleSelection(position);
        if (checkListener != null) {
            // The row's own listener is told the new checked state and the adapter's animation
            // duration.
            checkListener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());
        }
        ActionMode mode = actionModeHelper.getActionMode();
        if (mode == null) {
            return;
        }
        // Deselecting the last row ends multi-select, which runs onDestroyActionMode; otherwise
        // invalidate reruns onPrepareActionMode so the bar follows the selection.
        if (adapter.getSelectedItemCount() == 0) {
            mode.finish();
        } else {
            mode.invalidate();
        }
    }

    // ------------------------------------------------------------------ multi-select bar

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean created = actionModeHelper.onCreateMenu(getActivity(), mode, menu, getMenuResource());
        if (created) {
            SelectionHost selectionHost = getSelectionHost();
            if (selectionHost != null) {
                // The parent is told only when the bar was really created, so it never sees a
                // selection mode that did not start.
                selectionHost.setSelectionMode(true);
            }
            // Updates the add menu for the multi-select state that has just begun.
            updateViews();
        }
        return created;
    }

    /**
     * Items for one row (edit, duplicate) show only while exactly one row is selected; host
     * actions only while hosts are selected.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selected = adapter.getSelectedItems();
        // The title is the selected count followed by the selected string.
        mode.setTitle(selected.size() + getString(R.string.selected));
        List<Host> selectedHosts = getSelectedHosts();
        boolean single = selected.size() == 1;
        // Example: one group selected gives single true but singleHost false, so edit shows and
        // duplicate stays hidden.
        boolean singleHost = single && selectedHosts.size() == 1;
        setItemVisible(menu, R.id.edit, single);
        setItemVisible(menu, R.id.duplicate, singleHost);
        setItemVisible(menu, R.id.connect, !selectedHosts.isEmpty());
        // Disconnect shows only when at least one selected host has an active terminal connection.
        setItemVisible(menu, R.id.close_connection, hasSessions(selectedHosts));
        // This menu item is never offered on this screen.
        setItemVisible(menu, R.id.add_to_host, false);
        setItemVisible(menu, R.id.delete, !selected.isEmpty());
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        List<Integer> selected = adapter.getSelectedItems();
        // Guards against a click while nothing is selected, as items.get below needs a first
        // position.
        if (selected.isEmpty()) {
            return false;
        }
        // Edit and duplicate act on the first selected row only; onPrepareActionMode shows them
        // just for a single selection.
        HostsAdapter.HostsListItem first = items.get(selected.get(0));
        int id = menuItem.getItemId();
        if (id == R.id.edit) {
            if (first.getViewType() == 0 && actionHandler != null) {
                // Edit of a host goes to the host handler by id, edit of a group to the group
                // handler by database id; with no matching handler nothing opens but the bar still
                // closes.
                actionHandler.onItemSelected(first.host.getId());
            } else if (first.getViewType() == 1 && groupActionHandler != null && first.group != null) {
                groupActionHandler.onItemSelected(first.group.getIdInDatabase());
            }
            mode.finish();
            return true;
        } else if (id == R.id.duplicate) {
            if (first.getViewType() == 0 && actionHandler != null) {
                // Duplicate hands the selected host to the handler's openConnection.
                actionHandler.openConnection(first.host);
            }
            mode.finish();
            return true;
        } else if (id == R.id.connect) {
            // Starts one terminal session per selected host; selected group rows are ignored.
            for (Host host : getSelectedHosts()) {
                TerminalConnectionManager.startTerminalSession(getActivity(), host);
            }
            mode.finish();
            return true;
        } else if (id == R.id.close_connection) {
            for (Host host : getSelectedHosts()) {
                SessionManager.getInstance().disconnectTerminalSession(host);
            }
            mode.finish();
            return true;
        } else if (id == R.id.delete) {
            // The bar is not finished here; deleteSelected finishes it once deletion actually
            // proceeds.
            confirmDelete(mode);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs when the bar closes by any route: item action, deselecting the last row or the back
        // button.
        actionModeHelper.clearSelection();
        ThemeHelper.applyTheme(getActivity());
        SelectionHost selectionHost = getSelectionHost();
        if (selectionHost != null) {
            selectionHost.setSelectionMode(false);
        }
        // Clears the adapter's selection after the helper's, then updates the add menu for the
        // ended multi-select.
        onSelectionReset();
        updateViews();
    }

    /**
     * Hosts are deleted after a confirmation; selected groups go through the group handler, which
     * asks on its own.
     */
    private void confirmDelete(ActionMode mode) {
        // With only groups selected no dialog is shown, and deletion proceeds straight away.
        if (getSelectedHosts().isEmpty()) {
            deleteSelected(mode);
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_hosts_dialog_message)
                .setPositiveButton(R.string.ok, new HostListDialogClickListener(this, mode))
                .setNegativeButton(R.string.cancel, new HostListDialogClickListener(this, mode))
                .show();
    }

    private void deleteSelected(ActionMode mode) {
        List<Long> hostIds = new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();
        // The ids are collected before mode.finish, because finishing runs onSelectionReset, which
        // clears the adapter's selection.
        for (int position : adapter.getSelectedItems()) {
            HostsAdapter.HostsListItem item = items.get(position);
            if (item.getViewType() == 0) {
                hostIds.add(item.host.getId());
            } else if (item.getViewType() == 1 && item.group != null) {
                groupIds.add(item.group.getIdInDatabase());
            }
        }
        // Finished before deleting so the bar no longer shows a selection of rows that are about
        // to disappear.
        mode.finish();
        if (!hostIds.isEmpty() && actionHandler != null) {
            actionHandler.deleteItems(toArray(hostIds));
        }
        if (!groupIds.isEmpty() && groupActionHandler != null) {
            groupActionHandler.deleteItems(toArray(groupIds));
        }
        // Rebuilds the list so deleted hosts and groups vanish; the handlers may also cause later
        // refreshes.
        refreshViews();
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        sortHelper = new SortMenuHelper(getActivity(), SORT_PREFERENCE_KEY, new HostListSortTypeListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The activity's toolbar, recolored while search is open.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        View rootView = inflater.inflate(getLayoutId(), container, false);
        // The layout's content frame gets a vertical column: the breadcrumb container on top, then
        // the swipe-refresh recycler.
        ViewGroup contentFrame = (ViewGroup) rootView.findViewById(R.id.content_frame);
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pathContainer = new LinearLayout(getActivity());
        pathContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(pathContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        inflater.inflate(R.layout.swipable_recycler_fragment, content);
        contentFrame.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Breadcrumb taps reach onGroupPathClicked through the listener.
        groupPathView = new GroupPathView(getActivity(), pathContainer, new GroupPathClickListener(this));

        searchHintView = (TextView) rootView.findViewById(R.id.search_hint);
        if (searchHintView != null) {
            searchHintView.setOnClickListener(new SearchHintClickListener(this));
        }
        // The same hint view serves as the empty-state message and as the tap target that leaves
        // search.
        emptyHintHelper.setHintView(searchHintView);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid),
                getResources().getDimensionPixelSize(R.dimen.vertical_space_grid)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Built over the shared items list; the mode is applied here because setFragmentKind may
        // have run before any adapter existed.
        adapter = new HostsAdapter(items, this);
        adapter.setMode(fragmentKind);
        recyclerView.setAdapter(adapter);
        // Lays the list out as a grid for the screen; undone by reset in onDestroyView.
        layoutHelper.attach(getActivity(), recyclerView);

        swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                    R.color.refresh_progress_2, R.color.refresh_progress_3);
            swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
            // A pull starts a full sync; the spinner then follows the sync-in-progress state
            // observed in onViewCreated.
            swipeRefreshLayout.setOnRefreshListener(
                    () -> AppComponent.getInstance().getSyncServiceHelper().startFullSync());
        }

        // Only the plain hosts screen gets the add menu; pickers and subclasses skip it.
        if (isAddMenuEnabled()) {
            setupAddMenu();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (swipeRefreshLayout != null) {
            // Observed with the view's lifecycle so the observer goes away when the view is
            // destroyed.
            AppSettings.getInstance().getSyncInProgress().observe(getViewLifecycleOwner(),
                    new HostListLiveDataObserver(this));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pull-to-sync needs an account.
        if (swipeRefreshLayout != null) {
            // Checked on every start because login can change while the screen is hidden; a null
            // login state counts as logged out.
            swipeRefreshLayout.setEnabled(Boolean.TRUE.equals(AppSettings.getInstance().isLoggedIn()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return from editors or other screens so changes made there show up.
        refreshViews();
        // Registers for the new-item hotkey only while resumed; onPause unregisters before calling
        // super.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /** The new-item hotkey opens the new host editor where the add menu would. */
    @org.greenrobot.eventbus.Subscribe
    public void onNewItemEvent(com.server.auditor.ssh.client.navigation.HotkeyHandler.HotkeyEvent event) {
        // Outside the plain hosts screen the hotkey is ignored, as there is no add menu.
        if (isAddMenuEnabled()) {
            onNewHostMenuClicked(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter makes later refreshViews calls no-ops until a new view is created.
        layoutHelper.reset();
        if (floatingActionMenu != null && isAddMenuEnabled()) {
            floatingActionMenu.setOnMenuToggleListener(null);
        }
        groupPathView = null;
        adapter = null;
        super.onDestroyView();
    }

    // ------------------------------------------------------------------ toolbar menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            MenuItem item = menu.findItem(R.id.search);
            // The search binder needs the support library's MenuItemImpl; any other item type gets
            // no search handling.
            if (item instanceof MenuItemImpl) {
                searchItem = (MenuItemImpl) item;
                SearchMenuBinder binder = new SearchMenuBinder(getActivity(), searchItem);
                binder.bind();
                binder.setOnActionExpandListener(createSearchExpandListener());
                binder.setOnQueryTextListener(createQueryListener());
            }
            sortHelper.addMenuItems(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Search and sort are hidden while there is nothing to search or sort.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Example: an empty top level with no search hides both items; once search is open they
        // stay visible even when nothing matches.
        boolean visible = searchActive || !items.isEmpty();
        setItemVisible(menu, R.id.search, visible);
        setItemVisible(menu, R.id.sort_type, visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortHelper.showSortDialog(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private MenuItem.OnActionExpandListener createSearchExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Set before refreshing so the rebuilt list already filters by query and drops the
                // breadcrumb group.
                searchActive = true;
                ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Search);
                ToolbarColorHelper.setToolbarColor(toolbar, ContextCompat.getColor(getActivity(), R.color.secondary_text));
                BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
                refreshViews();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                // The query is cleared on collapse so a later search starts empty and
                // getQueryWords returns no words.
                query = "";
                ThemeHelper.applyTheme(getActivity());
                ToolbarColorHelper.setToolbarColor(toolbar, ContextCompat.getColor(getActivity(), R.color.white));
                BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
                refreshViews();
                return true;
            }
        };
    }

    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submit and every keystroke both filter at once.
                onQueryChanged(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                onQueryChanged(text);
                return true;
            }
        };
    }

    private void onQueryChanged(String text) {
        // A null text is stored as empty so later trim and split calls cannot fail.
        query = text != null ? text : "";
        refreshViews();
    }

    // ------------------------------------------------------------------ floating add menu

    private boolean isAddMenuEnabled() {
        // The class check keeps the add menu off in subclasses even if their kind is Hosts.
        return fragmentKind == FragmentKind.Hosts && getClass() == BaseHostListFragment.class;
    }

    private void setupAddMenu() {
        // The floating menu comes from the base layout and may be absent; then there is no add
        // menu to fill.
        if (floatingActionMenu == null) {
            return;
        }
        // Buttons are added in this order: new host, new group, quick connect.
        addMenuButton(R.string.new_host_menu_item, R.drawable.fab_add, new NewHostMenuClickListener(this));
        addMenuButton(R.string.create_new_group, R.drawable.fab_add, new NewGroupMenuClickListener(this));
        addMenuButton(R.string.quick_connect_title, R.drawable.ic_quick_connect_plus_white, new QuickConnectMenuClickListener(this));
        floatingActionMenu.setOnMenuToggleListener(new HostListMenuToggleListener(this));
        floatingActionMenu.showMenuButton(true);
    }

    private void addMenuButton(int labelRes, int iconRes, ActionClickListener action) {
        FloatingActionButton button = new FloatingActionButton(getActivity());
        button.setButtonSize(FloatingActionButton.SIZE_MINI);
        button.setColorNormalResId(R.color.accent);
        button.setColorPressedResId(R.color.accent_dark);
        button.setImageResource(iconRes);
        button.setLabelText(getString(labelRes));
        // Each action is wrapped so the menu closes once the action has run.
        button.setOnClickListener(new AddMenuButtonClickListener(this, action));
        floatingActionMenu.addMenuButton(button);
    }

    private void openEditor(Fragment fragment) {
        if (getActivity() == null) {
            return;
        }
        // Replaces the content frame and adds to the back stack, so back returns to this list and
        // onResume refreshes it.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    // ------------------------------------------------------------------ listener targets

    /** Add menu: new host in the shown group. */
    static void onNewHostMenuClicked(BaseHostListFragment fragment) {
        // The new host starts in the shown group, or at the top level when it is null.
        fragment.openEditor(NewHostFragment.newInstance(fragment.getCurrentGroupId()));
    }

    /** Add menu: new group inside the shown group. */
    static void onNewGroupMenuClicked(BaseHostListFragment fragment) {
        fragment.openEditor(NewGroupFragment.newInstance(fragment.getCurrentGroupId()));
    }

    /** Add menu: quick connect. */
    static void onQuickConnectMenuClicked(BaseHostListFragment fragment) {
        // Only an activity that implements QuickConnectListener can open quick connect; the null
        // view means no source view for the transition.
        if (fragment.getActivity() instanceof QuickConnectListener) {
            ((QuickConnectListener) fragment.getActivity()).onQuickConnect(null);
        }
    }

    /** Add menu button: runs its action, then closes the menu. */
    static void onAddMenuButtonClicked(BaseHostListFragment fragment, ActionClickListener listener, View view) {
        // The action runs first, then the menu closes with animation.
        listener.onClick();
        if (fragment.floatingActionMenu != null) {
            fragment.floatingActionMenu.close(true);
        }
    }

    /** Breadcrumb: opens the group the tapped path entry stands for. */
    static void onGroupPathClicked(BaseHostListFragment fragment, View view) {
        Object tag = view.getTag();
        if (tag instanceof GroupPathTag) {
            // Only views tagged with a GroupPathTag open a group; other taps are ignored.
            fragment.openGroup(((GroupPathTag) tag).groupId);
        }
    }

    /** "Nothing found" hint: leaves the search. */
    static void onSearchHintClicked(BaseHostListFragment fragment, View view) {
        if (fragment.searchItem != null) {
            fragment.searchItem.collapseActionView();
        }
    }

    /** Delete confirmation of the multi-select bar. */
    static void onDeleteConfirmationClicked(BaseHostListFragment fragment, ActionMode mode,
                                                    DialogInterface dialog, int which) {
        // Only the positive button deletes; the dialog is dismissed for both buttons.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.deleteSelected(mode);
        }
        dialog.dismiss();
    }

    /** Sync state: shows the pull-to-sync spinner while a sync runs. */
    static void onSyncStateChanged(BaseHostListFragment fragment, Boolean syncing) {
        if (fragment.swipeRefreshLayout != null) {
            // A null sync state counts as not syncing and hides the spinner.
            fragment.swipeRefreshLayout.setRefreshing(Boolean.TRUE.equals(syncing));
        }
    }

    /** Add menu opened or closed: darkens the status bar and locks the drawer while open. */
    static void onAddMenuToggled(BaseHostListFragment fragment, boolean opened) {
        if (opened) {
            // An open menu switches to the blackout theme; closing restores the normal theme.
            ThemeHelper.applyTheme(fragment.getActivity(), ThemeHelper.Theme.Blackout);
        } else {
            ThemeHelper.applyTheme(fragment.getActivity());
        }
        BusProvider.getInstance().post(new FragmentVisibilityEvent(!opened));
    }

    /** Sort order changed. */
    static void onSortOrderChanged(BaseHostListFragment fragment) {
        // A new sort order takes effect through a full rebuild, as the filters sort their results.
        fragment.refreshViews();
    }

    // ------------------------------------------------------------------ helpers

    private GroupDBAdapter getGroupDBAdapter() {
        if (groupDBAdapter == null) {
            groupDBAdapter = AppComponent.getInstance().getGroupDBAdapter();
        }
        return groupDBAdapter;
    }

    private Long getParentOf(Long groupId) {
        // A missing group yields null, which callers treat as the top level.
        GroupDBModel group = getGroupDBAdapter().getItemByLocalId(groupId);
        return group != null ? group.getParentGroupId() : null;
    }

    private String[] getQueryWords() {
        // Example: an active query "  Web   PROD " gives ["web", "prod"]; an inactive or blank
        // search gives no words.
        String trimmed = searchActive ? query.trim() : "";
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        return trimmed.toLowerCase(Locale.getDefault()).split("\\s+");
    }

    /**
     * True when every word occurs in at least one of the texts, ignoring case.
     */
    private static boolean matches(String[] words, String... texts) {
        for (String word : words) {
            boolean found = false;
            for (String text : texts) {
                // Example: words ["web", "prod"] match header "Prod Web 1", but not header
                // "web-dev" when the getHost() value also lacks "prod".
                if (text != null && text.toLowerCase(Locale.getDefault()).contains(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static Long getGroupId(Host host) {
        GroupDBModel group = host.getGroup();
        // Ids of 0 or less are treated as no group, so such hosts land at the top level.
        return group != null && group.getIdInDatabase() > 0 ? group.getIdInDatabase() : null;
    }

    private static boolean equalIds(Long first, Long second) {
        // Null equals only null, which lets a null parent id mean the top level.
        return first == null ? second == null : first.equals(second);
    }

    private List<Host> getSelectedHosts() {
        List<Host> selected = new ArrayList<>();
        for (int position : adapter.getSelectedItems()) {
            // Skips selected positions beyond the current rows as well as group and header rows.
            if (position < items.size() && items.get(position).getViewType() == 0) {
                selected.add(items.get(position).host);
            }
        }
        return selected;
    }

    /**
     * Returns at the first selected host that has a matching active connection; connections
     * without a host id never match.
     */
    private static boolean hasSessions(List<Host> hosts) {
        for (Host host : hosts) {
            for (com.server.auditor.ssh.client.models.ActiveConnection connection
                    : SessionManager.getInstance().getActiveTerminalConnection()) {
                if (connection.getHostId() != null && connection.getHostId().equals(host.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void scrollToPendingSelection() {
        if (pendingSelection == null || recyclerView == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            HostsAdapter.HostsListItem item = items.get(i);
            if (item.getViewType() == 0 && item.host.getId() == pendingSelection) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
        // Cleared whether or not the host was found, so the scroll applies to one refresh only.
        pendingSelection = null;
    }

    private static void setItemVisible(Menu menu, int id, boolean visible) {
        // Menus from other resources or subclasses may lack an item, which is then skipped.
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private static long[] toArray(List<Long> ids) {
        // Unboxes each id into the primitive array the delete handlers take.
        long[] result = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
