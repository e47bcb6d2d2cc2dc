/*
 * Shows shell snippets and port-knocking entries in one filterable grid, and lets the user run,
 * open, edit, create and delete them. The nested loader reads both kinds from the database on a
 * background thread and builds one list, port-knocking entries first and then sorted snippets,
 * each group under its own header. onItemsLoaded copies that result into allItems, and applyFilter
 * rebuilds visibleItems from it; visibleItems is the list the adapter draws from. Clicks either
 * open an item or, once a contextual action mode is active, toggle its selection for edit and
 * delete. Event-bus registration is held only between onResume and onPause, and the sync-state
 * observer only between onCreateView and onDestroyView.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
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
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.fragments.identity.FabMenuButtons;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.navigation.HotkeyHandler;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.terminal.history.ToggleState;
import com.server.auditor.ssh.client.utils.BusProvider;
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
 * Acts as its own loader callback, contextual action-mode callback and item listener, so the
 * adapter, the loader manager and the action-mode helper all call back into this one instance.
 */
public class SnippetListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        ActionMode.Callback, ItemTyped, ItemActionListener {

    /**
     * Built in initRecyclerView with visibleItems as its backing list, so it is null until the
     * view exists; the null checks in onItemsLoaded and onLoaderReset guard that window.
     */
    protected SnippetListAdapter adapter;
    protected RecyclerView recyclerView;
    /**
     * Tracks whether the contextual action mode is active; onItemClick and onItemLongClick branch
     * on it to choose between opening an item and toggling its selection.
     */
    protected SelectionActionModeHelper actionModeHelper = new SelectionActionModeHelper();
    private boolean pendingSearch;
    private HostGridController recyclerHelper = new HostGridController();
    /**
     * Filtered entries that are on screen. The same list object is handed to the adapter, so it is
     * cleared and refilled in place and never replaced.
     */
    private List<SnippetListAdapter.ListEntry> visibleItems = new ArrayList<>();
    /**
     * Every entry from the last load, headers included; applyFilter reads from it and never
     * changes it.
     */
    private List<SnippetListAdapter.ListEntry> allItems = new ArrayList<>();
    protected EmptyHintHelper emptyStateHelper = new EmptyHintHelper();
    private Toolbar toolbar;
    private SnippetSyncHelper callback;
    /**
     * Stays true until the first load arrives, which keeps the empty-state hint hidden while
     * nothing has been read yet.
     */
    private boolean initialLoad = true;
    private MenuItemImpl searchMenuItem;
    /**
     * Last query typed, reapplied after each reload so a refresh does not drop the filter; it is
     * reset to empty when search collapses.
     */
    private String searchQuery = "";
    /**
     * While true, onItemsLoaded and onLoaderReset do not invalidate the options menu.
     */
    private boolean searchExpanded = false;
    private FloatingActionMenu fabMenu;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private SortMenuHelper sortHelper;
    /**
     * When true, onResume does not reload the list.
     */
    private boolean skipRefresh = false;

    public void setCallback(SnippetSyncHelper callback) {
        this.callback = callback;
    }

    /**
     * Indexes the filtered list, so the position must come from the adapter and not from allItems.
     */
    public SnippetItem getSnippetItem(int position) {
        return visibleItems.get(position).snippetItem;
    }

    private void setPendingSearch(boolean pendingSearch) {
        this.pendingSearch = pendingSearch;
    }

    /**
     * The sort helper stores the chosen order under this key, and getSortType reads the same key
     * back when the loader sorts snippets.
     */
    protected String getSortPreferenceKey() {
        return "snippets_sort_type";
    }

    protected boolean shouldSkipRefresh() {
        return skipRefresh;
    }

    /**
     * Lets a subclass drop the group headers that filterItems adds to search results.
     */
    protected boolean isHeaderEnabled() {
        return true;
    }

