/*
 * Lets the user choose a snippet's default target hosts from the host list, offering only hosts
 * that can run it over plain SSH or that sit in a group with an SSH config. When resumed with
 * nothing selected, it checks the hosts already assigned in selectedHosts and opens the selection
 * action mode. Taps toggle hosts and groups, and the action button turns the selection into
 * SnippetHostDBModel entries, expanding groups into their hosts from the database, and hands them
 * to the HostsSelectionListener. setSelectedHosts must be called before the first resume,
 * setSelectionListener and setActionButton before the action mode opens, and setHostsCallback
 * before the button is pressed.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostsAdapter;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SnippetTargetsFragment extends BaseHostListFragment {

    private SelectionListener selectionListener;
    private Button actionButton;
    private SnippetItem snippet;
    private List<SnippetHostDBModel> selectedHosts;
    private SnippetEditFragment.HostsSelectionListener hostsCallback;

    /**
     * Toggles the first host entry whose id equals the model's host id and stops; a host not shown
     * in the list leaves the selection unchanged.
     */
    private void selectHost(SnippetHostDBModel selected) {
        for (int i = 0; i < items.size(); i++) {
            HostsAdapter.HostsListItem item = items.get(i);
            if (item.getViewType() == 0) {
                if (item.host.getId() == selected.getHostId()) {
                    adapter.toggleSelection(i);
                    return;
                }
            }
        }
    }

    private void onApplyClicked(View v) {
        List<Long> selectedHostId = new ArrayList<>();
        // Host entries give their own id; any other entry is treated as a group and replaced by
        // every host the database lists for that group id.
        for (int i : adapter.getSelectedItems()) {
            HostsAdapter.HostsListItem item = items.get(i);
            if (item.getViewType() == 0) {
                selectedHostId.add(item.host.getId());
            } else {
                List<HostDBModel> list = AppComponent.getInstance().getHostsDBAdapter()
                        .getItemsListByGroupId(item.group.getIdInDatabase());

                for (HostDBModel host : list) {
                    selectedHostId.add(host.getIdInDatabase());
                }
            }
        }

        if (actionModeHelper.isActive()) {
            actionModeHelper.getActionMode().finish();
        }

        // Existing models for hosts that are still selected are kept as they are, and only new
        // host ids get fresh models. For example, if selectedHosts holds models for hosts 3 and 5
        // and the user picks 3 and 7, the result is the old model for 3 plus a new one for 7, and
        // 5 is dropped.
        ArrayList<Long> previouslySelectedHostIds = new ArrayList<>();
        List<SnippetHostDBModel> resultList = new ArrayList<>();
        for (SnippetHostDBModel selectedHost : selectedHosts) {
            if (selectedHostId.contains(selectedHost.getHostId())) {
                previouslySelectedHostIds.add(selectedHost.getHostId());
                resultList.add(selectedHost);
            }
        }
        selectedHostId.removeAll(previouslySelectedHostIds);

        for (Long id : selectedHostId) {
            // New models take 0L and the host id, and are linked to the snippet only when one was
            // set.
            SnippetHostDBModel snippetHostDBModel = new SnippetHostDBModel(0L, id);
            if (snippet != null) {
                snippetHostDBModel.setSnippetId(snippet.getId());
            }
            resultList.add(snippetHostDBModel);
        }
        hostsCallback.onHostsSelected(resultList);
    }

    /**
     * Toggles one entry and animates its check mark; zero selected ends the action mode, otherwise
     * invalidating it refreshes the title and button text through onPrepareActionMode.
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
        // View type 1 is a group entry: outside the action mode a tap opens it, inside it toggles
        // it. Other entries start the action mode if needed and are then toggled.
        if (item.getViewType() == 1) {
            if (!actionModeHelper.isActive()) {
                Long id = item.group != null ? item.group.getIdInDatabase() : null;
                openGroup(id);
            } else {
                applySelection(position, listener);
            }
        } else {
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

    public void setHostsCallback(SnippetEditFragment.HostsSelectionListener hostsCallback) {
        this.hostsCallback = hostsCallback;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    public void setSnippet(SnippetItem snippet) {
        this.snippet = snippet;
    }

    public void setSelectedHosts(List<SnippetHostDBModel> selectedHosts) {
        this.selectedHosts = selectedHosts;
    }

    @Override
    protected List<Host> filterHosts() {
        List<Host> list = super.filterHosts();
        Iterator<Host> hostsListIterator = list.iterator();
        while (hostsListIterator.hasNext()){
            Host currentHost = hostsListIterator.next();
            // Hosts without a usable plain SSH setup stay only when their group has an SSH config
            if (!currentHost.getType().equals(ConnectionType.ssh)
                    && !currentHost.getType().equals(ConnectionType.none)
                    || currentHost.getSshProperties() == null
                    || currentHost.getSshProperties().isUseMosh()) {

                // && binds tighter than ||, so the test above reads: type is neither ssh nor none,
                // or there are no SSH properties, or mosh is on. Such a host is removed when it
                // has no group or its group has no SSH config id; for example, a mosh host in a
                // group with an SSH config stays.
                GroupDBModel groupDBModel = currentHost.getGroup();
                if (groupDBModel == null) {
                    hostsListIterator.remove();
                } else if (groupDBModel.getSshConfigId() == null) {
                    hostsListIterator.remove();
                }

            }
        }
        return list;
    }

    @Override
    public void onSelectionReset() {
        super.onSelectionReset();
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
        // Requires the hosting activity to contain a view with id tabLayout, whose background is
        // changed when selection starts.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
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
        mode.setTitle(Integer.toString(selectedCount) + getString(R.string.selected));

        // Singular wording for zero or one selected entry, plural from two on.
        if (selectedCount > 1) {
            actionButton.setText("set as default targets");
        } else {
            actionButton.setText("set as default target");
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preselection runs only while nothing is selected, because selectHost toggles and would
        // otherwise uncheck hosts that are already checked when the screen resumes again.
        if (adapter.getSelectedItemCount() == 0) {
            for (SnippetHostDBModel hostModel : selectedHosts) {
                selectHost(hostModel);
            }
            // The action mode opens whenever any hosts were assigned, and the whole list is
            // redrawn so the toggled check marks show.
            if (selectedHosts.size() > 0) {
                if (!actionModeHelper.isActive()) {
                    actionModeHelper.start((AppCompatActivity) getActivity(), this);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
