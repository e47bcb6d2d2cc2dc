/*
 * Keeps a RecyclerView's grid column count matched to its width. attach registers a layout-change
 * listener, and each layout change posts a relayout that divides the view width by the column
 * width. When the width has changed, it installs a new GridLayoutManager in which items with
 * negative view types span the full row, then tells the registered listener. reset detaches the
 * listener and forgets the width, and it should run before attaching to another view.
 */
package com.server.auditor.ssh.client.fragments;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class HostGridController {

    private RecyclerView recyclerView;
    private View.OnLayoutChangeListener layoutChangeListener;
    private GridLayoutManager layoutManager;

    /**
     * Width used for the current layout manager. Zero means none has been built, and while the
     * view still measures zero wide, nothing is built.
     */
    private int lastWidth = 0;

    public interface OnLayoutManagerInitiatedListener {
        void onLayoutManagerInitiated(GridLayoutManager layoutManager);
    }

    private OnLayoutManagerInitiatedListener layoutManagerListener;

    public HostGridController() {

    }


    private void updateSpanCount(Activity activity, int itemWidthInPixels) {
        if (recyclerView == null) return;

        final int width = recyclerView.getWidth();

        if (width == lastWidth) return;

        // For example, a 1080-pixel view with 300-pixel columns gets 3 columns, while a 250-pixel
        // view yields 0 and is raised to 1.
        int spanCount = width / itemWidthInPixels;
        if (spanCount < 1) spanCount = 1;

        layoutManager = new GridLayoutManager(activity, spanCount);
        final int columnCount = spanCount;

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions past the adapter's item count get span 0.
                if (recyclerView == null || recyclerView.getAdapter() == null
                        || recyclerView.getAdapter().getItemCount() <= position)
                    return 0;

                int viewType = recyclerView.getAdapter().getItemViewType(position);

                // Negative view types mark header rows spanning every column.
                if (viewType < 0)//header type
                    return columnCount;

                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // Items are rebound so they lay out under the new manager.
        recyclerView.getAdapter().notifyDataSetChanged();
        lastWidth = width;

        if (layoutManagerListener != null)
            layoutManagerListener.onLayoutManagerInitiated(layoutManager);
    }

    private void onLayoutChanged(final Activity activity, final int itemWidth, View v,
                                 int newLeft, int newTop, int newRight, int newBottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (recyclerView != null)
            recyclerView.post(() -> {
                relayout(activity, itemWidth);
            });
    }

    public void reset() {
        if (layoutChangeListener != null && recyclerView != null)
            recyclerView.removeOnLayoutChangeListener(layoutChangeListener);

        if (layoutChangeListener != null)
            layoutChangeListener = null;

        if (recyclerView != null)
            recyclerView = null;

        lastWidth = 0;
    }

    public void attach(final Activity activity, @NonNull RecyclerView rv) {
        int itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.host_column_width);

        attachWithColumnWidth(activity, rv, itemWidth);
    }

    /**
     * No manager is built here, so the first one appears on the next layout change, and any
     * listener from an earlier attach stays registered.
     */
    public void attachWithColumnWidth(final Activity activity, @NonNull RecyclerView rv, final int itemWidth) {
        recyclerView = rv;
        layoutChangeListener = (v, newLeft, newTop, newRight, newBottom,
                                oldLeft, oldTop, oldRight, oldBottom)
                -> onLayoutChanged(activity, itemWidth, v, newLeft, newTop, newRight, newBottom,
                oldLeft, oldTop, oldRight, oldBottom);

        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    private void relayout(Activity activity, int itemWidth) {
        updateSpanCount(activity, itemWidth);
    }

    public void setLayoutManagerListener(OnLayoutManagerInitiatedListener layoutManagerListener) {
        this.layoutManagerListener = layoutManagerListener;
    }

    /**
     * Null until the first width-based build, and reset leaves the last manager in place.
     */
    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }
}