    /**
     * Matches only type 0 entries. Each search word must appear in the lowercased title, and a
     * null title fails. An entry already in visibleItems is rejected, so it is not added twice.
     * With no words the loop never runs and the entry matches.
     */
    protected boolean matchesSnippet(SnippetListAdapter.ListEntry item, String[] searchTerms) {
        if (item.getType() != 0) {
            return false;
        }
        for (String searchWord : searchTerms) {
            if (item.snippetItem.getTitle() == null ||
                    !item.snippetItem.getTitle().toLowerCase(Locale.getDefault()).contains(searchWord)) {
                return false;
            } else if (visibleItems.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as matchesSnippet, applied to type 1 entries and their port-knocking titles.
     */
    protected boolean matchesPortKnock(SnippetListAdapter.ListEntry item, String[] searchTerms) {
        if (item.getType() != 1) {
            return false;
        }
        for (String searchWord : searchTerms) {
            if (item.portKnockingItem.getTitle() == null ||
                    !item.portKnockingItem.getTitle().toLowerCase(Locale.getDefault()).contains(searchWord)) {
                return false;
            } else if (visibleItems.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the FAB menu toggle listener: the screen is dimmed while the menu is open and the
     * normal theme returns when it closes.
     */
    private void setScreenBlackout(boolean blackout) {
        if (blackout) {
            ThemeHelper.applyTheme(getActivity(),
                    ThemeHelper.Theme.Blackout);
        } else {
            ThemeHelper.applyTheme(getActivity());
        }
    }

    /**
     * Spacing comes from the grid dimension resources. The adapter wraps visibleItems directly,
     * which is why applyFilter only has to notify it after refilling that list.
     */
    private void initRecyclerView(View parentView) {
        recyclerView = (RecyclerView) parentView.findViewById(R.id.recycler_view);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int spacingVertical = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels, spacingVertical));
        this.adapter = new SnippetListAdapter(this.visibleItems, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Typing and submitting both store the query and filter the list straight away, so results
     * follow each keystroke.
     */
    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                applyFilter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                applyFilter(query);
                return true;
            }
        };
    }

    /**
     * Expanding search switches to the search theme and posts a visibility event with false;
     * collapsing restores the normal theme and white toolbar, clears the stored query and posts
     * true.
     */
    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ThemeHelper.applyTheme(getActivity());
                ToolbarColorHelper.setToolbarColor(toolbar, getResources().getColor(R.color.white));
                setPendingSearch(false);
                searchExpanded = false;
                searchQuery = "";
                BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ThemeHelper.applyTheme(getActivity(),
                        ThemeHelper.Theme.Search);
                ToolbarColorHelper.setToolbarColor(toolbar, getResources().getColor(R.color.secondary_text));
                BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
                searchExpanded = true;
                return true;
            }
        };
    }

