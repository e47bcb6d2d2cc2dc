/*
 * Base fragment that embeds a subclass's content view in an inflated wrapper layout and sizes it
 * for phone or tablet. The shorter wrapContent overloads chain down to the three-argument one,
 * supplying the background scroll layout and the default top-margin dimension as defaults.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.FloatingActionFragment;

public abstract class BaseLayoutFragment extends FloatingActionFragment {

    private void setWhiteBackground(View container) {
        container.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Wraps v in the scrolling page with background that editors and detail screens use.
     */
    protected View wrapContent(View v) {
        return wrapContent(v, R.layout.base_scroll_fragment_with_bg);
    }

    protected View wrapContent(View v, int layoutId) {
        return wrapContent(v, layoutId, R.dimen.layout_util_default_top_margin);
    }

    /**
     * Every layoutId passed must contain a ViewGroup with id content_frame, because the cast and
     * addView below depend on it.
     */
    protected View wrapContent(View v, int layoutId, int topOffsetId) {
        View root = View.inflate(getActivity(), layoutId, null);

        ViewGroup frame = (ViewGroup) root.findViewById(R.id.content_frame);
        frame.addView(v);

        // A "without_bg" argument set to true returns as soon as the frame is made full width, so
        // background colouring, tablet sizing and the fade-in are all skipped.
        if (getArguments() != null) {
            boolean withoutBg = getArguments().getBoolean("without_bg", false);
            if (withoutBg) {
                ViewGroup.LayoutParams cleanLayout = frame.getLayoutParams();
                cleanLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                frame.setLayoutParams(cleanLayout);
                return root;
            }
        }

        View background = root.findViewById(R.id.colored_background);
        if (background != null) {
            // Only phones get the white background; on tablets the colored_background view keeps
            // the colour its layout gives it.
            if (!getActivity().getResources().getBoolean(R.bool.isTablet)) {
                setWhiteBackground(background);
            }
        }

        LayoutUtils.setupTabletLayout(root, frame, topOffsetId);
        LayoutUtils.playFadeInAnimation(root);
        return root;
    }
}
