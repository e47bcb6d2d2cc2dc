/*
 * Reuses the host list screen as a group picker: it lists groups only, opens a group when its row
 * is tapped, and reports the group being shown when the add menu item is pressed. Its inputs are
 * fragment arguments: an optional parent group id to start in, and an optional current group id
 * that is left out of every listing. The inherited parentGroupId field holds the open group and is
 * first set from the arguments once the view is created.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectFragment extends BaseHostListFragment {

    private OnGroupSelectListener groupSelectListener;

    /**
     * The key is left out rather than given a placeholder, which is what makes getParentGroupId
     * return null for the root.
     */
    public static GroupSelectFragment newInstance(Long parentGroupId) {
        Bundle bundle = new Bundle();
        if (parentGroupId != null) {
            bundle.putLong("parent_group_id", parentGroupId);
        }
        GroupSelectFragment fragment = new GroupSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds on the single-argument factory and adds the current group id, so both keys share one
     * Bundle.
     */
    public static GroupSelectFragment newInstance(Long currentGroup, Long parentGroupId) {
        GroupSelectFragment fragment = GroupSelectFragment.newInstance(parentGroupId);
        Bundle arguments = fragment.getArguments();
        if (currentGroup != null) {
            arguments.putLong("current_group_id", currentGroup);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Assigned only after the superclass has built the view.
        parentGroupId = getParentGroupId();
        return root;
    }

    /**
     * Fragments from either factory always have an arguments Bundle; a missing key returns null
     * rather than 0.
     */
    public Long getParentGroupId() {
        if (getArguments().containsKey("parent_group_id")) {
            return getArguments().getLong("parent_group_id");
        }

        return null;
    }

    @Override
    public Long getCurrentGroupId() {
        if (getArguments().containsKey("current_group_id")) {
            return getArguments().getLong("current_group_id");
        }

        return null;
    }

    @Override
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> items, Long parentId) {
        List<GroupDBModel> resultItems = new ArrayList<>();
        List<GroupDBModel> allItems = super.filterGroups(items, parentId);
        // the group being moved cannot be selected as its own parent
        for (GroupDBModel model : allItems) {
            // With no current group, every filtered group is kept; otherwise only the group whose
            // database id equals it is dropped.
            if (getCurrentGroupId() != null) {
                if (!getCurrentGroupId().equals(model.getIdInDatabase()))
                    resultItems.add(model);
            } else {
                resultItems.add(model);
            }
        }

        return resultItems;
    }

    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    protected List<Host> getHosts() {
        // An empty host list keeps the picker to groups only.
        return new ArrayList<>();
    }

    @Override
    public void onItemClick(int position, OnCheckListener onCheckListener) {
        HostsAdapter.HostsListItem item = items.get(position);
        // Only rows of view type 1 react, and they open the level of the group they carry.
        if (item.getViewType() == 1) {
            openGroup((Long) item.group.getIdInDatabase());
        }
    }

    @Override
    public boolean onItemLongClick(int position, OnCheckListener onCheckListener) {
        return false;
    }

    @Override
    protected void updateViews() {

    }

    @Override
    public boolean onItemSelected(int position, OnCheckListener onCheckListener) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.groups_manager_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            // The item is consumed even when no listener is set, so nothing else handles it.
            if (groupSelectListener == null) {
                return true;
            }

            // Both null and 0 mean the root level, which is reported as a null group; any other id
            // is looked up and passed on as that group.
            if (parentGroupId == null || parentGroupId == 0) {
                groupSelectListener.onGroupSelect(null);
            } else {
                GroupDBModel lastGroup = groupDBAdapter.getItemByLocalId(parentGroupId);
                groupSelectListener.onGroupSelect(lastGroup);
            }

            return true;
        }

        return false;
    }

    public void setOnGroupSelectListener(OnGroupSelectListener listener) {
        groupSelectListener = listener;
    }

    @Override
    public int getTitleRes() {
        return R.string.select_group;
    }

    public interface OnGroupSelectListener {

        void onGroupSelect(GroupDBModel group);
    }
}