    /**
     * The run fragment's back-stack entry is popped inclusively before the processing activity
     * starts, so going back from that activity does not land on the run screen. Host ids and
     * session ids are each added as extras only when non-null; the two callers in
     * openSnippetRunner each pass exactly one of them.
     */
    private void startSnippetExecution(final SnippetItem item, final boolean shouldAddExtension,
                                       final ArrayList<Integer> hostIds, final ArrayList<Integer> sessionIds) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack("shell snippet execution",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent shellSnippetProcessingIntent = new Intent(activity, SnippetProcessingActivity.class);
            shellSnippetProcessingIntent.putExtra("snippet_processing_snippet_item", item);
            shellSnippetProcessingIntent.putExtra("snippet_processing_add_extension", shouldAddExtension);
            if (hostIds != null) {
                shellSnippetProcessingIntent.putExtra("snippet_processing_host_ids_list", hostIds);
            }
            if (sessionIds != null) {
                shellSnippetProcessingIntent.putExtra("snippet_processing_session_ids_list", sessionIds);
            }
            shellSnippetProcessingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(shellSnippetProcessingIntent);
            // Sets the exit animation for the activity just started.
            getActivity().overridePendingTransition(R.anim.alpha_down_in, R.anim.alpha_down_out);
        }
    }

    /**
     * Edit and delete both end the action mode after running. Any other item returns false and
     * leaves the mode open.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                editSelectedItem();
                break;
            case R.id.delete:
                deleteSelectedItems();
                break;
            default:
                return false;
        }
        mode.finish(); // Action picked, so close the CAB
        return true;
    }

    /**
     * The toolbar belongs to the host activity, so it is looked up here. The sort helper is given
     * a callback that reloads the list whenever the user picks a new order.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        sortHelper = new SortMenuHelper(getActivity(), getSortPreferenceKey(),
                () -> reloadItems());
    }

    private void reloadItems() {
        refreshList();
    }

    /**
     * The FAB menu is hidden only when the helper actually created the contextual menu;
     * onDestroyActionMode shows it again.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        final boolean created = actionModeHelper.onCreateMenu(getActivity(), mode, menu, getContextMenuRes());
        if (created && fabMenu != null) {
            fabMenu.hideMenu(true);
        }
        return created;
    }

    /**
     * The id is not checked, because getItemLoader only ever initialises loader 3.
     */
    @Override
    public Loader<List<SnippetListAdapter.ListEntry>> onCreateLoader(int id, Bundle args) {
        return new SnippetListLoader(getActivity());
    }

    /**
     * The search item is bound only if grid_menu contains it. Sort entries are added whether or
     * not search exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            this.searchMenuItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                SearchMenuBinder binder = new SearchMenuBinder(getActivity(), searchMenuItem);
                binder.bind();
                binder.setOnActionExpandListener(createExpandListener());
                binder.setOnQueryTextListener(createSearchListener());
            }
            sortHelper.addMenuItems(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the grid shell, places the swipe-refresh layout inside its content frame, and puts
     * the empty layout into the empty container when both exist. The empty state starts hidden.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);

        FrameLayout contentView = (FrameLayout) rootView.findViewById(R.id.content_frame);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.swipable_recycler_fragment, contentView);

        ViewGroup emptyContainer = (ViewGroup) root.findViewById(R.id.empty_view_container);

        // getEmptyLayoutRes may be overridden to return 0, which skips the empty-state view
        // entirely.
        if (getEmptyLayoutRes() != 0 && emptyContainer != null) {
            View emptyLayout = inflater.inflate(getEmptyLayoutRes(), emptyContainer);

            emptyStateHelper.setView(emptyLayout);
            emptyStateHelper.setHintView((TextView) rootView.findViewById(R.id.search_hint));
            emptyStateHelper.updateState(false, null);
        }
        initRecyclerView(rootView);
        setupFabs();

        swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // Only the recycler view starts a pull-to-refresh gesture.
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());

        recyclerHelper.attach(getActivity(), recyclerView);

        // Observed with the fragment as the owner, so updates stop when the fragment's lifecycle
        // ends. The observer is also removed in onDestroyView, since the view can be recreated.
        AppSettings.getInstance().getSyncInProgress()
                .observe(this, b -> updateRefreshing(b));

        setPendingSearch(pendingSearch);

        return rootView;
    }

    /**
     * Runs on every exit from the action mode, including mode.finish() from onActionItemClicked
     * and from onItemClick when the last item is deselected. It restores the theme and the FAB
     * menu and redraws only if selection marks remain.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeHelper.clearSelection();
        ThemeHelper.applyTheme(getActivity());
        if (fabMenu != null) {
            fabMenu.showMenu(true);
        }
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The observer is removed before the view goes, because updateRefreshing touches
     * swipeRefreshLayout, which belongs to the view being destroyed.
     */
    @Override
    public void onDestroyView() {
        AppSettings.getInstance().getSyncInProgress().removeObservers(this);
        recyclerHelper.reset();
        super.onDestroyView();
    }

    /**
     * The raw Loader callback types force the unchecked cast; SnippetListLoader always delivers a
     * list of ListEntry.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onItemsLoaded(loader, (List<SnippetListAdapter.ListEntry>) o);
    }

    /**
     * Empties the cache and reapplies the current filter, so the grid clears instead of showing
     * entries the loader no longer holds.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        allItems.clear();
        if (adapter != null) {
            applyFilter(searchQuery);
        }
        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Delivered only while registered on the bus, between onResume and onPause. Opens a blank
     * snippet editor and asks the activity to show the hotkey toast.
     */
    @Subscribe
    public void onNewItemEvent(HotkeyHandler.HotkeyEvent e) {
        openSnippetEditor(null);
        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(
                getString(R.string.hotkey_new_snippet_toast)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortHelper.showSortDialog(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Runs again on each invalidate() from onItemClick. Edit is offered only for a single
     * selection, and the title shows the count, for example three selected items give "3" followed
     * by the selected string.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(R.id.edit).setVisible(adapter.getSelectedCount() == 1);
        mode.setTitle(Integer.toString(adapter.getSelectedPositions().size()) + getString(R.string.selected));
        return true;
    }

    /**
     * Search is hidden when nothing is visible. onItemsLoaded invalidates the menu after each load
     * so this is re-evaluated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null) {
            menu.findItem(R.id.search).setVisible(visibleItems.size() > 0);
        }
    }

    /**
     * The FAB menu is shown without animation. Bus registration here pairs with unregistration in
     * onPause. The list reloads on every resume unless setSkipRefresh(true) was called.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (fabMenu != null) {
            fabMenu.showMenu(false);
        }
        BusProvider.getInstance().register(this);
        if (!shouldSkipRefresh()) {
            refreshList();
        }
    }

    /**
     * Clearing initialLoad before filtering lets applyFilter show the empty hint when this first
     * result is empty. The adapter may not exist yet if loading finishes before the view; then
     * allItems is filled and filtered later.
     */
    public void onItemsLoaded(Loader<List<SnippetListAdapter.ListEntry>> loader, List<SnippetListAdapter.ListEntry> items) {
        initialLoad = false;
        allItems.clear();
        allItems.addAll(items);
        if (adapter != null) {
            applyFilter(searchQuery);
        }

        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public int getContextMenuRes() {
        return R.menu.snippets_contextual_menu;
    }

    /**
     * Runs only when exactly one entry is selected. A type 0 entry passes its snippet id to
     * callback.onHostSelected; any other type passes its port-knocking id to
     * callback.onHostDeselected.
     */
    public void editSelectedItem() {
        List<Integer> selection = adapter.getSelectedPositions();
        if (selection == null || selection.size() != 1) {
            return;
        }

        final SnippetListAdapter.ListEntry item = visibleItems.get(selection.get(0));
        if (item.getType() == 0) {
            callback.onHostSelected(item.snippetItem.getId());
        } else {
            callback.onHostDeselected(item.portKnockingItem.getId());
        }
    }

    /**
     * Each selected entry is looked up by local id in its database adapter and deleted through the
     * matching API adapter. One sync is started and the list reloaded after the whole loop.
     * Setting the animation duration to 0 stops the selection animation when the list refreshes.
     */
    private void deleteSelectedItems() {
        List<Integer> selection = adapter.getSelectedPositions();
        if (selection.isEmpty()) {
            return;
        }
        adapter.setAnimationDuration(0);
        long[] alertsIds = new long[selection.size()];
        long[] relatedIds = new long[selection.size()];
        for (int i = 0; i < selection.size(); i++) {
            alertsIds[i] = -1;
            relatedIds[i] = -1;
            int pos = selection.get(i);
            if (visibleItems.get(pos).getType() == 0) {
                final SnippetDBModel itemToDelete = AppComponent.getInstance().getSnippetDBAdapter()
                        .getItemByLocalId(visibleItems.get(pos).snippetItem.getId());
                AppComponent.getInstance().getSnippetApiAdapter().deleteItem(itemToDelete);
            } else if (visibleItems.get(pos).getType() == 1) {
                final PortKnockingDBModel itemToDelete = AppComponent.getInstance().getPortKnockingDBAdapter()
                        .getItemByLocalId(visibleItems.get(pos).portKnockingItem.getId());
                AppComponent.getInstance().getPortKnockingApiAdapter().deleteItem(itemToDelete);
            }
        }
        callback.startSync();
        refreshList();
    }

    /**
     * Reuses loader 3 through getItemLoader and forces a new background read; the result arrives
     * in onLoadFinished.
     */
    protected void refreshList() {
        getItemLoader().forceLoad();
    }

    /**
     * Rebuilds visibleItems from allItems for the given text. The empty hint needs both zero
     * adapter items and a finished first load, so an empty grid before any data gives no hint. The
     * adapter must exist before this is called.
     */
    public void applyFilter(String text) {
        visibleItems.clear();
        filterItems(text.toLowerCase(Locale.getDefault()));
        emptyStateHelper.updateState(adapter.getItemCount() == 0 && !initialLoad, text);
        adapter.notifyDataSetChanged();
        BusProvider.getInstance().post(new ToggleState(false));
    }

    /**
     * initLoader returns the existing loader with id 3 when there is one, so repeated refreshes
     * share a single loader and its cache.
     */
    private Loader getItemLoader() {
        return getLoaderManager().initLoader(3, null, this);
    }

    /**
     * A record missing from the database is silently ignored. Otherwise its view fragment replaces
     * the content frame with an unnamed back-stack entry.
     */
    protected void openPortKnockingItem(long localId) {
        PortKnockingDBModel record = AppComponent.getInstance().getPortKnockingDBAdapter().getItemByLocalId(localId);
        if (record != null) {
            PortKnockingItem item = new PortKnockingItem(record);
            PortKnockingViewFragment viewFragment = new PortKnockingViewFragment();
            viewFragment.setPortItem(item);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, viewFragment)
                    .addToBackStack((String) null)
                    .commit();
        }
    }

    /**
     * The item is flagged for execution and passed to the run fragment; a missing record does
     * nothing.
     */
    protected void openSnippet(long localId) {
        SnippetDBModel record = AppComponent.getInstance().getSnippetDBAdapter().getItemByLocalId(localId);
        if (record != null) {
            SnippetItem item = new SnippetItem(record);
            item.setExecute(true);
            openSnippetRunner(item);
        }
    }

    /**
     * In action mode a tap toggles selection with a 300 ms animation. Deselecting the last item
     * finishes the mode; otherwise invalidate() reruns onPrepareActionMode so the title and edit
     * item update. Outside action mode the normal theme and toolbar color are restored before
     * opening the entry by its type.
     */
    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        if (actionModeHelper.isActive()) {
            adapter.setAnimationDuration(300);
            adapter.toggleSelection(position);
            listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());
            if (adapter.getSelectedCount() == 0) {
                actionModeHelper.getActionMode().finish();
            } else {
                actionModeHelper.getActionMode().invalidate();
            }
        } else {
            SnippetListAdapter.ListEntry entry = visibleItems.get(position);
            ThemeHelper.applyTheme(getActivity());
            ToolbarColorHelper.setToolbarColor(toolbar, getResources().getColor(R.color.white));
            if (entry.getType() == 0) {
                openSnippet(entry.snippetItem.getId());
            } else if (entry.getType() == 1) {
                openPortKnockingItem(entry.portKnockingItem.getId());
            }
        }
    }

    /**
     * The first long press selects the item before starting action mode, so onPrepareActionMode
     * already sees one selection. Later long presses behave like taps. Always returns true to
     * consume the event.
     */
    @Override
    public boolean onItemLongClick(int position, OnCheckListener listener) {
        adapter.setAnimationDuration(300);
        if (!actionModeHelper.isActive()) {
            adapter.toggleSelection(position);
            listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, listener);
        }
        return true;
    }

    /**
     * Routed through the long-click path, so selecting an item starts or extends the selection the
     * same way.
     */
    @Override
    public boolean onItemSelected(int position, OnCheckListener listener) {
        return onItemLongClick(position, listener);
    }

    /**
     * The back-stack name given here is the one startSnippetExecution pops. Each listener callback
     * clears the listener before starting execution, so one run fragment launches at most one
     * execution.
     */
    protected void openSnippetRunner(final SnippetItem item) {
        final SnippetRunFragment runFragment = new SnippetRunFragment();
        runFragment.setItem(item);
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.alpha_down_in, R.anim.alpha_down_out)
                .setReorderingAllowed(true)
                .replace(R.id.content_frame, runFragment)
                .addToBackStack("shell snippet execution")
                .commit();

        runFragment.setListener(new SnippetRunFragment.SnippetRunListener() {
            @Override
            public void onHostsSelected(ArrayList<Integer> sessionIds) {
                runFragment.setListener(null);
                startSnippetExecution(item, false, null, sessionIds);
            }

            @Override
            public void onRunConfirmed(boolean isAddExtension, ArrayList<Integer> hostIds) {
                runFragment.setListener(null);
                startSnippetExecution(item, isAddExtension, hostIds, null);
            }
        });
    }

    /**
     * A null model opens the editor for a new snippet. Unlike openSnippetRunner, this uses
     * getFragmentManager.
     */
    private void openSnippetEditor(SnippetDBModel item) {
        SnippetEditFragment editFragment = SnippetEditFragment.newInstance(item);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, editFragment).addToBackStack((String) null).commit();
    }

    private void openPortKnockingEditor(PortKnockingDBModel item) {
        PortKnockingEditFragment portKnockingEditFragment = PortKnockingEditFragment.newInstance(item);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, portKnockingEditFragment).addToBackStack((String) null).commit();
    }

    /**
     * The shared FAB menu from the activity is emptied and hidden before this screen's two buttons
     * are added. The activity's single main button is hidden without animation.
     */
    protected void setupFabs() {
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            fabMenu.hideMenuButton(false);
            fabMenu.setOnMenuToggleListener((opened) -> setScreenBlackout(opened));
        }

        addNewSnippetButton();
        addNewPortKnockButton();
        hideFabMenuIfOpen();

        FloatingActionButton main = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (main != null) {
            main.setImageResource(R.drawable.fab_add);
            main.hide(false);
            main.setEnabled(true);
        }
    }

    /**
     * The click listener is set whether or not the menu exists; the button is added to the menu
     * only when it does.
     */
    private void addFabMenuButton(FloatingActionButton button, FabMenuButtons.FabMenuAction action) {
        button.setOnClickListener((view) -> runMenuAction(action, view));
        if (fabMenu != null) {
            fabMenu.addMenuButton(button);
        }
    }

    protected void addNewSnippetButton() {
        FloatingActionButton newSnippetButton = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.snippets_new_snippet_menu_button, fabMenu, false);
        addFabMenuButton(newSnippetButton, () -> openNewSnippet());
    }

    protected void addNewPortKnockButton() {
        FloatingActionButton newPortKnockButton = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.snippets_new_port_knock_menu_button, fabMenu, false);
        addFabMenuButton(newPortKnockButton, () -> openNewPortKnock());
    }

    private void openNewSnippet() {
        openSnippetEditor(null);
    }

    private void openNewPortKnock() {
        openPortKnockingEditor(null);
    }

    /**
     * Pull-to-refresh starts a full sync instead of a local reload. The list reloads later, when
     * the observed sync flag turns false and updateRefreshing runs.
     */
    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return () -> startFullSync3();
    }

    private static void startFullSync3() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    protected void hideFabMenuIfOpen() {
        if (fabMenu != null) {
            if (fabMenu.isOpened()) {
                fabMenu.close(false);
            }
        }
    }

    /**
     * The action runs first, then the menu closes with animation.
     */
    private void runMenuAction(FabMenuButtons.FabMenuAction action, View view) {
        action.onClick();
        if (fabMenu != null) {
            fabMenu.close(true);
        }
    }

    /**
     * A null flag counts as false. The spinner shows only for true, and each false or null value
     * reloads the list; for example the sequence true then false shows the spinner, then hides it
     * and refreshes once.
     */
    private void updateRefreshing(Boolean enabled) {
        swipeRefreshLayout.setRefreshing(enabled != null && enabled);
        if (enabled == null || !enabled) {
            refreshList();
        }
    }

    public void setSkipRefresh(boolean skipRefresh) {
        this.skipRefresh = skipRefresh;
    }

    /**
     * Returns a string resource id, the snippets title, as this screen's type.
     */
    @Override
    public int getItemType() {
        return R.string.snippets_title;
    }

    /**
     * Reads the same key that getSortPreferenceKey gives the sort helper, defaulting to the
     * helper's default type. SortType.valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private static SortType getSortType() {
        String value = AppComponent.getInstance().getPreferences().getString("snippets_sort_type",
                SortMenuHelper.DEFAULT_SORT_TYPE.name());
        return SortType.valueOf(value);
    }

    /**
     * Same state reset as a search collapse, followed by a reload.
     */
    protected void resetSearch() {
        ThemeHelper.applyTheme(getActivity());
        ToolbarColorHelper.setToolbarColor(toolbar, getResources().getColor(R.color.white));
        setPendingSearch(false);
        searchExpanded = false;
        searchQuery = "";
        BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
        refreshList();
    }

    /**
     * An empty query keeps every entry, loader headers included. Otherwise the query splits on
     * runs of whitespace, and only type 0 or 1 entries can match, so other entries in allItems are
     * left out and a header is inserted just before the first match of each kind. For example
     * "deploy  prod" becomes the words deploy and prod; a snippet titled "Prod deploy" matches,
     * while "Deploy test" fails on prod.
     */
    private void filterItems(String queryLowerCase) {
        String[] searchTerms = "".equals(queryLowerCase) ? null : queryLowerCase.split("\\s+");
        if (searchTerms == null) {
            visibleItems.addAll(allItems);
        } else {
            boolean portKnockingHeaderAdded = false;
            boolean shellHeaderAdded = false;
            for (SnippetListAdapter.ListEntry item : allItems) {
                if (matchesSnippet(item, searchTerms)) {
                    if (isHeaderEnabled() && !shellHeaderAdded) {
                        visibleItems.add(new SnippetListAdapter.ListEntry(getString(R.string.shell_header)));
                        shellHeaderAdded = true;
                    }
                    visibleItems.add(item);
                } else if (matchesPortKnock(item, searchTerms)) {
                    if (isHeaderEnabled() && !portKnockingHeaderAdded) {
                        visibleItems.add(new SnippetListAdapter.ListEntry(getString(R.string.port_knocking_header)));
                        portKnockingHeaderAdded = true;
                    }
                    visibleItems.add(item);
                }
            }
        }
    }

    public int getEmptyLayoutRes() {
        return R.layout.snippets_empty_layout;
    }

    /**
     * Builds the combined list off the main thread and keeps the last result, so a restarted
     * loader can show it immediately while a new read runs.
     */
    public static class SnippetListLoader extends AsyncTaskLoader<List<SnippetListAdapter.ListEntry>> {

        private List<SnippetListAdapter.ListEntry> cachedItems;
        private NameComparator nameComparator = new NameComparator();
        private DateComparator dateComparator = new DateComparator();

        protected SnippetListLoader(Context context) {
            super(context);
        }

        /**
         * Port-knocking entries are kept in the order the database adapter returns them; the
         * header is added only when at least one exists.
         */
        protected List<SnippetListAdapter.ListEntry> loadPortKnockItems() {
            List<SnippetListAdapter.ListEntry> portItems = new ArrayList<>();
            final List<PortKnockingDBModel> portKnockingDBModels = AppComponent.getInstance()
                    .getPortKnockingDBAdapter().getItemListWhichNotDeleted();
            if (!portKnockingDBModels.isEmpty()) {
                if (hasHeaders()) {
                    portItems.add(new SnippetListAdapter.ListEntry(getContext()
                            .getString(R.string.port_knocking_header)));
                }
                for (PortKnockingDBModel model : portKnockingDBModels) {
                    portItems.add(new SnippetListAdapter.ListEntry(new PortKnockingItem(model)));
                }
            }
            return portItems;
        }

        /**
         * Snippets are sorted by name when the stored sort type is ByName and by the date
         * comparator for every other type, then wrapped after an optional header.
         */
        protected List<SnippetListAdapter.ListEntry> loadSnippetItems() {
            List<SnippetListAdapter.ListEntry> snippetItems = new ArrayList<>();
            final List<SnippetItem> snippetDBModels = AppComponent.getInstance()
                    .getSnippetDBAdapter().getAllSnippetItems();
            if (!snippetDBModels.isEmpty()) {
                if (hasHeaders()) {
                    snippetItems.add(new SnippetListAdapter.ListEntry(getContext()
                            .getString(R.string.shell_header)));
                }
                if (getSortType().equals(SortType.ByName)) {
                    Collections.sort(snippetDBModels, nameComparator);
                } else {
                    Collections.sort(snippetDBModels, dateComparator);
                }
                for (SnippetItem model : snippetDBModels) {
                    snippetItems.add(new SnippetListAdapter.ListEntry(model));
                }
            }
            return snippetItems;
        }

        /**
         * Port-knocking entries come before snippets, and filterItems keeps that order, so
         * port-knocking results also appear first in searches.
         */
        public List<SnippetListAdapter.ListEntry> loadAllItems() {
            cachedItems = new ArrayList<>();
            cachedItems.clear();
            cachedItems.addAll(loadPortKnockItems());
            cachedItems.addAll(loadSnippetItems());
            return cachedItems;
        }

        @Override
        public List<SnippetListAdapter.ListEntry> loadInBackground() {
            return loadAllItems();
        }

        /**
         * Goes through deliverItems so every result, including those from loadInBackground,
         * updates the cache and respects the reset and started checks.
         */
        @Override
        public void deliverResult(List<SnippetListAdapter.ListEntry> items) {
            deliverItems(items);
        }

        /**
         * A cached list is delivered first so results appear at once. forceLoad() follows when there is no
         * cache or when takeContentChanged() reports true.
         */
        @Override
        protected void onStartLoading() {
            if (cachedItems != null) {
                deliverItems(cachedItems);
            }

            if (takeContentChanged() || cachedItems == null) {
                forceLoad();
            }
        }

        /**
         * A load still running is cancelled.
         */
        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * The cache is dropped after onStopLoading(), so the next onStartLoading() call cannot redeliver old items.
         */
        @Override
        protected void onReset() {
            onStopLoading();
            if (cachedItems != null) {
                cachedItems = null;
            }
        }

        /**
         * Nothing is cached when isReset() is true. Otherwise the list is cached, and passed on only
         * when isStarted() is true.
         */
        public void deliverItems(List<SnippetListAdapter.ListEntry> items) {
            if (isReset()) {
                return;
            }
            cachedItems = items;
            if (isStarted()) {
                super.deliverResult(items);
            }
        }

        protected boolean hasHeaders() {
            return true;
        }
    }
}
