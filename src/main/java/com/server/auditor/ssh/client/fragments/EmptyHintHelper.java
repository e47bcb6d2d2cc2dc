package com.server.auditor.ssh.client.fragments;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Shows a list's empty view while the list has no rows, or a "nothing found" hint instead while a
 * search query is active.
 */
public class EmptyHintHelper {

    private View view;
    private TextView hintView;
    @StringRes
    private int hintRes;

    public void setView(View view) {
        this.view = view;
        applyHintText();
    }

    public void setHintView(TextView hintView) {
        this.hintView = hintView;
    }

    public void setHintRes(@StringRes int hintRes) {
        this.hintRes = hintRes;
        applyHintText();
    }

    /**
     * With no rows, a null or empty query shows the empty view and any other query shows the
     * search hint for it. With rows, both are hidden.
     */
    public void updateState(boolean empty, String query) {
        boolean searching = !TextUtils.isEmpty(query);
        if (view != null) {
            view.setVisibility(empty && !searching ? View.VISIBLE : View.GONE);
        }
        if (hintView != null) {
            if (empty && searching) {
                hintView.setText(hintView.getContext().getString(R.string.empty_text_search, query));
                hintView.setVisibility(View.VISIBLE);
            } else {
                hintView.setVisibility(View.GONE);
            }
        }
    }

    private void applyHintText() {
        if (view == null || hintRes == 0) {
            return;
        }
        View hint = view.findViewById(R.id.grid_empty_hint);
        if (hint instanceof TextView) {
            ((TextView) hint).setText(hintRes);
        }
    }
}
