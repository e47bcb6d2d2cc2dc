/*
 * Requests the next page when a RecyclerView grid is scrolled near its end. On each scroll it
 * compares the layout manager's item count with the count seen at the last load. The loading flag
 * blocks repeat requests until the count grows or resetLoading clears it. When a request fires,
 * onLoadMore receives the size of the cached connection list as its offset.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.server.auditor.ssh.client.app.AppComponent;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private int visibleThreshold = 5;
    private int previousTotal = 0;

    private volatile boolean loading = true;

    private GridLayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void resetLoading() {
        loading = false;
    }

    public abstract boolean onLoadMore(int offset);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        if (totalItemCount < previousTotal) {
            // data set changed
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Worked example: with 20 items, the last visible position 15 gives 15 + 5 = 20, which is
        // not above 20, so nothing happens. Position 16 gives 21 and fires one request.
        if (!loading && (lastVisibleItem + visibleThreshold) > totalItemCount) {
            // End has been reached
            loading = true;
            onLoadMore(AppComponent.getInstance().getLastConnectionCacheDBAdapter().getFullItemsList().size());
            previousTotal = layoutManager.getItemCount();
        }
    }
}
