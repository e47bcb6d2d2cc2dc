/*
 * Static helpers that fade a view in and fit a content container to the screen. On phones the
 * container is made full width; on tablets it gets a top padding, and its width is recomputed from
 * the root's width after every layout.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.server.auditor.ssh.client.R;

public class LayoutUtils {

    public static void playFadeInAnimation(View container) {
        Animation anim = AnimationUtils.loadAnimation(container.getContext(), R.anim.alpha_in);
        container.setAnimation(anim);
    }

    /**
     * Same as setupTabletLayout with the default top-margin dimension, so on tablets it still
     * applies the fractional width.
     */
    public static void applyFullWidth(View root, final ViewGroup container) {
        setupTabletLayout(root, container, R.dimen.layout_util_default_top_margin);
    }

    /**
     * On tablets, the fraction of the root width depends on orientation: for a 1000 px wide root,
     * portrait gives 950 px and landscape gives 650 px. Any other orientation value leaves the
     * width unchanged.
     */
    public static void setupTabletLayout(final View root, final ViewGroup container, int topOffsetId) {
        boolean isTablet = root.getContext().getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {
            setTopPadding(container, topOffsetId);
            // Root's width is only known after layout, so the width is recomputed on every layout
            // change. Posting runs setLayoutParams after the current layout pass instead of during
            // the callback.
            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            // On tablets the content takes a share of the root width depending on orientation
                            ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
                            switch (root.getContext().getResources().getConfiguration().orientation) {
                                case Configuration.ORIENTATION_PORTRAIT:
                                    containerLayoutParams.width = (int) (root.getWidth() * 0.95d);
                                    break;
                                case Configuration.ORIENTATION_LANDSCAPE:
                                    containerLayoutParams.width = (int) (root.getWidth() * 0.65d);
                                    break;
                            }
                            container.setLayoutParams(containerLayoutParams);
                        }
                    });
                }
            });
        } else {
            ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
            containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            container.setLayoutParams(containerLayoutParams);
        }
    }

    private static void setTopPadding(ViewGroup container, int topOffsetId) {
        // getDimensionPixelOffset converts the dimension to whole pixels. setPadding also resets
        // the left, right and bottom padding to zero.
        int padding = container.getContext().getResources().getDimensionPixelOffset(topOffsetId);
        container.setPadding(0, padding, 0, 0);
    }
}
