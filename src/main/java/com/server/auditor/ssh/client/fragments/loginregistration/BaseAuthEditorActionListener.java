/*
 * Routes keyboard editor actions from a TextView to the held BaseAuthFragment, which decides
 * whether the action is consumed.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.KeyEvent;
import android.widget.TextView;

public final class BaseAuthEditorActionListener implements TextView.OnEditorActionListener {
    private final BaseAuthFragment fragment;

    public BaseAuthEditorActionListener(BaseAuthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // The returned boolean tells Android whether the action was handled.
        return this.fragment.handleEditorAction(textView, i, keyEvent);
    }
}
