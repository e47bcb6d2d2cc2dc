/*
 * Lets the user pick target hosts from the host list for running a port knocking item, with local
 * hosts filtered out. On its first resume it preselects the list entry whose address matches the
 * item's stored host, opens the selection action mode and, once the grid layout is ready, scrolls
 * to that entry. While the action mode is open, taps toggle selection, and each change refreshes
 * the count title and the action button label. The action button gathers the selected host ids and
 * replaces this screen with a PortKnockingRunFragment. setActionButton, setPortItem and
 * setSelectionListener must be called before the action mode appears, because its callbacks use
 * all three.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostsAdapter;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PortKnockingTargetsFragment extends BaseHostListFragment {

    private SelectionListener selectionListener;
    private Button actionButton;
    private PortKnockingItem portItem;
    /**
     * Makes the preselection in onResume run once, so returning to this screen does not toggle the
     * host again.
     */
    private boolean initialized = false;

    /**
     * Layout callback registered by selectCurrentHost, so scrolling happens only after the grid
     * layout is ready.
     */
    private void onGridLayoutReady(GridLayoutManager gridLayoutManager) {
        scrollToSelection();
    }

    private void onApplyClicked(View v) {
        // Positions are copied before clearSelection ends the action mode. Group entries have no
        // host and are skipped, so a selection made only of groups starts nothing.
        List<Integer> selectedItems = adapter.getSelectedItems();
        clearSelection();
        List<Long> selectedHostIds = new ArrayList<>();
        for (int i : selectedItems) {
            Host host = items.get(i).host;
            if (host != null) {
                selectedHostIds.add(host.getId());
            }
        }
        // The top back-stack entry is popped first, then the run fragment is added into
        // content_frame on its own back-stack entry.
        if (selectedHostIds.size() > 0) {
            PortKnockingRunFragment portKnockFragment =
                PortKnockingRunFragment.newInstance(selectedHostIds, portItem);
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, portKnockFragment).addToBackStack((String) null).commit();
        }
    }

    /**
     * Toggles one entry and animates its check mark; reaching zero selected ends the action mode,
     * otherwise invalidating it reruns onPrepareActionMode to update the title and button text.
     */
    private void applySelection(int position, OnCheckListener listener) {
        adapter.toggleSelection(position);
        listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());

        final int count = adapter.getSelectedItemCount();
        if (count == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        HostsAdapter.HostsListItem item = items.get(position);
        // View type 1 is a group entry: outside the action mode a tap opens the group, inside it
        // toggles the group's selection. Any other entry starts the action mode if needed and is
        // then toggled.
        if (item.getViewType() == 1) {
            if (!actionModeHelper.isActive()) {
                Long id = item.group != null ? item.group.getIdInDatabase() : null;
                openGroup(id);
            } else {
                applySelection(position, listener);
            }
        }
        else {
            if (!actionModeHelper.isActive()) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
            }
            applySelection(position, listener);
        }
    }

    public void setActionButton(Button actionButton) {
        this.actionButton = actionButton;
        this.actionButton.setOnClickListener(this::onApplyClicked);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setPortItem(PortKnockingItem portItem) {
        this.portItem = portItem;
    }

    @Override
    public int getTitleRes() {
        return R.string.choose_target;
    }

    @Override
    protected List<Host> filterHosts() {
        // Removes every host of type local from the base class result.
        List<Host> list = super.filterHosts();
        Iterator<Host> listIterator = list.iterator();
        while (listIterator.hasNext()) {
            Host host = listIterator.next();
            if (host.getType().equals(ConnectionType.local)) {
                listIterator.remove();
            }
        }
        return list;
    }

    @Override
    public void onSelectionReset() {
        super.onSelectionReset();
        // Also takes the hosting screen out of selection mode when one is attached.
        if (getSelectionHost() != null) {
            getSelectionHost().setSelectionMode(false);
        }
    }

    @Override
    public int getMenuResource() {
        return R.menu.grid_menu;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        selectionListener.onSelectionStarted();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        int sidesPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        recyclerView.setPadding(sidesPadding, bottomPadding, sidesPadding, topPadding);
        adapter.setSelectable(true);
        return v;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        selectionListener.onSelectionEnded();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int selectedCount = adapter.getSelectedItems().size();
        // The title is the count followed by the selected text; the button uses the singular
        // string only for exactly one entry, so 3 selected formats run_snippet_on_targets with the
        // item title and 3.
        mode.setTitle(Integer.toString(selectedCount) + getString(R.string.selected));

        if (selectedCount == 1) {
            actionButton.setText(String.format(getString(R.string.run_snippet_on_target),
                    portItem.getTitle(), selectedCount));
        }
        else {
            actionButton.setText(String.format(getString(R.string.run_snippet_on_targets),
                    portItem.getTitle(), selectedCount));
        }

        return true;
    }

    private void selectCurrentHost() {
        Host host = null;
        // The stored host is loaded by local id and matched to list entries by address string;
        // only host entries are compared, and the first match is toggled.
        if (portItem.getHostId() != null) {
            HostDBModel model = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(portItem.getHostId());
            if (model != null) {
                host = new Host(model.getAddress());
            }
        }
        if (host != null) {
            for (int i = 0; i < items.size(); i++) {
                HostsAdapter.HostsListItem item = items.get(i);
                if (item.getViewType() == 0) {
                    if (item.host.getHost().equals(host.getHost())) {
                        adapter.toggleSelection(i);
                        break;
                    }
                }
            }
            // The action mode starts only when this preselection left exactly one entry selected,
            // and the scroll waits for the layout listener.
            if (!actionModeHelper.isActive() && adapter.getSelectedItemCount() == 1) {
                actionModeHelper.start((AppCompatActivity) getActivity(), this);
                layoutHelper.setLayoutManagerListener(this::onGridLayoutReady);
            }
        }
    }

    private void scrollToSelection() {
        GridLayoutManager layoutManager = layoutHelper.getLayoutManager();
        // Scrolls to the first selected position, then unregisters itself so later layout passes
        // do not scroll again.
        if (adapter.getSelectedItemCount() > 0) {
            layoutManager.scrollToPosition(adapter.getSelectedItems().get(0));
        }
        layoutHelper.setLayoutManagerListener(null);
    }

    public void clearSelection() {
        actionModeHelper.finishActionMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            selectCurrentHost();
            initialized = true;
        }
    }


}
