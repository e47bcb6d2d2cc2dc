/*
 * Shows the command history of the active terminal session as a side-panel list and lets the user
 * save chosen commands as snippets. A session switch event copies that session's commands into the
 * commands field, CommandsProvider hands them to a SnippetListLoader, and onLoadFinished feeds the
 * result through updateList into the adapter and the empty hint. A tap runs a command through the
 * execute listener. A long press or the create-snippet menu item opens an action mode for
 * selecting items instead, and its save item posts each selected item to the snippet API and
 * broadcasts a SnippetCreatedEvent. The fragment listens on the event bus from onCreate until
 * onDestroy.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.snippets.SnippetCreatedEvent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.panel.ItemClickListener;
import com.server.auditor.ssh.client.ssh.terminal.panel.SelectionModeListener;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.ssh.terminal.panel.SnippetExecuteListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SessionSwitchedEvent;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.sort.SortMenuHelper;

import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CommandHistoryFragment extends Fragment implements
        ActionMode.Callback,
        SidePanelPage,
        LoaderManager.LoaderCallbacks {

    /**
     * Set to true in onCreateActionMode and to false in onDestroyActionMode, so it follows the
     * life of the action mode itself.
     */
    private boolean inSelectionMode = false;

    /**
     * Starts true so that an empty list does not show the empty hint before the first load has
     * delivered; onHistoryLoaded clears it.
     */
    private boolean loading = true;
    /**
     * While true, onResume skips loading and leaves the reload to reloadIfNeeded, which clears the
     * flag.
     */
    private boolean needsReload = false;

    private SnippetExecuteListener listener;

    private EmptyHintHelper emptyViewHelper = new EmptyHintHelper();
    private CommandHistoryAdapter adapter;

    private ActionMode actionMode;
    /**
     * Not copied into the loader: CommandsProvider reads this field at each load, so replacing it
     * (setCommands or a session switch) takes effect on the next load.
     */
    private List<String> commands;

    /**
     * True from the moment startSelectionMode opens the action mode until the first selection
     * change. This keeps a mode that was opened with nothing selected (for example from the menu)
     * from being closed by the empty-selection check in onItemLongClick.
     */
    private boolean selectionPending;
    /**
     * Built in onCreate; it keeps the sort choice under "history_sort_type" and calls startLoader
     * when the choice changes.
     */
    private SortMenuHelper sortHelper;

    // Stretches the action mode bar to the toolbar width and pins it to the top right corner.
    private void alignActionModeView(ActionMode mode) throws Exception {
        // The action bar view is a private field of StandaloneActionMode, so it is read by
        // reflection. Any other ActionMode type, a missing field, or non-FrameLayout params make
        // this throw, and onCreateActionMode catches the exception.
        StandaloneActionMode sam = (StandaloneActionMode) mode;
        Field field = StandaloneActionMode.class.getDeclaredField("mContextView");
        field.setAccessible(true);
        View mContextView = (View) field.get(sam);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContextView.getLayoutParams();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        layoutParams.width = toolbar.getWidth();
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        mContextView.setLayoutParams(layoutParams);
    }

    /**
     * Saving both stores the item through the snippet API adapter and posts SnippetCreatedEvent,
     * which TerminalSnippetsFragment handles by refreshing its list.
     */
    private void saveSnippet(SnippetItem si) {
        SnippetDBModel model = new SnippetDBModel(si.getTitle(), si.getScript());
        AppComponent.getInstance().getSnippetApiAdapter().postItem(model);
        BusProvider.getInstance().post(new SnippetCreatedEvent(si));
    }

    /**
     * A long press toggles the item and opens selection mode if it is not already open. Example:
     * with the mode closed, a long press on row 4 selects it, opens the mode and sets
     * selectionPending. One item is selected, so the title is refreshed and the pending flag is
     * cleared. A second long press on row 4 then leaves zero selected with no pending flag, and
     * the mode closes.
     */
    private SelectionModeListener createSelectionListener() {
        return new SelectionModeListener() {
            @Override
            public boolean onItemLongClick(int position) {
                adapter.toggleSelection(position);
                adapter.notifyItemChanged(position);

                startSelectionMode();
                if (adapter.getSelectedItemCount() == 0 && !selectionPending) {
                    actionMode.finish();
                    adapter.notifyDataSetChanged();

                } else {
                    actionMode.invalidate();
                    selectionPending = false;
                }

                return true;
            }
        };
    }

    @NonNull
    private ItemClickListener createItemClickListener() {
        return new ItemClickListener() {

            @Override
            public void onItemClick(int position) {
                if (inSelectionMode) {
                    selectionPending = false;
                    adapter.toggleSelection(position);
                    adapter.notifyItemChanged(position);
                    if (adapter.getSelectedItemCount() == 0) {
                        actionMode.finish();
                        adapter.notifyDataSetChanged();
                    } else {
                        actionMode.invalidate();
                    }
                } else {
                    SnippetItem snippetItem = adapter.getItem(position);
                    if (listener != null) {
                        listener.onExecute(snippetItem);
                    }
                }
            }
        };
    }

    /**
     * initLoader with id 2 creates the loader through onCreateLoader only the first time and
     * otherwise returns the existing one. Callers that need fresh data also call onContentChanged
     * on the result.
     */
    private Loader startLoader() {
        return getLoaderManager().initLoader(2, null, this);
    }

    public void onHistoryLoaded(Loader<List<SnippetItem>> loader, List<SnippetItem> loaded) {
        // Cleared before updateList so that an empty result now shows the empty hint.
        loading = false;
        updateList(loaded);
    }

    protected void initRecyclerView(View rootView) {
        // The adapter must exist before updateList, getItemCount or onCreateOptionsMenu run,
        // because each of them dereferences it.
        adapter = new CommandHistoryAdapter(createItemClickListener(), createSelectionListener());

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.listView);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new HistoryItemDecoration(getActivity()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    public void setExecuteListener(SnippetExecuteListener listener) {
        this.listener = listener;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    public boolean isNeedsReload() {
        return needsReload;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
    }

    public int getEmptyLayoutRes() {
        return R.layout.command_history_empty_layout;
    }

    /**
     * The hint is shown only for an empty list once loading has finished.
     */
    protected void updateList(List<SnippetItem> list) {
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
        emptyViewHelper.updateState(list.isEmpty() && !loading, null);
    }

    @Override
    public int getItemType() {
        return R.string.history_title;
    }

    @Override
    public void clearSelection() {
        // actionMode is set only after startSelectionMode has run, so this branch depends on a
        // mode having been started.
        if (inSelectionMode || adapter.getSelectedItemCount() > 0) {
            selectionPending = false;
            adapter.clearSelections();
            actionMode.finish();
            adapter.notifyDataSetChanged();
        }
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    protected void startSelectionMode() {
        // The guard stops a second action mode from opening. selectionPending is set before the
        // mode starts, so the caller's empty check sees it.
        if (!inSelectionMode) {
            selectionPending = true;
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);

            adapter.enableSelectionMode();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the history of the current session again.
     */
    public void refresh() {
        // onContentChanged forces a new load even when initLoader returned an existing loader that
        // already holds data.
        startLoader().onContentChanged();
    }

    @Override
    public void reloadIfNeeded() {
        // The flag is cleared before loading, so each setNeedsReload(true) causes at most one
        // reload here.
        if (isNeedsReload()) {
            setNeedsReload(false);
            startLoader();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // These are adapter positions, which are used directly with adapter.getItem below.
        List<Integer> selected = adapter.getSelectedItems();

        if (item.getItemId() == R.id.save) {
            int selectedSnippers = selected.size();
            if (selectedSnippers > 0) {
                String template = getActivity().getResources().getString(R.string.command_has_been_saved_plurals);
                // The selected count fills the template's placeholder; for example, three selected
                // items format the template with 3.
                String msg = MessageFormat.format(template, selectedSnippers);

                for (Integer i : selected) {
                    saveSnippet(adapter.getItem(i));
                }

                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
            // The mode closes even when nothing was selected, and onDestroyActionMode then clears
            // the selection.
            mode.finish();
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        sortHelper = new SortMenuHelper(getActivity(), "history_sort_type", () -> startLoader());

        // Registration lets onSessionSwitched receive events; onDestroy unregisters it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        inSelectionMode = true;
        android.view.MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.editor_menu, menu);

        // Entering selection mode switches to the selection theme and fades the tab layout
        // background in over 200 ms. onDestroyActionMode reverses this over 100 ms.
        ThemeHelper.applyTheme(getActivity(), ThemeHelper.Theme.Selection);

        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        BusProvider.getInstance().post(new ToggleState(true));
        // The cast depends on tab_layout_background, set just above, being a transition drawable.
        TransitionDrawable drawable = ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground());
        drawable.startTransition(200);

        // A failed alignment is only logged; the mode is still created with its default layout.
        try {
            alignActionModeView(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public Loader<List<SnippetItem>> onCreateLoader(int id, Bundle args) {
        // CommandsProvider gives the loader live access to the fragment's commands field instead
        // of a snapshot.
        return new SnippetListLoader(getActivity(), new CommandsProvider());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        sortHelper.addMenuItems(menu, inflater);
        inflater.inflate(R.menu.terminal_history_contextual_menu, menu);

        MenuItem createItem = menu.findItem(R.id.create_snippet);

        // The create-snippet item is hidden when the adapter is empty at the time the menu is
        // built.
        if (adapter.getItemCount() < 1) {
            createItem.setVisible(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_commands_list_layout, container, false);
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.empty_view_container);

        // The empty hint is set up only when the layout has a container for it, and it starts
        // hidden.
        if (getEmptyLayoutRes() != 0 && viewGroup != null) {
            emptyViewHelper.setView(inflater.inflate(getEmptyLayoutRes(), viewGroup));
            emptyViewHelper.setHintRes(R.string.empty_hint_command_history);
            emptyViewHelper.updateState(false, null);
        }

        // The recycler view is set up before the view is returned, so the adapter exists before
        // any loader callback arrives.
        initRecyclerView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        inSelectionMode = false;
        // Resets the selection, the theme, the tab background and the toggle state that
        // onCreateActionMode set.
        adapter.clearSelections();
        adapter.notifyDataSetChanged();
        ThemeHelper.resetTheme(getActivity());
        TransitionDrawable drawable = ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground());
        drawable.reverseTransition(100);
        BusProvider.getInstance().post(new ToggleState(false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_type:
                sortHelper.showSortDialog(getActivity());
                return true;

            case R.id.create_snippet:
                startSelectionMode();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int selectedItems = adapter.getSelectedItemCount();
        // The title changes with the count: a plain prompt for zero, and a formatted title with
        // the number otherwise.
        if (selectedItems == 0) {
            mode.setTitle(getString(R.string.history_commands_add_to_snippets));
        } else {
            mode.setTitle(getString(R.string.history_commands_add_to_snippets_d, selectedItems));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a reload is pending, loading is left to reloadIfNeeded.
        if (!isNeedsReload()) {
            startLoader();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // A reset shows an empty list; the hint appears only if loading is already false.
        updateList(new ArrayList<SnippetItem>());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks interface is used raw, so the data arrives as Object and is cast to the
        // loader's item list.
        onHistoryLoaded(loader, (List<SnippetItem>) data);
    }

    @Subscribe
    public void onSessionSwitched(SessionSwitchedEvent event) {
        // If the session has no active connection, the current commands and list stay unchanged.
        ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(event.getSessionId());
        if (activeConnection != null) {
            commands = activeConnection.getHistoryCommands();
            startLoader().onContentChanged();
        }
    }

    // Gives the loader the commands of the currently active session.
    class CommandsProvider {
        /**
         * Returns the field as it is when called, so every load sees the latest assignment.
         */
        List<String> getCommands() {
            return commands;
        }
    }
}
