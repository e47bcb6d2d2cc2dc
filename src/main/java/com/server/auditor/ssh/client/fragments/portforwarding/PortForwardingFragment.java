/*
 * Shows the saved port-forwarding rules in a swipe-to-refresh recycler grid, grouped into active
 * and inactive sections, with search, a multi-select action mode and a floating add button.
 * refreshRules loads rules from the database adapter, passing it SessionManager's open
 * port-forwarding session ids. filterRules then narrows them by the current query, and buildRows
 * flattens them into the rows list that PFRulesAdapter draws. Taps either toggle selection while
 * action mode is on or go to the PFRulesPresenter given to setListener; editing, deleting and the
 * connect action call that presenter without a null check. The event bus is registered only
 * between onResume and onPause, and the sync-in-progress setting drives the refresh spinner.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.navigation.HotkeyHandler;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.SearchMenuBinder;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.ToolbarColorHelper;

import org.greenrobot.eventbus.Subscribe;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PortForwardingFragment extends Fragment implements ActionMode.Callback, ItemTyped, PFRulesAdapter.OnRuleSelectListener {

    /**
     * Taken from the activity layout in onCreate and recolored when the search view expands or
     * collapses.
     */
    private Toolbar toolbar;
    /**
     * Built over the same rows list object, so changes to rows show only after
     * notifyDataSetChanged.
     */
    protected PFRulesAdapter adapter;
    /**
     * Flattened header and rule items; adapter positions index straight into this list, and
     * updateRules rebuilds it.
     */
    protected List<PFRulesAdapter.ListItem> rows = new ArrayList<>();
    /**
     * Every rule from the last database load, unfiltered; filterItems always reads from here.
     */
    protected List<PFRuleViewItem> ruleItems = new ArrayList<>();
    protected FloatingActionButton fab;
    protected SelectionActionModeHelper selection = new SelectionActionModeHelper();
    private PFRulesPresenter callback;
    private HostGridController recyclerHelper = new HostGridController();
    private PFRulesDBAdapter pfRulesAdapter = AppComponent.getInstance().getPFRulesDBAdapter();
    /**
     * Current search text, kept so that refreshRules reapplies the same filter after a reload;
     * collapsing search resets it to empty.
     */
    private String query = "";
    /**
     * While true, refreshRules does not invalidate the options menu.
     */
    private boolean searchActive = false;
    private EmptyHintHelper emptyHint = new EmptyHintHelper();
    private MenuItemImpl searchItem;
    /**
     * Section header titles, read in setupRecyclerView before any rows are built.
     */
    private String activeTitle, inactiveTitle;
    private MultiSwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    /**
     * Replaces content_frame and pushes the transaction on the back stack, so Back returns to this
     * list.
     */
    private void showFragment(Fragment fragmentToShow) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragmentToShow)
                .addToBackStack((String) null)
                .commit();
    }

    private void setupRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        int itemSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int lineSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        activeTitle = getString(R.string.active_pf_rules);
        inactiveTitle = getString(R.string.inactive_pf_rules);

        recyclerView.addItemDecoration(new GridSpacingDecoration(itemSpace, lineSpace));
        adapter = new PFRulesAdapter(rows, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * The observed sync value may be null; null counts as not refreshing.
     */
    private void setRefreshing(Boolean isRefreshing) {
        swipeRefresh.setRefreshing(isRefreshing != null && isRefreshing);
    }

    private void onAddClick(android.view.View v) {
        openNewRuleScreen();
    }

    /**
     * Stores the text first so that later reloads keep it, then rebuilds rows; adapter is null
     * until onCreateView has run.
     */
    private void onQueryChanged(String newText) {
        query = newText;
        filterRules(query);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    // Each section header is inserted before the first rule of its kind.
    private void buildRows(List<PFRuleViewItem> ruleItems) {
        // Appends without clearing, so callers clear rows first. Each header is added at most
        // once, so the input [active A, inactive B, active C] yields active header, A, inactive
        // header, B, C.
        PFRulesAdapter.ListItem inactiveHeader = new PFRulesAdapter.ListItem(inactiveTitle);
        PFRulesAdapter.ListItem activeHeader = new PFRulesAdapter.ListItem(activeTitle);

        for (PFRuleViewItem ruleItem : ruleItems) {
            if (ruleItem.isActive()) {
                if (activeHeader != null) {
                    rows.add(activeHeader);
                    activeHeader = null;
                }
            } else if (inactiveHeader != null) {
                rows.add(inactiveHeader);
                inactiveHeader = null;
            }
            rows.add(new PFRulesAdapter.ListItem(ruleItem));
        }
    }

    /**
     * Lower-cases the query with the default locale, because filterItems compares against
     * lower-cased fields, then tells the empty hint whether nothing matched.
     */
    private void filterRules(String query) {
        updateRules(filterItems(query.toLowerCase(Locale.getDefault())));
        emptyHint.updateState(rows.size() == 0, query);
    }

    private MenuItem.OnActionExpandListener createExpandListener() {
        // Expanding search switches to the search theme, hides the fab and posts a hidden
        // visibility event; collapsing undoes each of these and clears query and searchActive.
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                ThemeHelper.resetTheme(getActivity());
                ToolbarColorHelper.setToolbarColor(toolbar, ContextCompat.getColor(getActivity(),
                        R.color.white));

                emptyHint.updateState(rows.size() == 0, null);
                fab.show(true);

                query = "";
                searchActive = false;

                BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Search);
                ToolbarColorHelper.setToolbarColor(toolbar, ContextCompat.getColor(getActivity(),
                        R.color.secondary_text));

                fab.hide(true);
                searchActive = true;

                BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
                return true;
            }
        };
    }

    private android.support.v7.widget.SearchView.OnQueryTextListener createQueryListener() {
        // Both typing and submitting go through onQueryChanged, so the list filters on every
        // keystroke.
        return new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                onQueryChanged(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                onQueryChanged(query);
                return true;
            }
        };
    }

    private int getEmptyLayoutId() {
        // Non-zero, so onCreateView always inflates this empty layout whenever the empty container
        // exists.
        return R.layout.port_forwarding_empty_layout;
    }

    private void openNewRuleScreen() {
        // Shared by the add button and the new-item hotkey; pushes a HostListFragment created with
        // a null argument.
        showFragment(HostListFragment.newInstance(null));
    }

    private static void startFullSync2() {
        // Run by swipe-to-refresh; the spinner follows the sync-in-progress observer, not this
        // call.
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    public int getContextMenuId() {
        return R.menu.pfrules_contextual_menu;
    }

    /**
     * Splits the query on whitespace and keeps a rule if any token is a substring of its URI
     * string, description or host. The contains check stops a rule from being added twice. Matches
     * are grouped by token order: for "web db", rules matching "web" come first in ruleItems
     * order, then rules matching only "db". Tokens are not lower-cased here, and a leading space
     * yields an empty first token that every non-null field contains.
     */
    protected List<PFRuleViewItem> filterItems(String query) {
        List<PFRuleViewItem> filtered = new ArrayList<>(ruleItems.size());
        if (query.isEmpty()) {
            filtered.addAll(ruleItems);
        } else {
            for (String s : query.split("\\s+")) {
                for (PFRuleViewItem ruleItem : ruleItems) {
                    URI description = ruleItem.getUri();
                    if (description != null && description.toString().toLowerCase(Locale.getDefault()).contains(s) && !filtered.contains(ruleItem)) {
                        filtered.add(ruleItem);
                    }
                    String descriptionStr = ruleItem.getDescription();
                    if (descriptionStr != null && descriptionStr.toLowerCase(Locale.getDefault()).contains(s) && !filtered.contains(ruleItem)) {
                        filtered.add(ruleItem);
                    }
                    String host = ruleItem.getHost();
                    if (host != null && host.toLowerCase(Locale.getDefault()).contains(s) && !filtered.contains(ruleItem)) {
                        filtered.add(ruleItem);
                    }
                }
            }
        }
        return filtered;
    }

    @Override
    public void onRuleSelected(int position) {
        List<Integer> pfIds = SessionManager.getInstance().getPFSessionsIds();

        if (rows.size() > position) {
            PFRulesAdapter.ListItem rule = rows.get(position);
            // The cast to int matters, because a boxed Long never equals the Integer ids in the
            // list.
            if (rule.ruleItem != null && rule.ruleItem.isActive() && pfIds.contains((int) rule.ruleItem.getId())) {
                SessionManager.getInstance().getPFSessionById(rule.ruleItem.getId());
                SessionManager.getInstance().disconnectPFSession(rule.ruleItem.getId());

                if (selection != null && selection.isActive()) {
                    adapter.setRefreshInterval(0);
                    adapter.clearSelections();
                    selection.finishActionMode();
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemPosition, OnCheckListener checkListener) {
        if (selection.isActive()) {
            adapter.setRefreshInterval(300L);
            adapter.toggleSelection(itemPosition);
            checkListener.onCheck(adapter.isSelected(itemPosition), adapter.getRefreshInterval());

            if (adapter.getSelectedItemCount() == 0)
                selection.getActionMode().finish();
            else
                selection.getActionMode().invalidate();
        } else {
            PFRulesAdapter.ListItem ruleItem = rows.get(itemPosition);
            // View type 1 marks a rule row; headers have no ruleItem and are ignored.
            if (callback != null && ruleItem.getViewType() == 1) {
                callback.startPFRule(ruleItem.ruleItem, ruleItem.ruleItem.getId());
            }
        }
    }

    public void setListener(PFRulesPresenter callback) {
        this.callback = callback;
    }

    /**
     * Clears first, since buildRows only appends.
     */
    public void updateRules(List<PFRuleViewItem> ruleViewItems) {
        rows.clear();
        buildRows(ruleViewItems);
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startFullSync2();
            }
        };
    }

    @Override
    public boolean onItemLongClick(int position, OnCheckListener checkListener) {
        // Header rows carry no rule, so they do not start selection mode.
        if (!selection.isActive() && rows.get(position).getViewType() != 1)
            return false;
        adapter.setRefreshInterval(300L);
        if (!selection.isActive()) {
            adapter.toggleSelection(position);
            checkListener.onCheck(adapter.isSelected(position), adapter.getRefreshInterval());
            selection.start((AppCompatActivity) getActivity(), PortForwardingFragment.this);
        } else {
            onItemClick(position, checkListener);
        }
        return true;
    }

    @Override
    public int getItemType() {
        // Returns a string resource id as the type key.
        return R.string.port_forwarding;
    }

    @Override
    public boolean onItemSelected(int itemPosition, OnCheckListener checkListener) {
        // Selection requests take the same path as a long press.
        return onItemLongClick(itemPosition, checkListener);
    }

    public void editSelectedRule() {
        // Does nothing unless exactly one position is selected and it is a rule row; the rule id
        // is cast to int for the presenter.
        List<Integer> positions = adapter.getSelectedItems();
        if (positions == null || positions.size() != 1)
            return;
        PFRulesAdapter.ListItem ruleItem = rows.get(positions.get(0));
        if (ruleItem.getViewType() == 1) {
            callback.onItemSelected((int) ruleItem.ruleItem.getId());
        }
    }

    public void deleteSelectedRules() {
        // Builds an id array parallel to the selected positions. Header positions keep -1, so
        // selecting a header at 0 and rule 7 at 1 sends [-1, 7] to the presenter. It then reloads
        // from the database.
        List<Integer> positions = adapter.getSelectedItems();
        if (positions.size() == 0)
            return;

        adapter.setRefreshInterval(0);

        long[] ruleIdsToDelete = new long[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            ruleIdsToDelete[i] = -1;
            int position = positions.get(i);
            if (rows.get(position).getViewType() == 1) {
                ruleIdsToDelete[i] = rows.get(position).ruleItem.getId();
            }
        }

        callback.deleteItems(ruleIdsToDelete);
        refreshRules();
    }

    protected void updateFabVisibility() {
        // Acts only while the fab is hidden.
        if (fab == null || !fab.isHidden())
            return;

        // Shows the fab without animation as soon as one saved host is not local.
        for (Host host : AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter())
            if (host.getType() != ConnectionType.local) {
                fab.show(false);
                break;
            }

        // With only local hosts the fab stays hidden, and the hint switches to the no-hosts
        // message.
        if (!fab.isShown())
            emptyHint.setHintRes(R.string.empty_hint_pfrules_no_hosts);
    }

    protected void setupFloatingButtons() {
        // Clears and hides the activity's shared action menu, so only the single add button is
        // shown here.
        FloatingActionMenu floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (floatingActionMenu != null) {
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.hideMenuButton(false);
        }

        fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);

            fab.setOnClickListener(v -> onAddClick(v));
            fab.setEnabled(true);
        }

        // Runs after onCreateView set the default hint, so the no-hosts hint can replace it.
        updateFabVisibility();
    }

    public void refreshRules() {
        // Reloads with the current session ids, reapplies the saved query and redraws. Unless
        // search is open, it invalidates the options menu so that onPrepareOptionsMenu can
        // re-check whether rows exist. It is called from onResume, after deletes and when the
        // session service connects.
        ruleItems.clear();
        ruleItems.addAll(pfRulesAdapter.getItemsForBaseAdapter(SessionManager.getInstance().getPFSessionsIds()));
        filterRules(query);
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (getActivity() != null && !searchActive)
            getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Connect uses only the first selected position, while close disconnects every selected
        // rule. Each handled item finishes action mode; unknown ids return false and leave the
        // mode open.
        switch (menuItem.getItemId()) {
            case R.id.connect:
                List<Integer> pos = adapter.getSelectedItems();
                PFRuleViewItem ruleItem = rows.get(pos.get(0)).ruleItem;

                callback.startPFRule(ruleItem, ruleItem.getId());

                break;
            case R.id.close:
                for (long item : adapter.getSelectedItems()) {
                    PFRuleViewItem ruleViewItem = rows.get((int) item).ruleItem;
                    SessionManager.getInstance().disconnectPFSession(ruleViewItem.getId());
                }

                break;
            case R.id.delete:
                deleteSelectedRules();

                break;
            case R.id.edit:
                editSelectedRule();
                break;
            default:
                return false;
        }

        actionMode.finish();
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Enables the options menu and takes the toolbar from the activity, so the activity's
        // layout must already be set.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The fab hides only when the helper actually created the menu.
        boolean res = selection.onCreateMenu(getActivity(), mode, menu, getContextMenuId());
        if (res)
            fab.hide(true);

        return res;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);

            searchItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchItem != null) {
                SearchMenuBinder searchMenuService = new SearchMenuBinder(getActivity(), searchItem);
                searchMenuService.bind();
                searchMenuService.setOnActionExpandListener(createExpandListener());
                searchMenuService.setOnQueryTextListener(createQueryListener());
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);

        FrameLayout contentFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.swipable_recycler_fragment, contentFrame);
        ViewGroup emptyViewContainer = (ViewGroup) layout.findViewById(R.id.empty_view_container);

        // The hint view comes from the root layout, while the empty view sits inside the inflated
        // recycler layout.
        if (getEmptyLayoutId() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutId(), emptyViewContainer);

            emptyHint.setView(emptyView);
            emptyHint.setHintRes(R.string.empty_hint_pfrules);
            emptyHint.setHintView((TextView) rootView.findViewById(R.id.search_hint));
        }

        setupRecyclerView(rootView);
        setupFloatingButtons();

        swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefresh.setSwipeableChildren(R.id.recycler_view);
        swipeRefresh.setOnRefreshListener(createRefreshListener());

        recyclerHelper.attach(getActivity(), recyclerView);
        // Observed with this fragment as lifecycle owner, so updates stop when it is destroyed.
        // Observers from an earlier view of this fragment are removed before adding a new one.
        AppSettings.getInstance().getSyncInProgress().removeObservers(this);
        AppSettings.getInstance().getSyncInProgress().observe(this, refreshing -> setRefreshing(refreshing));

        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        selection.clearSelection();
        ThemeHelper.resetTheme(getActivity());

        fab.show(true);

        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelections();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Resets the grid controller while its recycler is still attached to this view.
        recyclerHelper.reset();
        super.onDestroyView();
    }

    @Subscribe
    public void onNewItemEvent(HotkeyHandler.HotkeyEvent event) {
        openNewRuleScreen();
        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(
                getString(R.string.hotkey_new_rule_toast)));
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so hotkey and session events reach this
        // fragment only while it is resumed.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        List<Integer> selectedPositions = adapter.getSelectedItems();
        actionMode.setTitle(Integer.toString(selectedPositions.size()) + " selected");
        menu.setGroupVisible(R.id.menu_group_individual, selectedPositions.size() == 1);

        if (selectedPositions.size() == 1) {
            if (selectedPositions.get(0) >= 0 && selectedPositions.get(0) < adapter.getItemCount()) {
                boolean isGroupVisible = true;
                for (long item : selectedPositions) {
                    isGroupVisible = isGroupVisible && rows.get((int) item).ruleItem.isActive();
                }

                menu.setGroupVisible(R.id.menu_group_individual, isGroupVisible);
                menu.findItem(R.id.close).setVisible(isGroupVisible);
            }

            // For one selection, these settings decide the final state: the group is shown,
            // connect only for an inactive rule, close only for an active one, and edit always.
            boolean isVisible = rows.get(selectedPositions.get(0)).ruleItem.isActive();
            menu.setGroupVisible(R.id.menu_group_individual, true);
            menu.findItem(R.id.connect).setVisible(!isVisible);
            menu.findItem(R.id.close).setVisible(isVisible);
            menu.findItem(R.id.edit).setVisible(true);
        } else {
            // With several selections, close and the group show only if all rules are active, and
            // connect shows only if none are; one active plus one inactive hides both.
            if (selectedPositions.get(0) >= 0 && selectedPositions.get(0) < adapter.getItemCount()) {
                boolean isCloseVisible = true;
                boolean anyActive = false;
                for (long item : selectedPositions) {
                    isCloseVisible = isCloseVisible && rows.get((int) item).ruleItem.isActive();
                    anyActive = anyActive || rows.get((int) item).ruleItem.isActive();
                }

                menu.setGroupVisible(R.id.menu_group_individual, isCloseVisible);
                menu.findItem(R.id.connect).setVisible(!anyActive);
                menu.findItem(R.id.close).setVisible(isCloseVisible);
            }

            menu.findItem(R.id.edit).setVisible(false);
        }


        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search is offered only while the filtered rows are non-empty.
        if (menu.findItem(R.id.search) != null)
            menu.findItem(R.id.search).setVisible(rows.size() > 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before reloading, so events posted after the reload are not missed.
        BusProvider.getInstance().register(this);
        refreshRules();
    }

    @Subscribe
    public void onSessionStorageServiceConnected(SessionManager.OnSessionStorageServiceConnectedEvent event) {
        // Reloads once SessionManager reports its storage service connected, so the session ids
        // are read again.
        refreshRules();
    }

    @Override
    public void onStart() {
        super.onStart();

        // swipeRefresh is null before onCreateView, and pull-to-refresh is enabled only when sync
        // is available.
        if (swipeRefresh != null) {
            if (!AppSettings.getInstance().isSyncAvailable())
                swipeRefresh.setEnabled(false);
            else
                swipeRefresh.setEnabled(true);
        }
    }
}
