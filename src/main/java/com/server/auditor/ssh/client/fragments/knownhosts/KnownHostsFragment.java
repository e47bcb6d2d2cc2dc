/*
 * Shows the locally stored known hosts as a searchable grid, with the aliases of saved hosts that
 * share each address, and lets the user select entries to delete them or turn one into a new
 * connection. Each onResume calls reloadData, which reads known hosts and saved hosts from the
 * database adapters, and filterHosts rebuilds the items list the adapter was built over. The
 * search menu item drives applyQuery and the searchActive flag. A long press starts a contextual
 * action mode whose actions go through the KnownHostsPresenter given to setPresenter.
 * Swipe-to-refresh starts a full sync, and the spinner follows the observed sync-in-progress flag.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.SelectionActionModeHelper;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.SearchMenuBinder;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.ToolbarColorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own ActionMode callback for the selection menu and as the item listener that
 * KnownHostsAdapter calls back on clicks.
 */
public class KnownHostsFragment extends Fragment implements ActionMode.Callback,
        ItemTyped, ItemActionListener
{

    private KnownHostsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The filtered list the adapter is built over in setupViews; adapter positions index into it,
     * so it is cleared and refilled in place rather than reassigned.
     */
    private List<KnownHostsAdapter.KnownHostItem> items = new ArrayList<>();
    /**
     * Full, unfiltered known-host list from the database; filterHosts always starts from it.
     */
    private List<KnownHost> knownHosts = new ArrayList<>();
    /**
     * Saved hosts, read only to build alias text in buildItem.
     */
    private List<Host> hosts = new ArrayList<>();
    private EmptyHintHelper emptyViewHelper = new EmptyHintHelper();
    private HostGridController recyclerHelper = new HostGridController();
    /**
     * Presenter supplied through setPresenter; receives host selection, new-connection and delete
     * requests.
     */
    private KnownHostsPresenter listener;
    private KnownHostsDBAdapter knownHostsDBAdapter = AppComponent.getInstance().getKnownHostsDBAdapter();
    private HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private SelectionActionModeHelper selectionHelper = new SelectionActionModeHelper();
    private Toolbar toolbar;
    /**
     * Current search text, reused by reloadData so a reload keeps the filter; cleared when search
     * collapses.
     */
    private String query = "";
    /**
     * True while the search action view is expanded; decides whether the search theme is restored
     * after action mode ends and whether reloadData rebuilds the options menu.
     */
    private boolean searchActive = false;

    /**
     * Joins the aliases of every saved host whose address equals addressOf(the known host's host).
     * The first match is appended as is, while later matches are appended only when non-empty,
     * with ", " in front: aliases "web", "", "db" give "web, db". If the first match has an empty
     * alias, the buffer stays empty, so a following "db" is appended without a comma.
     */
    private KnownHostsAdapter.KnownHostItem buildItem(KnownHost knownHost) {
        StringBuilder aliases = new StringBuilder();
        String knownHostHost = KnownHostsDBAdapter.addressOf(knownHost.getHost());
        for (Host host : hosts) {
            if (knownHostHost.equals(host.getHost())) {
                if (aliases.length() == 0) {
                    aliases.append(host.getAlias());
                } else {
                    if (!TextUtils.isEmpty(host.getAlias())) {
                        aliases.append(", ");
                        aliases.append(host.getAlias());
                    }
                }
            }
        }

        return new KnownHostsAdapter.KnownHostItem(knownHost, aliases.toString());
    }

    /**
     * The observed value is a boxed Boolean, so null is treated as not refreshing.
     */
    private void setRefreshing(Boolean isRefreshing) {
        swipeRefreshLayout.setRefreshing((isRefreshing != null && isRefreshing));
    }

    /**
     * Splits the query on whitespace and keeps every known host whose host text contains any
     * token, ignoring case; matches are ordered by token, then by list order, and each host is
     * listed once. For "10.0 example", hosts containing "10.0" come first, then the remaining ones
     * containing "example". An empty query keeps all hosts. A leading space yields an empty first
     * token, which every non-null host contains.
     */
    private void filterHosts(String query) {

        List<KnownHost> filtered = new ArrayList<>(knownHosts.size());

        if (TextUtils.isEmpty(query)) {
            filtered.addAll(knownHosts);
        } else {
            String[] queries = query.split("\\s+");
            for (String oneQuery : queries) {
                String lowerQuery = oneQuery.toLowerCase(Locale.getDefault());
                for (KnownHost knownHost : knownHosts) {
                    String host = knownHost.getHost();
                    if (host != null && host.toLowerCase(Locale.getDefault()).contains(lowerQuery) &&
                            !filtered.contains(knownHost)) {
                        filtered.add(knownHost);
                    }
                }
            }
        }

        // Refilled in place so the list object held since setupViews still reflects the result.
        this.items.clear();
        for (KnownHost knownHost : filtered) {
            items.add(buildItem(knownHost));
        }
        // The empty hint is given the query so it can tell "no results" apart from "no data".
        emptyViewHelper.updateState(items.size() == 0, query);
    }

    /**
     * Stores the query, refilters, and hands the same query to the adapter. The adapter is null
     * until onCreateView has run setupViews, so only the lists are updated before that.
     */
    private void applyQuery(String query) {
        this.query = query;
        filterHosts(query);
        if (adapter != null) {
            adapter.setQuery(query);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * On expand, switches the activity to the search theme, greys the toolbar, sets searchActive
     * and posts a hidden FragmentVisibilityEvent; collapseSearch undoes each of these.
     */
    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Search);
                ToolbarColorHelper.setToolbarColor(toolbar, android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.secondary_text));
                searchActive = true;
                BusProvider.getInstance().post(new FragmentVisibilityEvent(false));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                collapseSearch();
                return true;
            }
        };
    }

    /**
     * Restores the normal theme and white toolbar, refreshes the hint with no query and posts a
     * visible FragmentVisibilityEvent. The query is only cleared here; the next reloadData
     * refilters with it empty.
     */
    private void collapseSearch() {
        ThemeHelper.resetTheme(getActivity());
        ToolbarColorHelper.setToolbarColor(toolbar, android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.white));
        emptyViewHelper.updateState(items.size() == 0, null);
        searchActive = false;
        query = "";
        BusProvider.getInstance().post(new FragmentVisibilityEvent(true));
    }

    /**
     * Both submit and every text change call applyQuery, so the grid filters while the user types.
     */
    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                applyQuery(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                applyQuery(s);
                return true;
            }
        };
    }

    /**
     * Static so it can serve as the method reference returned by createRefreshListener.
     */
    private static void startSync() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return KnownHostsFragment::startSync;
    }

    /**
     * In selection mode, a tap toggles the item with a 300 ms check animation. When the last item
     * is deselected, the action mode ends and the search theme is reapplied if search is open;
     * otherwise invalidate reruns onPrepareActionMode to update the title and the add-to-host
     * action. Outside selection mode, the tap resets search state and forwards the known host to
     * the presenter.
     */
    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        if (selectionHelper.isActive()) {
            adapter.setAnimationDuration(300L);
            adapter.toggleSelection(position);
            listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());
            if (adapter.getSelectedItemCount() == 0) {
                selectionHelper.getActionMode().finish();
                if (searchActive) {
                    ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Search);
                    ToolbarColorHelper.setToolbarColor(toolbar, android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.secondary_text));
                }
            } else {
                selectionHelper.getActionMode().invalidate();
            }
        } else {
            if (searchActive) {
                collapseSearch();
            }
            KnownHostsAdapter.KnownHostItem hostItem = items.get(position);
            if (this.listener != null) {
                this.listener.onHostSelected(hostItem.knownHost);
            }
        }
    }

    /**
     * Applies grid spacing and padding, hides the activity's floating button and clears its menu
     * buttons, then creates the adapter over items. onCreateView relies on this to assign
     * recyclerView before recyclerHelper.attach.
     */
    protected void setupViews(View root) {
        recyclerView = root.findViewById(R.id.recycler_view);
        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(horizontalSpacing, verticalSpacing));
        int paddingLeftRight = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);

        FloatingActionButton fab = getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
        FloatingActionMenu menu = getActivity().findViewById(R.id.floating_action_menu);
        if (menu != null) {
            menu.removeAllMenuButtons();
            menu.hideMenuButton(false);
        }


        adapter = new KnownHostsAdapter(items, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void setPresenter(KnownHostsPresenter listener) {
        this.listener = listener;
    }

    /**
     * Reloads both lists from the database and refilters with the stored query, so aliases and
     * matches reflect current data. Selection is dropped because old positions no longer match the
     * rebuilt items.
     */
    public void reloadData() {
        this.knownHosts.clear();
        this.knownHosts.addAll(knownHostsDBAdapter.getKnownHostsItems());

        hosts.clear();
        hosts.addAll(hostsDBAdapter.getItemsForBaseAdapter());

        filterHosts(query);

        if (adapter != null) {
            adapter.clearSelection();
            adapter.setQuery("");
            adapter.notifyDataSetChanged();
        }
        // The options menu is rebuilt only while search is closed, so onPrepareOptionsMenu can
        // show or hide search for the new item count.
        if (getActivity() != null && !searchActive) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The first long press selects the item and starts the action mode. Once the mode is active, a
     * long press behaves like a tap and toggles the item. The press is always consumed.
     */
    @Override
    public boolean onItemLongClick(int position, OnCheckListener listener) {
        adapter.setAnimationDuration(300L);
        if (!selectionHelper.isActive()) {
            adapter.toggleSelection(position);
            listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());
            selectionHelper.start((AppCompatActivity) getActivity(), this);
        } else {
            onItemClick(position, listener);
        }
        return true;
    }

    @Override
    public int getItemType() {
        return R.string.known_hosts_identities;
    }

    /**
     * Selection from the adapter starts or extends the multi-select mode, the same as a long
     * press.
     */
    @Override
    public boolean onItemSelected(int position, OnCheckListener listener) {
        return onItemLongClick(position, listener);
    }

    protected int getEmptyLayoutRes() {
        return R.layout.known_hosts_empty_layout;
    }

    public int getContextMenuRes() {
        return R.menu.known_hosts_contextual_menu;
    }

    /**
     * Positions are read before the selection is cleared, then mapped through items to database
     * ids and passed to the presenter as a long[]. The positions stay valid because items is not
     * changed in between. The final notify removes the check marks.
     */
    public void deleteSelected() {
        List<Long> adapterIds = new ArrayList<>();
        List<Integer> selectedItems = adapter.getSelectedItemPositions();
        adapter.clearSelection();
        if (selectedItems != null) {
            for (int i : selectedItems) {
                adapterIds.add(items.get(i).knownHost.getId());
            }
            Long[] knownHostsIds = new Long[adapterIds.size()];
            adapterIds.toArray(knownHostsIds);
            listener.deleteKnownHosts(org.apache.commons.lang3.ArrayUtils.toPrimitive(knownHostsIds));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Handled actions finish the mode and return true; unknown ids return false and leave the mode
     * open.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                deleteSelected();
                break;
            case R.id.add_to_host:
                ThemeHelper.resetTheme(getActivity());
                // Taking the first position relies on onPrepareActionMode showing add_to_host only
                // when exactly one item is selected.
                int selectedKnownHost = adapter.getSelectedItemPositions().get(0);
                String knownHostText = items.get(selectedKnownHost).knownHost.getHost();
                String[] hostWithPort = knownHostText.startsWith("[") ? knownHostText.split("\\]:", 2)
                        : knownHostText.indexOf(':') == knownHostText.lastIndexOf(':')
                                ? knownHostText.split(":") : new String[] {knownHostText};
                // Strips the brackets left on the host by the first format, and from a portless
                // "[::1]", which does not match "]:".
                hostWithPort[0] = hostWithPort[0].replace("[", "").replace("]", "");
                Host host;
                // A port creates SshProperties holding only that port. An empty port part, as in
                // "[h]:", falls back to a host with no properties.
                if (hostWithPort.length > 1) {
                    if (!TextUtils.isEmpty(hostWithPort[1])) {
                        int port = Integer.parseInt(hostWithPort[1]);
                        SshProperties sshProperties = new SshProperties(port, null, null, null, null, null, null);
                        host = new Host(hostWithPort[0], null, sshProperties);
                    } else {
                        host = new Host(hostWithPort[0]);
                    }
                } else {
                    host = new Host(hostWithPort[0]);
                }

                listener.onConnectionSelected(host);
                break;
            default:
                return false;
        }
        mode.finish();
        return true;
    }

    /**
     * The toolbar comes from the activity, so the activity's layout must already be set when this
     * fragment is created.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        toolbar = getActivity().findViewById(R.id.toolbar);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return selectionHelper.onCreateMenu(getActivity(), mode, menu, getContextMenuRes());
    }

    /**
     * Inflates the grid menu and binds the search item through SearchMenuBinder with this
     * fragment's expand and query listeners.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            MenuItemImpl itemMenu = (MenuItemImpl) menu.findItem(R.id.search);
            if (itemMenu != null) {
                SearchMenuBinder binder = new SearchMenuBinder(getActivity(), itemMenu);
                binder.bind();
                binder.setOnActionExpandListener(createExpandListener());
                binder.setOnQueryTextListener(createQueryListener());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the fragment body into the generic grid layout's content frame. The empty view and
     * search hint are wired only when the layout provides a container for them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout content = root.findViewById(R.id.content_frame);
        ViewGroup fragmentBody = (ViewGroup) inflater.inflate(R.layout.known_hosts_recycler_fragment, content);
        ViewGroup emptyViewContainer = fragmentBody.findViewById(R.id.empty_view_container);
        if (getEmptyLayoutRes() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutRes(), emptyViewContainer);
            emptyViewHelper.setView(emptyView);
            emptyViewHelper.setHintRes(R.string.empty_hint_known_hosts);
            emptyViewHelper.setHintView((TextView) root.findViewById(R.id.search_hint));
        }

        setupViews(root);

        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());

        // Must run after setupViews, which assigns recyclerView; onDestroyView pairs it with
        // reset.
        recyclerHelper.attach(getActivity(), recyclerView);

        // The observation is tied to this fragment as lifecycle owner and keeps the spinner in
        // step with sync.
        AppSettings.getInstance().getSyncInProgress().observe(this, this::setRefreshing);

        return root;
    }

    /**
     * Resets the theme that selection mode changed, then reapplies the search look if search is
     * still open. The adapter is cleared only if items are still selected, for example when the
     * mode is closed with back rather than through the last deselection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionHelper.clearSelection();
        ThemeHelper.resetTheme(getActivity());
        if (searchActive) {
            ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Search);
            ToolbarColorHelper.setToolbarColor(toolbar, android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.secondary_text));
        }
        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        recyclerHelper.reset();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * add_to_host is shown only for a single selection whose known host is not already among the
     * saved hosts. The title is the count followed by the selected label, for example "3" plus
     * that string.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selectedItems = adapter.getSelectedItemPositions();
        if (selectedItems.size() == 1 && !items.get(selectedItems.get(0)).knownHost.getIsInHosts()) {
            menu.findItem(R.id.add_to_host).setVisible(true);
        } else {
            menu.findItem(R.id.add_to_host).setVisible(false);
        }
        mode.setTitle(Integer.toString(selectedItems.size()) + getString(R.string.selected));
        return true;
    }

    /**
     * Search is hidden when the current items list is empty; that list is the filtered one.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null) {
            MenuItem item = menu.findItem(R.id.search);
            item.setVisible(items.size() > 0);
        }
    }

    /**
     * Swipe refresh is enabled only when sync is enabled. The data reloads on every resume so
     * changes made elsewhere appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AppSettings.getInstance().isSyncEnabled()) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        reloadData();
    }

}
