/*
 * Shows the stored key groups as a list whose rows can be dragged, and keeps the database in step
 * with it. reloadGroups reads the groups not marked deleted, sorts them by their stored order and
 * hands them to ShortcutGroupsAdapter. A drag rewrites sort orders inside the adapter's list, and
 * when the row is released saveOrder writes back each group whose order changed. A delete removes
 * the group from the database and from the adapter's list. The list is rebuilt when the view is
 * created, after a reset from the menu, and when the shared view model reports that the creation
 * dialog saved a group.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The groups of four keys shown above the terminal keyboard: drag a row to reorder, delete a
 * row, add a group with the floating button, or restore the default groups from the menu.
 */
public class ShortcutsFragment extends Fragment implements ItemTyped, DragStartListener, DeleteListener {

    /**
     * This is the id of the reset menu item, which onOptionsItemSelected matches against.
     */
    private static final int MENU_RESET = Menu.FIRST;

    /**
     * This is obtained from AppComponent while the fragment is constructed, before any lifecycle
     * method runs.
     */
    private final ShortcutsTrainDBAdapter dbAdapter = AppComponent.getInstance().getShortcutsTrainDBAdapter();
    /**
     * The adapter is created in onCreateView. reloadGroups, saveOrder and onDelete all use it, so
     * they can only run once the view exists.
     */
    private ShortcutGroupsAdapter adapter;
    /**
     * It is kept so that onStartDrag can start a drag on the holder whose anchor was touched.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Called by ShortcutsFragmentObserver when the creation dialog saved a group.
     */
    public static void handleChanged(ShortcutsFragment fragment, Boolean created) {
        // The value may be null, for example when the LiveData has no value yet. Only true reloads
        // the list; false and null are ignored.
        if (created != null && created) {
            fragment.reloadGroups();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public int getItemType() {
        return R.string.shortcuts_title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment serves as both the drag listener and the delete listener.
        adapter = new ShortcutGroupsAdapter(this, this);
        recyclerView.setAdapter(adapter);
        // Rows move only up or down. The swipe flags are 0, so rows are never swiped away, and
        // onSwiped has nothing to do.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Returning the adapter's true tells ItemTouchHelper that the move happened, so it
                // keeps tracking the dragged row at its new position.
                return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Dragging starts from the row's drag anchor only.
                return false;
            }

            @Override
            public void clearView(RecyclerView view, RecyclerView.ViewHolder viewHolder) {
                super.clearView(view, viewHolder);
                // clearView runs when the dragged row is let go. Saving here writes the order once
                // per drag instead of on every onMove step.
                saveOrder();
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to the activity, so the creation dialog under the same activity
        // gets the same instance. Observing with this ties the observer to the fragment's
        // lifecycle.
        ViewModelProviders.of(getActivity()).get(CreateShortcutsViewModel.class)
                .getShortcutsCreate().observe(this, new ShortcutsFragmentObserver(this));
        // The adapter already exists here, because onCreateView runs before this.
        reloadGroups();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The floating button belongs to the activity, so its icon and click action are set again
        // on each resume. If the layout has no such button, this step is skipped.
        FloatingActionButton addButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (addButton != null) {
            addButton.setImageResource(R.drawable.fab_add);
            addButton.setOnClickListener(v -> openCreateDialog());
            addButton.show(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, MENU_RESET, Menu.NONE, R.string.reset);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_RESET) {
            // The default groups are written to the database first, and the list is then rebuilt
            // from it.
            ShortcutsTrainUtils.loadDefaultShortcuts(true);
            reloadGroups();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On tablets the creation screen is a dialog; on phones it replaces this list and closes by
     * popping the back stack.
     */
    private void openCreateDialog() {
        CreateShortcutsDialog dialog = new CreateShortcutsDialog();
        if (getResources().getBoolean(R.bool.isTablet)) {
            dialog.show(getFragmentManager(), "create_shortcuts");
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, dialog)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void reloadGroups() {
        // The groups are sorted in ascending stored order. Collections.sort is stable, so groups
        // with equal orders keep the sequence the database returned.
        List<ShortcutsTrainDBModel> models = dbAdapter.getItemListWhichNotDeleted();
        Collections.sort(models, new Comparator<ShortcutsTrainDBModel>() {
            @Override
            public int compare(ShortcutsTrainDBModel left, ShortcutsTrainDBModel right) {
                return Double.compare(left.getOrder(), right.getOrder());
            }
        });
        List<KeyGroup> groups = new ArrayList<>(models.size());
        for (int i = 0; i < models.size(); i++) {
            ShortcutsTrainDBModel model = models.get(i);
            // The second argument is the index in the sorted list. The fourth is the stored order,
            // which drags later adjust.
            groups.add(new KeyGroup(model.getIdInDatabase(), i, model.getKeys(), model.getOrder()));
        }
        adapter.setItems(groups);
        // setItems does not notify the adapter, so the whole list is redrawn here.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the sort orders that dragging gave the groups.
     */
    private void saveOrder() {
        // Each group is checked against its stored row. A group with no row is skipped, and an
        // unchanged order is not written. After a group is dragged between neighbours at 200 and
        // 300, only that group, now at 250, differs and is saved.
        for (KeyGroup group : adapter.getItems()) {
            ShortcutsTrainDBModel model = dbAdapter.getItemByLocalId(group.getId());
            if (model != null && model.getOrder() != group.getSortOrder()) {
                dbAdapter.editByLocalId(group.getId(), new ShortcutsTrainDBModel(group.getKeys(), group.getSortOrder()));
            }
        }
    }

    @Override
    public void onStartDrag(ShortcutGroupsAdapter.ShortcutGroupHolder holder) {
        touchHelper.startDrag(holder);
    }

    @Override
    public void onDelete(int position) {
        // The group is removed from the database first. It is then removed from the list that
        // getItems returns, which is the adapter's own data, so notifyItemRemoved animates just
        // that row.
        KeyGroup group = adapter.getItems().get(position);
        dbAdapter.removeItemByLocalId(group.getId());
        adapter.getItems().remove(position);
        adapter.notifyItemRemoved(position);
    }
}
