/*
 * Gates the pager's touch handling on one flag. While scrollEnabled is false, drags are neither
 * intercepted nor handled, and the pager reports that it cannot scroll sideways. setCurrentItem
 * and other page changes made in code still work.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; pages can still be changed in code.
 */
public class ScrollableViewPager extends ViewPager {

    private boolean scrollEnabled = true;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScroll() {
        scrollEnabled = true;
    }

    public void disableScroll() {
        scrollEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag is checked first, so when it is false the parent's interception, which would
        // start a drag, is never run.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no horizontal scroll also keeps a parent that asks this from treating the
        // pager as scrollable.
        return scrollEnabled && super.canScrollHorizontally(direction);
    }
}
