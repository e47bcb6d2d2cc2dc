/*
 * Shows cloud hosts as a selectable grid, grouped under header rows, and imports the chosen ones.
 * The caller supplies hosts, group and tags through the setters, and onResume rebuilds the rows
 * from them with no selection. Clicks toggle a row's selection and rebuild the import button;
 * import maps the selected row positions back to hosts, passes them to HostImportHelper together
 * with the group and tags, sets a result message and finishes the activity. Selection positions
 * index the mixed header/host list items, not hosts.
 */
package com.server.auditor.ssh.client.iaas.base.chooser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.EmptyHintHelper;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.hosts.GridSpacingDecoration;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.HostImportHelper;
import com.server.auditor.ssh.client.f.ItemTyped;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class BaseHostChooserFragment<T> extends Fragment implements ItemTyped, ItemActionListener {

    private HostChooserAdapter adapter;

    private EmptyHintHelper emptyHintHelper = new EmptyHintHelper();
    private HostGridController gridController = new HostGridController();

    /**
     * Hosts as given by the caller; the rows shown are derived from this list in refreshItems.
     */
    protected List<CloudHost> hosts = new ArrayList<>();
    /**
     * The adapter holds this same list, so changing it and then notifying the adapter is enough to
     * update the grid.
     */
    protected List<HostChooserAdapter.ChooserItem> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private ViewGroup actionContainer;
    private Button importButton;
    private ViewGroup importActionView;

    private String groupLabel;
    private String tagsLabel;
    private int tagsCount;
    protected List<TagDBModel> tags = new ArrayList<>();
    protected GroupDBModel group;

    private void bindActionContainer(View content) {
        actionContainer = (ViewGroup) content.findViewById(R.id.import_action_container);
    }

    private void onImportClicked(View v) {
        importSelected();
    }

    /**
     * Each call clears the container and, if any rows are selected, inflates the button layout
     * again, for example 1 selected gives "add 1 instance" and 3 give "add 3 instances". Nothing
     * happens when the layout has no action container.
     */
    private void updateImportButton() {
        int hostsCount = adapter.getSelectedItemCount();

        if (hostsCount == 0) {
            if (actionContainer != null)
                actionContainer.removeAllViews();
        } else {
            if (actionContainer != null) {
                LayoutInflater inflater = LayoutInflater.from(actionContainer.getContext());

                actionContainer.removeAllViews();
                importActionView = (ViewGroup) inflater.inflate(R.layout.aws_add_action_layout, actionContainer, true);
                importButton = (Button) importActionView.findViewById(R.id.import_button);
                importButton.setOnClickListener(v -> onImportClicked(v));

                String buttonTitle = hostsCount == 1
                        ? String.format(Locale.ENGLISH, "add %d instance", hostsCount)
                        : String.format(Locale.ENGLISH, "add %d instances", hostsCount);

                importButton.setText(buttonTitle);
            }
        }
    }

    private void importSelected() {
        // The toast appears only when rows exist but none are selected. With no rows at all the
        // code goes on to performImport, which finds no hosts and just finishes the activity.
        if (adapter.getSelectedItemCount() <= 0 && !items.isEmpty()) {
            Toast.makeText(getActivity(), R.string.save_iaas_instances_empty_list, Toast.LENGTH_SHORT).show();
        } else {
            performImport();
        }
    }

    /**
     * String resource for the result message when exactly one host is imported.
     */
    protected abstract int getSingularTitleRes();

    /**
     * String resource for the result message when several hosts are imported; it must contain a
     * format placeholder for the count.
     */
    protected abstract int getPluralTitleRes();

    /** Screen title while the hosts are chosen. */
    public int getTitle() {
        return R.string.cloud_choose_hosts;
    }

    private void performImport() {
        List<CloudHost> hosts = new ArrayList<>();

        // Header rows get no click listeners from the adapter and selectAllHosts skips them, so
        // the selected positions point at host rows.
        for (int position : adapter.getSelectedItems()) {
            hosts.add(items.get(position).host);
        }

        if (!hosts.isEmpty()) {
            // make import
            HostImportHelper.importHosts(group, tags, hosts);

            // For example 1 host gives the singular string, while 4 hosts give the plural string
            // formatted with 4.
            String message = (hosts.size() == 1) ? getString(getSingularTitleRes()) : String.format(getString(getPluralTitleRes()), hosts.size());

            Intent resultIntent = new Intent();
            resultIntent.putExtra("message", message);
            // A result is set only when something was imported; otherwise the activity finishes
            // with its default result.
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
        }

        // close activity
        getActivity().finish();
    }

    @Override
    public void onItemClick(int position, OnCheckListener listener) {
        adapter.setAnimationDuration(300);
        // The toggle happens before the callback so that isSelected reports the new state and the
        // flip animation runs toward it.
        adapter.toggleSelection(position);
        listener.onCheck(adapter.isSelected(position), adapter.getAnimationDuration());

        updateImportButton();
    }

    /**
     * Needs a view that contains both the recycler and the import action container; it creates the
     * adapter that later methods use.
     */
    void initRecycler(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        int spaceInPixelsHorizontal = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int spaceInPixelsVertical = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spaceInPixelsHorizontal, spaceInPixelsVertical));
        int recyclerPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);

        recyclerView.setPadding(recyclerPadding, recyclerPadding, recyclerPadding, recyclerPadding);
        adapter = new HostChooserAdapter(items, this);
        gridController.attach(getActivity(), recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        bindActionContainer(view);
    }

    public void setGroup(GroupDBModel group) {
        this.group = group;
    }

    /**
     * The hosts are copied into the existing list; the grid only shows them after refreshItems,
     * which onResume calls.
     */
    public void setHosts(List<CloudHost> hosts) {
        this.hosts.clear();
        this.hosts.addAll(hosts);
    }

    public void setTags(List<TagDBModel> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
    }

    @Override
    public boolean onItemLongClick(int position, OnCheckListener listener) {
        onItemClick(position, listener);
        return true;
    }

    @Override
    public int getItemType() {
        return R.string.cloud_choose_hosts;
    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener listener) {
        return onItemLongClick(position, listener);
    }

    int getEmptyLayoutRes() {
        return R.layout.cloud_items_empty_layout;
    }

    void refreshItems() {
        // Adds a header before the first host of each non-empty group name, and the label set
        // stops a second header for that name. Hosts are not reordered: hosts A(g1), B(g2), C(g1)
        // give rows g1, A, g2, B, C.
        Set<String> labels = new HashSet<>();

        // clear selects
        adapter.clearSelections();

        // generate chooser items
        items.clear();
        for (CloudHost host : hosts) {
            // extract groups
            String groupLabel = host.getGroupName();

            if (!TextUtils.isEmpty(groupLabel) && !labels.contains(groupLabel)) {
                items.add(new HostChooserAdapter.ChooserItem(groupLabel));
                labels.add(groupLabel);
            }

            items.add(new HostChooserAdapter.ChooserItem(host));
        }

        adapter.notifyDataSetChanged();
        // Shows the "no available instances" hint when no rows were built.
        emptyHintHelper.updateState(items.size() == 0, null);
    }

    public int getMenuRes() {
        return R.menu.cloud_host_chooser_menu;
    }

    /**
     * Clears the selection first, so toggling each host row always selects it and never deselects
     * it.
     */
    protected void selectAllHosts() {
        // clear all
        adapter.clearSelections();

        for (int i = 0; i < items.size(); ++i) {
            HostChooserAdapter.ChooserItem item = items.get(i);
            if (item.getViewType() == HostChooserAdapter.HostViewHolder.TYPE) {
                adapter.toggleSelection(i);
            }
        }

        adapter.notifyDataSetChanged();
    }

    protected void deselectAllHosts() {
        adapter.clearSelections();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The grid controller is reset and attached again so the layout follows the new
        // configuration.
        gridController.reset();
        gridController.attach(getActivity(), recyclerView);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(getMenuRes(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.grid_view_layout, container, false);
        // When a root is given, inflate attaches the layout to it and returns that root, so the
        // lookup below searches the whole content frame.
        View recyclerWizard = inflater.inflate(R.layout.cloud_items_recycler_fragment, (FrameLayout) content.findViewById(R.id.content_frame));
        ViewGroup emptyViewContainer = (ViewGroup) recyclerWizard.findViewById(R.id.empty_view_container);

        if (getEmptyLayoutRes() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutRes(), emptyViewContainer);
            emptyHintHelper.setView(emptyView);
            emptyHintHelper.setHintRes(R.string.no_available_instances);
        }

        initRecycler(content);

        // The fragment must be created with arguments, otherwise getArguments() returns null and
        // these calls throw.
        groupLabel = getArguments().getString("group_chosen_label");
        tagsLabel = getArguments().getString("tags_chosen_label");
        tagsCount = getArguments().getInt("count_of_tags");
        return content;
    }

    @Override
    public void onDestroyView() {
        // Resets the grid controller while the recycler still exists, before super tears the view
        // down.
        gridController.reset();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_all) {
            // Only host rows can be selected, so equal counts mean every host is selected and the
            // menu item deselects all; for example 3 of 3 deselects, and 2 of 3 selects all.
            if (hosts.size() == adapter.getSelectedItemCount()) {
                deselectAllHosts();
            } else {
                selectAllHosts();
            }

            updateImportButton();
            return true;
        }

        // Returning false lets the activity handle other items, such as the up arrow.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up hosts set before the fragment is shown, and also
        // drops any selection made before the pause.
        refreshItems();
    }
}
