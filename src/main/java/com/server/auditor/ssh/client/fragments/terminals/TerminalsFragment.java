/*
 * Shows the active terminal connections as a list or a grid and lets the user open them,
 * disconnect them or act on them through a contextual action mode with multi-selection. The
 * connections list is shared by reference with the adapter. refreshConnections clears it, reloads
 * it from SessionManager and notifies the adapter, and onPause empties it again. onResume
 * refreshes before registering on the event bus, whose session events trigger further refreshes
 * until onPause unregisters. The view mode is restored from preferences in onCreate, toggled from
 * the options menu and saved by ordinal in onDestroyView.
 */
package com.server.auditor.ssh.client.fragments.terminals;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.f.ViewModeHolder;
import com.server.auditor.ssh.client.connection.events.EventMarkerTwo;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.QuickConnectListener;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.fragments.layout.LayoutUtils;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.navigation.HotkeyHandler;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TerminalsFragment extends Fragment implements ActionMode.Callback, ItemTyped, TerminalsAdapter.TerminalItemListener {

    /**
     * The adapter reads this same list, so every change made here must be followed by an adapter
     * notify call.
     */
    protected List<TerminalsAdapter.TerminalItem> connections = new ArrayList<>();
    protected TerminalsAdapter adapter;
    protected RecyclerView recyclerView;

    private QuickConnectListener quickConnectListener;
    private SessionActions actionListener;
    /**
     * Attached to the recycler in onCreateView and reset in onDestroyView.
     */
    private HostGridController emptyStateHelper = new HostGridController();
    /**
     * Shows the empty-terminals hint whenever refreshConnections finds no rows.
     */
    private EmptyHintHelper emptyStateView = new EmptyHintHelper();
    /**
     * Kept in a field so a view mode toggle can change its vertical spacing without adding a
     * second decoration.
     */
    private GridSpacingDecoration spacingDecoration;
    private SharedPreferences prefs;

    /**
     * Replaced in onCreate by the stored preference before any view exists.
     */
    private ViewModeHolder.ViewMode viewMode = ViewModeHolder.ViewMode.LIST_MODE;

    protected SelectionActionModeHelper actionModeHelper = new SelectionActionModeHelper();

    private void initQuickConnect(View view) {
        ViewGroup quickConnectBtn = (ViewGroup) view.findViewById(R.id.quick_connect_cli_layout);
        LayoutUtils.applyFullWidth(view, quickConnectBtn);
    }

    private void onQuickConnectClick(View rootView, View clickedView) {
        // The listener receives the CLI layout found in the root view, not the clicked view;
        // clicks do nothing while no listener is set.
        if (quickConnectListener != null) {
            quickConnectListener.onQuickConnect(rootView.findViewById(R.id.quick_connect_cli_layout));
        }
    }

    private void setupViews(final View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);

        // Grid mode uses the taller preview spacing; onOptionsItemSelected swaps the value when
        // the mode changes later.
        if (viewMode == ViewModeHolder.ViewMode.GRID_MODE)
            verticalSpacing = getResources().getDimensionPixelSize(R.dimen.terminal_preview_vertical_space_grid);

        spacingDecoration = new GridSpacingDecoration(horizontalSpacing, verticalSpacing);
        recyclerView.addItemDecoration(spacingDecoration);

        initQuickConnect(rootView);

        // The floating button and menu are looked up in the activity, not in this fragment's view,
        // and are hidden without animation; either may be absent, hence the null checks.
        FloatingActionButton fab = (FloatingActionButton) this.getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
        FloatingActionMenu menu = (FloatingActionMenu) this.getActivity().findViewById(R.id.floating_action_menu);
        if (menu != null) {
            menu.removeAllMenuButtons();
            menu.hideMenuButton(false);
        }
        // The adapter takes the current view mode here, and refreshConnections applies it again
        // after every toggle.
        adapter = createAdapter();
        adapter.setGridMode(viewMode == ViewModeHolder.ViewMode.GRID_MODE);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        rootView.findViewById(R.id.quick_connect_layout).setOnClickListener(v -> onQuickConnectClick(rootView, v));
    }

    private void placeholder() {
    }

    private int getEmptyLayoutRes() {
        return R.layout.terminals_empty_layout;
    }

    private void disconnectAllSessions() {
        SessionManager.getInstance().disconnectAllTerminalSessions();
    }

    /**
     * Overridable factory that passes this fragment as the row listener and shares the connections
     * list with the adapter.
     */
    protected TerminalsAdapter createAdapter() {
        return new TerminalsAdapter(connections, this);
    }

    @Override
    public void onDisconnectAt(int position) {
        // A stale position past the end of the list is ignored.
        if (connections.size() <= position) {
            return;
        }
        TerminalsAdapter.TerminalItem item = connections.get(position);
        // Any open selection mode is ended before the session is closed.
        if (actionModeHelper.isActive()) {
            actionModeHelper.finishActionMode();
        }
        SessionManager.getInstance().disconnectTerminalSession((int) item.connection.getId(), true);
    }

    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        // In action mode a click toggles the selection instead of opening the session. The row's
        // listener gets the new checked state and the 300 ms duration. The mode ends once nothing
        // is selected; otherwise it is invalidated so onPrepareActionMode recomputes the menu. For
        // example, with rows 1 and 3 selected, clicking row 3 leaves one selection, and the
        // single-item group appears.
        if (actionModeHelper.isActive()) {
            adapter.setDuration(300L);
            adapter.toggleSelection(position);
            listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());
            if (adapter.getSelectedItemCount() == 0)
                actionModeHelper.getActionMode().finish();
            else
                actionModeHelper.getActionMode().invalidate();
        } else {
            // Outside action mode, an out-of-range position is ignored; otherwise the session is
            // opened through actionListener if one is set.
            if (connections.size() <= position) {
                return;
            }
            TerminalsAdapter.TerminalItem item = connections.get(position);
            if (actionListener != null) {
                actionListener.openActiveSession(item.connection, (int) item.connection.getId());
            }
        }
    }

    public void setQuickConnectListener(QuickConnectListener quickConnectListener) {
        this.quickConnectListener = quickConnectListener;
    }

    public void setActionListener(SessionActions actionListener) {
        this.actionListener = actionListener;
    }

    protected List<ActiveConnection> getActiveConnections() {
        return SessionManager.getInstance().getActiveTerminalConnection();
    }

    @Override
    public boolean onItemLongClick(int position, OnCheckListener listener) {
        adapter.setDuration(300L);

        // The first long press selects the row and starts action mode with this fragment as the
        // callback. Later long presses act like clicks, and the event is always reported as
        // handled.
        if (!actionModeHelper.isActive()) {
            adapter.toggleSelection(position);
            listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());
            actionModeHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, listener);
        }

        return true;
    }

    @Override
    public int getItemType() {
        return R.string.connections_fragment;
    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener listener) {
        // Selection through this path behaves exactly like a long press.
        return onItemLongClick(position, listener);
    }

    public int getContextMenuRes() {
        return R.menu.connections_contextual_menu;
    }

    /**
     * Flips between list and grid, and any other mode falls back to list. Only the field changes
     * here, so callers must update the adapter and the spacing themselves, as
     * onOptionsItemSelected does.
     */
    public ViewModeHolder.ViewMode toggleViewMode() {
        switch (viewMode) {
            case LIST_MODE:
                viewMode = ViewModeHolder.ViewMode.GRID_MODE;
                break;
            case GRID_MODE:
                viewMode = ViewModeHolder.ViewMode.LIST_MODE;
                break;
            default:
                viewMode = ViewModeHolder.ViewMode.LIST_MODE;
        }

        return viewMode;
    }

    protected void loadConnections() {
        // Appends without clearing, so callers clear the list first, as refreshConnections does.
        for (ActiveConnection connection : getActiveConnections()) {
            connections.add(new TerminalsAdapter.TerminalItem(connection));
        }
    }

    public void refreshConnections() {
        // Clears and reloads the rows, reapplies grid mode to the adapter in case toggleViewMode
        // changed it, and redraws. The adapter is still null before onCreateView. The empty hint
        // follows the new size, so zero active sessions shows it.
        connections.clear();
        loadConnections();

        if (adapter != null) {
            adapter.setGridMode(viewMode == ViewModeHolder.ViewMode.GRID_MODE);
            adapter.notifyDataSetChanged();
        }

        emptyStateView.updateState(connections.size() == 0, null);
    }

    public void deleteSelected() {
        // Positions are read before the selection is cleared and are then mapped to connection
        // ids. Rows with a null connection are dropped: selecting positions 0 and 2, where row 2
        // has no connection, deletes one id.
        List<Integer> selectedIds = adapter.getSelectedItems();

        adapter.clearSelections();

        List<Long> ids = new ArrayList<>();
        for (int index : selectedIds) {
            ActiveConnection connection = connections.get(index).connection;
            if (connection != null) {
                ids.add(connection.getId());
            }
        }

        // Unboxes the ids into the primitive array that deleteItems takes.
        long[] connectionsToDelete = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            connectionsToDelete[i] = ids.get(i);
        }
        actionListener.deleteItems(connectionsToDelete);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<Integer> selected = adapter.getSelectedItems();
        // Every action except delete uses only the first selected row; with no selection nothing
        // runs and true is still returned.
        if (selected.size() > 0) {
            TerminalsAdapter.TerminalItem connection = connections.get(selected.get(0));
            ActiveConnection activeConnection = connection.connection;

            // A row without a connection just closes the mode.
            if (activeConnection == null) {
                mode.finish();
                return true;
            }
            switch (item.getItemId()) {
                case R.id.add_to_host:
                    actionListener.closeConnection(connection.connection);
                    break;
                case R.id.close_connection:
                    SessionManager.getInstance().disconnectTerminalSession((int) activeConnection.getId(), true);
                    break;
                case R.id.connect:
                    actionListener.startSession(connection.connection);
                    break;
                case R.id.duplicate:
                    actionListener.openConnection(connection.connection);
                    break;
                case R.id.delete:
                    deleteSelected();
                    break;
                // Unknown items return false and leave the mode open; handled items finish it.
                default:
                    return false;
            }
            mode.finish();
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        prefs = AppComponent.getInstance().getPreferences();
        // The stored value is a ViewMode ordinal written in onDestroyView; the integer resource
        // supplies it on first run.
        int defaultViewModeIndex = prefs.getInt("LastViewMode", getResources().getInteger(R.integer.default_view_mode));
        viewMode = ViewModeHolder.ViewMode.values()[defaultViewModeIndex];
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean created = actionModeHelper.onCreateMenu(getActivity(), mode, menu, getContextMenuRes());
        // The menu is shared with the host list, whose Edit a session has no use for.
        menu.removeItem(R.id.edit);
        return created;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.terminals_menu, menu);
        MenuItem changeViewItem = menu.findItem(R.id.change_view);
        // The icon shows the mode a tap would switch to: the grid icon in list mode and the list
        // icon in grid mode.
        if (changeViewItem != null && viewMode != null) {
            if (viewMode.equals(ViewModeHolder.ViewMode.LIST_MODE)) {
                changeViewItem.setIcon(R.drawable.ic_view_module);
            } else {
                changeViewItem.setIcon(R.drawable.ic_format_list_bulleted);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);

        FrameLayout rootFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);

        // With a parent given, inflate attaches the layout and returns the parent, so the empty
        // container is searched within content_frame.
        View recyclerViewLayout = inflater.inflate(R.layout.terminals_recycler_layout, rootFrame);
        ViewGroup emptyContainer = (ViewGroup) recyclerViewLayout.findViewById(R.id.empty_view_container);

        // The empty hint is set up only when the layout provides an empty container.
        if (getEmptyLayoutRes() != 0 && emptyContainer != null) {
            emptyStateView.setView(inflater.inflate(getEmptyLayoutRes(), emptyContainer));
            emptyStateView.setHintRes(R.string.empty_terminals_hint_text);
        }

        // setupViews assigns recyclerView, so it must run before emptyStateHelper.attach receives
        // it.
        setupViews(rootView);
        placeholder();
        emptyStateHelper.attach(getActivity(), recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears both the helper's selection and the adapter's, redrawing only when rows were
        // still selected.
        actionModeHelper.clearSelection();
        ThemeHelper.resetStatusBar(getActivity());
        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelections();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        emptyStateHelper.reset();
        super.onDestroyView();
        // The saved ordinal is what onCreate reads back the next time the fragment is created.
        prefs.edit().putInt("LastViewMode", viewMode.ordinal()).apply();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onNewItemEvent(HotkeyHandler.HotkeyEvent event) {
        // The hotkey opens quick connect with no anchor view and posts a toast event for the
        // activity to show.
        quickConnectListener.onQuickConnect(null);
        BusProvider.getInstance().post(new SshNavigationDrawerActivity.HotkeysToastEvent(getString(R.string.hotkey_quickconnect_toast)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.change_view:
                // After toggling, the icon and the vertical spacing follow the new mode, and
                // refreshConnections pushes the mode into the adapter.
                switch (toggleViewMode()) {
                    case LIST_MODE:
                        item.setIcon(R.drawable.ic_view_module);
                        spacingDecoration.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_space_grid));
                        break;
                    case GRID_MODE:
                        item.setIcon(R.drawable.ic_format_list_bulleted);
                        spacingDecoration.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.terminal_preview_vertical_space_grid));
                        break;
                }
                refreshConnections();
                return true;
            case R.id.close_all_connections:
                // onPrepareOptionsMenu enables close-all only while at least one terminal session
                // exists.
                disconnectAllSessions();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Unregistering first stops session events from refilling the list, which stays empty
        // until onResume reloads it.
        BusProvider.getInstance().unregister(this);
        connections.clear();
        adapter.notifyDataSetChanged();
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selected = adapter.getSelectedItems();
        // Individual actions show only when exactly one row is selected. close_connection is shown
        // only when that connection's id matches a live terminal session id, and add_to_host only
        // when the connection has no host id.
        if (selected.size() == 1) {
            ActiveConnection connection = connections.get(selected.get(0)).connection;

            // A row without a connection leaves the menu as it is.
            if (connection == null) {
                return true;
            }

            menu.setGroupVisible(R.id.menu_group_individual, true);

            menu.findItem(R.id.close_connection).setVisible(false);
            menu.findItem(R.id.add_to_host).setVisible(connection.getHostId() == null);

            for (int id : SessionManager.getInstance().getTerminalSessionIds()) {
                if (id == connection.getId()) {
                    menu.findItem(R.id.close_connection).setVisible(true);
                }
            }
        } else {
            menu.setGroupVisible(R.id.menu_group_individual, false);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem closeAllItem = menu.findItem(R.id.close_all_connections);
        // Disabled while no terminal session is open.
        if (closeAllItem != null)
            closeAllItem.setEnabled(SessionManager.getInstance().getTerminalSessionIds().size() > 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded before registering, so it is current when bus events start
        // arriving.
        refreshConnections();
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onSessionStorageServiceConnected(SessionManager.OnSessionStorageServiceConnectedEvent event) {
        // Session storage becoming available triggers a full reload of the rows.
        refreshConnections();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void updateCurrentConnections(EventMarkerTwo event) {
        // This event also triggers a full reload of the rows.
        refreshConnections();
    }

}
