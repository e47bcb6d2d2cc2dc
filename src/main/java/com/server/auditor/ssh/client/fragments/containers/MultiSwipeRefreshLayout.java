/*
 * Swipe-to-refresh container that decides whether the pull gesture may start by checking several
 * chosen descendants instead of one direct child. setSwipeableChildren records those views, and
 * canChildScrollUp asks canScrollUp about each one that is non-null and shown.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View childs[];

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A visible swipeable child that is already at its top lets the refresh gesture start
    @Override
    public boolean canChildScrollUp() {
        // When no children are registered this returns true, so the refresh gesture stays blocked
        // until setSwipeableChildren runs; hidden or missing views never unblock it.
        if (childs != null && childs.length > 0) {
            for (View child : childs) {
                if (child != null && child.isShown() && !canScrollUp(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // pass the request straight to the parent, skipping SwipeRefreshLayout's own handling
        getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    public void setSwipeableChildren(int... ids) {
        assert ids != null;

        // Ids are resolved in this layout's subtree at call time; an id that is not found leaves a
        // null slot, which canChildScrollUp skips.
        childs = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            childs[i] = findViewById(ids[i]);
        }
    }

    private static boolean canScrollUp(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A negative direction asks whether the view can scroll toward its top.
            return view.canScrollVertically(-1);
        } else {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                // A list counts as scrolled when a row other than the first is at the top, or when
                // the first row's top lies above the top padding: with padding 8, a top of 3 means
                // scrolled and a top of 8 does not.
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return view.getScrollY() > 0;
            }
        }
    }
}
