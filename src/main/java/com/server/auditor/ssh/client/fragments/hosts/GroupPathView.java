/*
 * Builds a clickable breadcrumb row showing the path from the root to the current host group.
 * setCurrentGroup resolves the chain of parent ids from the group database into groupIds, then
 * rebuildPath turns those ids into crumb views divided by separator views inside a horizontally
 * scrolling strip. Each crumb carries a GroupPathTag and the shared click listener, and
 * navigateBack works by clicking the parent crumb. At the root level the strip is detached from
 * the container and is re-added when a path is shown again.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.tags.GroupPathTag;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GroupPathView {
    private final Context context;
    private final View scrollView;
    /**
     * Ids of the current path, root first and current group last; loadParentChain and
     * setCurrentGroup reset it, and rebuildPath and navigateBack read it.
     */
    private final LinkedList<Long> groupIds = new LinkedList<>();
    private final GroupDBAdapter groupAdapter;
    private final ViewGroup container;
    private View.OnClickListener itemClickListener;
    private final LinearLayout itemsLayout;

    private boolean showRootGroups = false;

    public GroupPathView(Context context, ViewGroup container, View.OnClickListener itemClickListener) {
        this.context = context;
        this.container = container;
        View groupPathView = View.inflate(context, R.layout.path_view, container);
        this.itemsLayout = (LinearLayout) groupPathView.findViewById(R.id.path_items_lin_lay);
        this.scrollView = groupPathView.findViewById(R.id.host_group_path_horizontal_ScrollView);
        scrollView.setVisibility(View.VISIBLE);
        this.itemClickListener = itemClickListener;
        groupAdapter = AppComponent.getInstance().getGroupDBAdapter();

        // Posted to the UI thread queue, so the transition is set only after the constructor
        // returns and the initial attach is not animated.
        scrollView.post(() -> installLayoutTransition2(container));
    }

    /**
     * A null group is the root crumb: it reads all hosts in accent colour unless root groups are
     * shown, in which case it turns gray when last. A titled group is gray when last and accent
     * otherwise; an empty title shows a default string with no colour change.
     */
    private View createHeaderView(GroupDBModel group, boolean isLast) {
        View view = View.inflate(context, R.layout.item_header_groups_path, null);

        if (group == null) {
            if (!showRootGroups) {
                TextView textView = ((TextView) view.findViewById(R.id.header_text));
                textView.setText(R.string.all_hosts);
                textView.setTextColor(context.getResources().getColor(R.color.accent));
            } else {
                TextView textView = ((TextView) view.findViewById(R.id.header_text));
                textView.setText(R.string.root_groups);
                if (isLast) {
                    textView.setTextColor(context.getResources().getColor(R.color.sa_darker_gray));
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.accent));
                }
            }
        } else if (!TextUtils.isEmpty(group.getTitle())) {
            TextView textView = ((TextView) view.findViewById(R.id.header_text));
            textView.setText(group.getTitle());
            textView.setTypeface(null, Typeface.NORMAL);

            if (isLast) {
                textView.setTextColor(context.getResources().getColor(R.color.sa_darker_gray));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.accent));
            }
        } else {
            ((TextView) view.findViewById(R.id.header_text)).setText(R.string.default_string);
        }
        GroupPathTag onView = new GroupPathTag();

        view.setOnClickListener(itemClickListener);
        // The root crumb leaves the tag's group id at its default value, and that value is what
        // the click listener receives for the root.
        if (group != null) {
            onView.groupId = group.getIdInDatabase();
        }
        view.setTag(onView);
        return view;
    }

    /**
     * Both animator sets last 300 ms and start without delay: appearing fades alpha from 0.5 to 1
     * while scaling height from 0 to 1, and disappearing runs the reverse.
     */
    private void installLayoutTransition(ViewGroup container) {
        LayoutTransition lt = new LayoutTransition();

        AnimatorSet addAnimatorSet = new AnimatorSet();
        addAnimatorSet.setDuration(300).playTogether(
                ObjectAnimator.ofFloat(scrollView, "alpha", 0.5f, 1f),
                ObjectAnimator.ofFloat(scrollView, "scaleY", 0f, 1f)
        );

        AnimatorSet removeAnimatorSet = new AnimatorSet();
        removeAnimatorSet.setDuration(300).playTogether(
                ObjectAnimator.ofFloat(scrollView, "alpha", 1f, 0.5f),
                ObjectAnimator.ofFloat(scrollView, "scaleY", 1f, 0f)
        );

        removeAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Crumbs are cleared only once the hide animation ends, so the path stays visible
                // while it shrinks.
                if (GroupPathView.this.itemsLayout != null) {
                    GroupPathView.this.itemsLayout.removeAllViews();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        lt.setAnimator(LayoutTransition.APPEARING, addAnimatorSet);
        lt.setAnimator(LayoutTransition.DISAPPEARING, removeAnimatorSet);
        lt.setStartDelay(LayoutTransition.APPEARING, 0);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        container.setLayoutTransition(lt);
    }

    private void rebuildPath() {
        List<GroupDBModel> groups = collectGroups();
        if (context == null) return;

        if (itemsLayout != null) {
            // Rebuilt from scratch each time, with children ordered root, separator, crumb,
            // separator, crumb, so a path of two groups gives five children.
            itemsLayout.removeAllViews();

            itemsLayout.addView(createHeaderView(null, (groups.size() < 1)));

            for (int i = 0, size = groups.size(); i < size; i++) {
                View view = createHeaderView(groups.get(i), (i == (size - 1)));

                itemsLayout.addView(createSeparatorView());
                itemsLayout.addView(view);
                ObjectAnimator.ofInt(scrollView, "scrollX", itemsLayout.getWidth()).start();
            }

            // setCurrentGroup detaches the strip at the root level, so it is re-inserted as the
            // container's first child when a path is shown again.
            if (scrollView.getParent() == null) {
                container.addView(scrollView, 0);
            }
        }
    }

    private void installLayoutTransition2(ViewGroup container) {
        installLayoutTransition(container);
    }

    /**
     * Walks upward through parent ids, inserting each id at the head so the list ends up root
     * first; for example, group 7 whose parent 3 has no parent yields [3, 7]. The walk stops at a
     * group without a parent, or at an id the adapter cannot find, and that id is still kept.
     */
    private void loadParentChain(Long groupId) {
        groupIds.clear();
        if (groupId == null) {
            return;
        }

        while (groupId != null) {
            groupIds.add(0, groupId);
            GroupDBModel group = groupAdapter.getItemByLocalId(groupId);
            if (group != null) {
                groupId = group.getParentGroupId();
            } else {
                groupId = null;
            }
        }
    }

    private List<GroupDBModel> collectGroups() {
        List<GroupDBModel> groups = new ArrayList<>();
        for (Long id : groupIds) {
            groups.add(AppComponent.getInstance().getGroupDBAdapter().getItemByLocalId(id));
        }

        return groups;
    }

    private View createSeparatorView() {
        View view = View.inflate(context, R.layout.item_header_groups_path, null);

        view.setClickable(false);

        TextView textView = (TextView) view.findViewById(R.id.header_text);
        textView.setText("\u276F");
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextColor(context.getResources().getColor(R.color.accent));

        // The vertical padding is 10 density-independent pixels converted to pixels, for example
        // 20 px at density 2.0; the cast requires the context to be an Activity.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int paddingInPx = (int) (10 * metrics.density);

        textView.setPadding(0, paddingInPx, 0, paddingInPx);
        return view;
    }

    /**
     * Null and -1 both mean no group. Unless root groups are shown, the strip is removed and the
     * path is cleared without a rebuild.
     */
    public void setCurrentGroup(Long groupId) {
        if (groupId == null || groupId == -1) {
            if (itemsLayout != null && scrollView.getParent() != null && !showRootGroups) {
                container.removeView(scrollView);
            }
            groupIds.clear();
            if (!showRootGroups) {
                return;
            }
        }
        loadParentChain(groupId);
        rebuildPath();
    }

    /**
     * Returns false after clicking the parent crumb and true when there is nothing to go back to.
     * Index childCount minus 3 skips the last crumb and its separator: in root, separator, g1,
     * separator, g2 that is g1 at index 2, and with one group it is the root at index 0.
     */
    public boolean navigateBack() {
        if (groupIds.size() == 0) {
            return true;
        } else if (itemsLayout.getChildCount() >= 3) {
            itemsLayout.getChildAt(itemsLayout.getChildCount() - 3).performClick();
            return false;
        }
        return true;
    }
}
