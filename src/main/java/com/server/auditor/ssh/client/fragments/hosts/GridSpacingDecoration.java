/*
 * Adds the same spacing on all four sides of every item in a RecyclerView: left and right take the
 * horizontal value and top and bottom the vertical one, so two neighbouring items end up twice the
 * spacing apart.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int horizontalSpacing;
    private int verticalSpacing;

    public GridSpacingDecoration(int hSpacing, int vSpacing) {
        horizontalSpacing = hSpacing;
        verticalSpacing = vSpacing;
    }

    /**
     * The new value is only read by later getItemOffsets calls, so items already laid out keep
     * their old offsets until the list lays them out again.
     */
    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int columnWidth = parent.getContext().getResources().getDimensionPixelSize(R.dimen.host_column_width);
        int spanCount = parent.getContext().getResources().getDisplayMetrics().widthPixels / columnWidth;

        outRect.left = horizontalSpacing;
        outRect.right = horizontalSpacing;

        outRect.top = verticalSpacing;
        outRect.bottom = verticalSpacing;
    }
}
