/*
 * Shows connection history as a grid of host rows grouped under relative-date header rows, with
 * multi-select action mode, delete, clear-all and pull-to-refresh. A loader delivers UsedHost
 * lists to onHistoryLoaded, which rebuilds the items list the adapter displays. Reloads come from
 * onResume, from changes of the sync-in-progress setting and from HistoryUpdatedEvent on the bus,
 * which is registered only between onStart and onStop. Destructive actions first go through an
 * asynchronous online check: with sync enabled and no connection, a snackbar offering to retry is
 * shown instead.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ConfirmDialogHelper;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;

import org.greenrobot.eventbus.Subscribe;

import kotlin.Unit;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<UsedHost>>,
        ActionMode.Callback, ItemTyped, ItemActionListener {

    RecyclerView recyclerView;
    HistoryAdapter adapter;

    private ConnectionActions listener;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Header rows, built from a date string, and host rows in display order. Adapter positions
     * index straight into this list, and it is cleared and refilled in place rather than
     * reassigned.
     */
    private List<HistoryAdapter.HistoryItem> items = new ArrayList<>();
    private SelectionActionModeHelper actionModeHelper = new SelectionActionModeHelper();
    private HostGridController layoutHelper = new HostGridController();
    private EndlessScrollListener scrollListener;
    /**
     * Taken from each HistoryUpdatedEvent. While it is false, onLoadMore does nothing and
     * resetScrollListener leaves the scroll listener's loading flag set, so paging stays off.
     */
    boolean hasMore = false;
    private EmptyHintHelper emptyViewHelper = new EmptyHintHelper();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout contentFrame = (FrameLayout) root.findViewById(R.id.content_frame);
        // The history content is inflated into the outer grid layout's content frame. The
        // empty-state view is then inflated into its own container, but only when that container
        // is present.
        View contentView = inflater.inflate(R.layout.history_swipable_recycler_fragment, contentFrame);
        ViewGroup container2 = (ViewGroup) contentView.findViewById(R.id.empty_view_container);
        if (getEmptyLayoutId() != 0 && container2 != null) {
            View emptyView = inflater.inflate(getEmptyLayoutId(), container2);
            emptyViewHelper.setView(emptyView);
            emptyViewHelper.setHintRes(R.string.empty_hint_history);
        }
        initViews(root);
        swipeRefreshLayout = (MultiSwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());
        // initScrollListener ignores the layout manager it is given; addScrollListener reads the
        // manager back from layoutHelper.
        layoutHelper.setLayoutManagerListener(this::initScrollListener);
        layoutHelper.attach(getActivity(), recyclerView);

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AppSettings.getInstance().getSyncInProgress().observe(this, this::onSyncStateChanged);
    }

    /**
     * The value is unused. Any change of the sync-in-progress setting reloads the list and
     * rechecks whether pull-to-refresh may be enabled.
     */
    private void onSyncStateChanged(Boolean online) {
        refreshHistory();
    }

    private void initScrollListener(GridLayoutManager layoutManager) {
        addScrollListener();
    }

    private void addScrollListener() {
        // An existing listener is reused. onStop removes all scroll listeners and nulls this
        // field, so a later call builds a fresh listener with reset counters.
        if (scrollListener == null) {
            scrollListener = new EndlessScrollListener(layoutHelper.getLayoutManager()) {
                @Override
                public boolean onLoadMore(int offset) {
                    // With no further pages, no loading row is shown. EndlessScrollListener
                    // ignores the returned value either way.
                    if (!hasMore) {
                        Timber.d("not has next");
                        return true;
                    }

                    Timber.d("onLoadMore with offset %d", offset);
                    adapter.setLoading(true);
                    // The notify is posted rather than run directly, because onLoadMore is called
                    // from inside a RecyclerView scroll callback, where RecyclerView rejects
                    // adapter change notifications.
                    recyclerView.post(this::notifyAdapter);
                    return true;
                }

                private void notifyAdapter() {
                    adapter.notifyDataSetChanged();
                }
            };
        }

        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        // Runs before the bus is unregistered, so no listener from this start survives into the
        // next one.
        recyclerView.clearOnScrollListeners();
        scrollListener = null;
        BusProvider.getInstance().unregister(this);
        super.onStop();
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(horizontalSpace, verticalSpace));

        // The activity's floating button and menu are hidden without animation while history is
        // shown. Either may be absent from the activity layout, hence the null checks.
        final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);

        }

        final FloatingActionMenu fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            fabMenu.hideMenuButton(false);
        }

        // The fragment is passed as the adapter's item action listener, so clicks and long presses
        // come back to onItemClick and onItemLongClick.
        adapter = new HistoryAdapter(items, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHistory();
    }

    @Override
    public void onDestroyView() {
        layoutHelper.reset();
        super.onDestroyView();
    }

    @Subscribe
    public void onHistoryUpdated(HistoryUpdatedEvent event) {
        if (recyclerView != null) {
            // EventBus may deliver on the posting thread; posting to the view moves the reload
            // onto the UI thread. Events that arrive before the view exists are dropped.
            recyclerView.post(() -> loadHistory(event));
        }
    }

    private void loadHistory(HistoryUpdatedEvent event) {
        if (isVisible()) {
            // The event's flag decides whether paging is allowed for the reloaded list.
            // StopRefreshEvent then ends the pull-to-refresh spinner.
            hasMore = event.isRefreshing();
            // initLoader with id 0 returns the already created loader if there is one, and
            // forceLoad makes it load again regardless.
            getLoaderManager().initLoader(0, null, this).forceLoad();
            BusProvider.getInstance().post(new StopRefreshEvent());
        }
    }

    @Override
    public Loader<List<UsedHost>> onCreateLoader(int id, Bundle args) {
        return new UsedHostsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<UsedHost>> loader, List<UsedHost> data) {
        onHistoryLoaded(loader, data);
    }

    /**
     * Rebuilds the rows, inserting a header only when a host's relative date differs from the
     * previous host's. For example, hosts A and B with date d1 followed by C with date d2 give
     * [d1, A, B, d2, C]. Equal dates that are not adjacent each get their own header, so one
     * header per date needs date-ordered input.
     */
    public void onHistoryLoaded(Loader<List<UsedHost>> loader, List<UsedHost> data) {
        adapter.setLoading(false);
        // Clears the loading row and, when more pages exist, lets the scroll listener request
        // again.
        resetScrollListener();

        items.clear();
        String lastDate = null;
        for (UsedHost host : data) {
            if (lastDate == null) {
                lastDate = getRelativeDate(host);
                items.add(new HistoryAdapter.HistoryItem(lastDate));
            } else {
                String relativeDate = getRelativeDate(host);
                if (!lastDate.equals(relativeDate)) {
                    items.add(new HistoryAdapter.HistoryItem(relativeDate));
                    lastDate = relativeDate;
                }
            }
            items.add(new HistoryAdapter.HistoryItem(host));
        }

        adapter.notifyDataSetChanged();
        updateEmptyState();
        if (getActivity() != null) {
            // Invalidating the menu reruns onPrepareOptionsMenu, so the clear-all item follows the
            // new item count.
            getActivity().invalidateOptionsMenu();
        }
        // The hosts count is the number of UsedHost entries, not of rows, since headers are
        // excluded.
        AppSettings.getInstance().updateHostsCount(data.size());
    }

    private void resetScrollListener() {
        if (hasMore && scrollListener != null) {
            scrollListener.resetLoading();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<UsedHost>> loader) {
        items.clear();
    }

    /**
     * When action mode is off, a long press selects the item and starts action mode. When it is
     * already on, the press acts like a click and toggles that item.
     */
    @Override
    public boolean onItemLongClick(int position, OnCheckListener onCheckedClickListener) {
        adapter.setSelectedId(300L);
        if (!actionModeHelper.isActive()) {
            adapter.toggleSelection(position);
            onCheckedClickListener.onCheck(adapter.isSelected(position), adapter.getSelectedId());
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, onCheckedClickListener);
        }

        return true;
    }

    @Override
    public void onItemClick(int position, OnCheckListener checkListener) {
        // In action mode a click toggles selection. Deselecting the last item ends the mode;
        // otherwise invalidate reruns onPrepareActionMode to update the title and menu groups.
        if (actionModeHelper.isActive()) {
            adapter.setSelectedId(300L);
            adapter.toggleSelection(position);
            checkListener.onCheck(adapter.isSelected(position), adapter.getSelectedId());
            int count = adapter.getSelectedItemCount();
            if (count == 0) {
                actionModeHelper.getActionMode().finish();
            } else {
                actionModeHelper.getActionMode().invalidate();
            }
        } else {
            HistoryAdapter.HistoryItem item = items.get(position);
            // Rows whose view type is 0 are ignored, as are all clicks while no listener is set.
            if (null == listener || 0 == item.getViewType()) {
                return;
            }
            listener.notifyConnectionUsed(item.host, item.host.getId());
        }
    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener checkListener) {
        return onItemLongClick(position, checkListener);
    }

    @Override
    public int getItemType() {
        return R.string.history_title;
    }

    public void updateEmptyState() {
        boolean isEmpty = items == null || items.size() == 0;
        // The empty hint stays hidden while a refresh is in progress, even when the list is empty.
        emptyViewHelper.updateState(isEmpty && !swipeRefreshLayout.isRefreshing(), null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu before the history menu is
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_all_connections:
                showClearAllDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return actionModeHelper.onCreateMenu(getActivity(), mode, menu, getContextualMenuId());
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selectedPositions = adapter.getSelectedItems();
        // For example, three selected rows give the title "3 selected". The individual-item group
        // is visible only when exactly one row is selected.
        mode.setTitle(Integer.toString(selectedPositions.size()) + " selected");
        menu.setGroupVisible(R.id.menu_group_individual, selectedPositions.size() == 1);
        if (selectedPositions.size() == 1) {
            menu.setGroupVisible(R.id.menu_group_individual, true);
        } else {
            menu.setGroupVisible(R.id.menu_group_individual, false);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        List<Integer> list = adapter.getSelectedItems();
        // With nothing selected, the list scrolls to the top and the action is not consumed.
        if (list.size() == 0) {
            recyclerView.scrollToPosition(0);
            return false;
        }

        // Connect and add_to_host use only the first selected position. Delete collects every
        // selected position in deleteSelected.
        UsedHost data = items.get(list.get(0)).host;
        switch (item.getItemId()) {
            case R.id.delete:
                deleteSelected();
                break;

            case R.id.connect:
                listener.openTerminal(data);
                break;

            case R.id.add_to_host:
                listener.removeConnection(data);
                break;

            default:
                return false;
        }

        // Ends action mode after any handled action, which clears the selection in
        // onDestroyActionMode.
        mode.finish();
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.clear_all_connections) != null)
            menu.findItem(R.id.clear_all_connections).setVisible(items.size() > 0 ? true : false);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeHelper.clearSelection();
        ThemeHelper.updateStatusBar(getActivity());
        // The adapter is cleared and redrawn only when a selection remains.
        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelections();
            adapter.notifyDataSetChanged();
        }
    }

    public int getContextualMenuId() {
        return R.menu.history_contextual_menu;
    }

    private int getEmptyLayoutId() {
        return R.layout.history_empty_layout;
    }

    /**
     * Nothing is shown once the view is gone. The snackbar action restarts the clear-all flow.
     */
    private void showSyncSnackbar() {
        View view = getView();
        if (view == null) {
            return;
        }
        Snackbar.make(view, R.string.history_snackbar_message, Snackbar.LENGTH_LONG)
                .setAction(R.string.history_snackbar_action, this::onClearAllClicked)
                .show();
    }


    private void showClearAllDialog() {
        // handleClearAll receives the result of the online check.
        ConfirmDialogHelper.asyncOnlineChecker(getActivity(), this::handleClearAll);
    }

    /**
     * With sync enabled and offline, the snackbar is shown instead of the dialog. Otherwise a
     * confirmation opens whose OK and Cancel buttons both go to onDeleteConfirmed.
     */
    private Unit handleClearAll(Boolean isOnline) {
        if (AppSettings.getInstance().isSyncEnabled() && !isOnline) {
            showSyncSnackbar();
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ConnectionsDialogBuilder dialogBuilder = new ConnectionsDialogBuilder(builder);
        DialogInterface.OnClickListener listener = (di, i) -> onDeleteConfirmed(di, i);
        dialogBuilder.getClearHistoryDialog()
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create()
                .show();


        return null;
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Without sync, history items are deleted at once. With sync, deletion waits for a
            // second online check. HistoryUpdatedEvent is then posted before that check completes.
            // Its default constructor leaves isRefreshing false, so hasMore becomes false.
            if (!AppSettings.getInstance().isSyncEnabled()) {
                AppComponent.getInstance().getHistoryDBAdapter().deleteAllItems();
            } else {
                ConfirmDialogHelper.asyncOnlineChecker(getActivity(), this::onClearAllConfirmed);
            }
            BusProvider.getInstance().post(new HistoryUpdatedEvent());
        }
        dialog.cancel();
        dialog.dismiss();
    }

    private Unit onClearAllConfirmed(Boolean isOnline) {
        // The history is deleted on the server first, and locally only once the server confirms.
        if (isOnline) {
            RetrofitHelper.getRestInterfacev3().deleteAllHistory().enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                    if (response.isSuccessful()) {
                        AppComponent.getInstance().getHistoryDBAdapter().deleteAllItems();
                        BusProvider.getInstance().post(new HistoryUpdatedEvent());
                    } else {
                        // On an unsuccessful response or a network failure, local history is left
                        // untouched and the snackbar offers a retry.
                        showSyncSnackbar();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                    showSyncSnackbar();
                }
            });
        } else {
            showSyncSnackbar();
        }

        return null;
    }

    private void onClearAllClicked(View view) {
        showClearAllDialog();
    }

    /**
     * Receives the ids collected by deleteSelected. With sync enabled and offline, nothing is
     * deleted. Otherwise the listener deletes the ids, and the hosts count is then taken from the
     * non-deleted hosts in the hosts table.
     */
    private Unit deleteItems(long[] ids, Boolean isOnline) {
        if (AppSettings.getInstance().isSyncEnabled() && !isOnline) {
            showSyncSnackbar();
            return null;
        }

        listener.deleteItems(ids);
        AppSettings.getInstance().updateHostsCount(AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().size());
        return null;
    }

    private SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return this::postStartRefreshing;
    }

    private String getRelativeDate(UsedHost host) {
        // The creation time is parsed, then formatted relative to now. onHistoryLoaded compares
        // these strings to decide where headers go.
        return DateUtils2.formatRelative(DateUtils2.parseDate(host.getCreatedAt()).getTime()).toString();
    }

    private void postStartRefreshing() {
        BusProvider.getInstance().post(new StartRefreshEvent());
    }

    /**
     * Positions at or beyond the current item count are skipped. For example, a selection of [1,
     * 3] over 3 items yields only position 1's id. The array is built before the asynchronous
     * online check, so later list changes do not alter it.
     */
    public void deleteSelected() {
        List<Integer> positions = adapter.getSelectedItems();
        List<Long> localIds = new ArrayList<>();
        if (positions != null) {
            int itemCount = items.size();
            for (int i : positions) {
                if (i < itemCount) {
                    UsedHost host = items.get(i).host;
                    localIds.add(host.getId());
                }
            }
        }
        long[] ids = new long[localIds.size()];
        for (int i = 0; i < localIds.size(); i++) {
            ids[i] = localIds.get(i);
        }

        ConfirmDialogHelper.asyncOnlineChecker(getActivity(), online -> deleteItems(ids, online));
    }

    @Subscribe
    public void startRefreshing(StartRefreshEvent event) {
        // The history sync posts HistoryUpdatedEvent when done, which stops the spinner.
        AppComponent.getInstance().getSyncServiceHelper().startHistorySync(null, null);
    }

    @Subscribe
    public void stopRefreshing(StopRefreshEvent event) {
        // The view may not exist yet when the event arrives.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pull-to-refresh is enabled only when sync is on and the device is online, and in that case a
     * history sync starts at once. Otherwise swiping is disabled.
     */
    private Unit setRefreshEnabled(Boolean isOnline) {
        if (AppSettings.getInstance().isSyncEnabled() && isOnline) {
            swipeRefreshLayout.setEnabled(true);
            postStartRefreshing();
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        return null;
    }

    /**
     * Reloads local data immediately, then rechecks the online state, which may start a sync.
     */
    private void refreshHistory() {
        getLoaderManager().initLoader(0, null, this).forceLoad();
        ConfirmDialogHelper.asyncOnlineChecker(getActivity(), this::setRefreshEnabled);
    }

    /**
     * onItemClick ignores clicks while no listener is set.
     */
    public void setListener(ConnectionActions listener) {
        this.listener = listener;
    }


    /**
     * Posted by the swipe gesture and by setRefreshEnabled, and handled by startRefreshing.
     */
    public static class StartRefreshEvent {
    }

    /**
     * Posted by loadHistory after a reload, and handled by stopRefreshing to end the spinner.
     */
    public static class StopRefreshEvent {
    }

}
