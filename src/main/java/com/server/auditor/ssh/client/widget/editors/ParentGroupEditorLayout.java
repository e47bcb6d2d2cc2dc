/*
 * Shows and edits the parent group of the host being edited, as a row with a text field and a
 * chooser button. At construction it loads the groups that are not deleted and enables the row
 * only when at least one exists. A click opens a group picker in the content frame, and the picked
 * group comes back through applyGroup into setParentGroup. setParentGroup shows the group as a
 * root-to-leaf path, writes it into the shared HostEditModel, and passes it to the SSH and Telnet
 * host fragments and an optional listener. setFragments and setHostEditModel must be called before
 * a click or a setParentGroup call, because both paths dereference those fields.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.connection2.SshHostFragment;
import com.server.auditor.ssh.client.fragments.connection2.TelnetHostFragment;
import com.server.auditor.ssh.client.fragments.connection.HostEditModel;
import com.server.auditor.ssh.client.fragments.hosts.GroupSelectFragment;

import java.util.ArrayList;
import java.util.List;

public class ParentGroupEditorLayout extends LinearLayout {
    private LinearLayout container;
    private TextView groupText;
    private ImageButton chooserButton;

    private FragmentManager fragmentManager;

    private HostEditModel hostEditModel;

    /**
     * Groups not marked deleted, read once in initViews and not reloaded by this class; used for
     * the enabled state and as the lookup table for collectParents.
     */
    private List<GroupDBModel> groups;

    /**
     * When set, this id is passed as the first argument to the picker's two-argument factory; null
     * selects the one-argument factory instead.
     */
    private Long currentGroupId = null;

    private OnGroupAppliedListener groupAppliedListener;

    private Context context;

    private SshHostFragment sshHostFragment;
    private TelnetHostFragment telnetHostFragment;

    public ParentGroupEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflating with this view as root and attach set to true returns this view, so container
        // is the layout itself and its click listener covers the whole row.
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.parent_group_item_layout, this);
        chooserButton = (ImageButton) container.findViewById(R.id.group_chooser_image_button);
        groupText = (TextView) container.findViewById(R.id.group_text_view);

        AppComponent appComponent = AppComponent.getInstance();

        groups = appComponent.getGroupDBAdapter().getItemListWhichNotDeleted();

        // Runs the setEnabled override below after the three views are assigned; with an empty
        // group list no click listener is installed, so the picker cannot be opened.
        this.setEnabled(groups.size() > 0);
    }

    private void onChooserClick(View view) {
        showGroupSelectFragment();
    }

    private void onGroupTextClick(View view) {
        showGroupSelectFragment();
    }

    private void onContainerClick(View view) {
        showGroupSelectFragment();
    }

    /**
     * Invoked by the picker's selection callback; the pop removes the back-stack entry that
     * showGroupSelectFragment added and returns to the editor.
     */
    private void applyGroup(GroupDBModel parentGroupModel) {
        setParentGroup(parentGroupModel);
        fragmentManager.popBackStack();
    }

    // Builds the chain of groups from the root down to the given group.
    private void collectParents(GroupDBModel groupDBModel, List<GroupDBModel> parents) {
        // Each call inserts its group at index 0 and then recurses into the group whose id equals
        // its parent id, so the root ends up first: for C in B in A, parents goes [C], then [B,
        // C], then [A, B, C]. Recursion stops when the parent id is null or no loaded group
        // matches it.
        if (groups == null || groupDBModel == null) return;
        parents.add(0, groupDBModel);
        for (GroupDBModel model : groups) {
            if (groupDBModel.getParentGroupId() != null && model.getIdInDatabase() == groupDBModel.getParentGroupId()) {
                collectParents(model, parents);
            }
        }
    }

    private void showGroupSelectFragment() {
        // An id of 0 marks a group that has no database row, so it is sent to the picker as null,
        // meaning no current selection.
        Long currentGroupDBId = null;
        if (hostEditModel.parentGroup != null && hostEditModel.parentGroup.getIdInDatabase() != 0) {
            currentGroupDBId = hostEditModel.parentGroup.getIdInDatabase();
        }
        GroupSelectFragment fragment;

        if (currentGroupId != null) {
            fragment = GroupSelectFragment.newInstance(currentGroupId, currentGroupDBId);
        } else {
            fragment = GroupSelectFragment.newInstance(currentGroupDBId);
        }

        // Routes the picked group through applyGroup, which both applies it and closes the picker.
        fragment.setOnGroupSelectListener(
                group -> applyGroup(group)
        );
        // The back-stack entry is what lets applyGroup's popBackStack return to the host editor.
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    public void setFragments(FragmentManager fm, @Nullable SshHostFragment sshHostFragment,
                             @Nullable TelnetHostFragment telnetHostFragment) {
        this.fragmentManager = fm;
        this.sshHostFragment = sshHostFragment;
        this.telnetHostFragment = telnetHostFragment;
    }

    public void setCurrentGroupId(Long currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled uses the active hint color and button selector, and makes the row, button and
        // text all open the picker; disabled switches to inactive styling and removes the three
        // listeners.
        if (enabled) {
            groupText.setHintTextColor(ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_text_color));
            chooserButton.setBackgroundResource(R.drawable.circle_btn_selector);

            container.setOnClickListener(v -> onContainerClick(v));
            chooserButton.setOnClickListener(v -> onChooserClick(v));
            groupText.setOnClickListener(v -> onGroupTextClick(v));
        } else {
            groupText.setHintTextColor(ContextCompat.getColor(getContext(),
                    R.color.label_like_hint_inactive_text_color));
            chooserButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            container.setOnClickListener(null);
            chooserButton.setOnClickListener(null);
            groupText.setOnClickListener(null);
        }
    }

    public void setHostEditModel(HostEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    public void setOnGroupAppliedListener(OnGroupAppliedListener listener) {
        this.groupAppliedListener = listener;
    }

    public void setParentGroup(GroupDBModel parentGroupModel) {
        if (groupText != null) {
            // The tag keeps the model itself, so the selected group can be read back from the
            // view.
            groupText.setTag(parentGroupModel);
            if (parentGroupModel == null) {
                groupText.setText("");
            } else {
                List<GroupDBModel> parents = new ArrayList<>();
                collectParents(parentGroupModel, parents);
                // Joins titles from root to leaf, adding the separator before every title except
                // the first; for groups A, B and C this yields A, separator, B, separator, C.
                StringBuffer sb = new StringBuffer();
                for (GroupDBModel groupDBModel : parents) {
                    if (sb.length() != 0) sb.append(" \u276f ");
                    sb.append(groupDBModel.getTitle());
                }
                groupText.setText(sb);
                // A positive database id gets black text; an id of zero or below is shown in the
                // hint color.
                if (parentGroupModel.getIdInDatabase() > 0) {
                    groupText.setTextColor(Color.BLACK);
                } else {
                    groupText.setTextColor(getResources().getColor(R.color.label_like_hint_text_color));
                }
            }
        }

        // Runs even when groupText is null, so the model is updated regardless of the view;
        // hostEditModel must already be set.
        hostEditModel.parentGroup = parentGroupModel;

        // The merge only happens when both host fragments were supplied to setFragments; if only
        // one was given, neither is updated.
        if (context != null && sshHostFragment != null && telnetHostFragment != null) {
            sshHostFragment.mergeFromModel(parentGroupModel);
            telnetHostFragment.mergeFromModel(parentGroupModel);
        }

        // The listener receives the same model that was applied, including null when the group was
        // cleared.
        if (groupAppliedListener != null) {
            groupAppliedListener.onGroupApplied(parentGroupModel);
        }
    }

    /**
     * Callback fired at the end of every setParentGroup call.
     */
    public interface OnGroupAppliedListener {
        void onGroupApplied(GroupDBModel parentGroupModel);
    }
}
