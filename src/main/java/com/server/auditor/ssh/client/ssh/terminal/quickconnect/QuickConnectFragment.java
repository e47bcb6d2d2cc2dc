/*
 * Terminal-screen version of the quick-connect fragment: it never asks for the keyboard, always
 * enables suggestions, focuses the address field when its panel opens, and hides the activity's
 * tab layout while started. Only on its first resume does it show an initial progress view and
 * post a ReadyEvent on the event bus for the terminal activity.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickconnect;

import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.BusProvider;

public class QuickConnectFragment extends com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment {
    private boolean firstResume = true;

    @Override
    protected void postVisibility(boolean isVisible) {
    }

    @Override
    protected boolean shouldShowKeyboard() {
        // The parent is still called, but its answer is ignored and false is returned.
        super.shouldShowKeyboard();
        return false;
    }

    @Override
    protected boolean isSuggestionsEnabled() {
        super.isSuggestionsEnabled();
        return true;
    }

    @Override
    public void onPanelShow() {
        super.onPanelShow();
        if (addressField != null) {
            addressField.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume shows the progress view and notifies the terminal activity
        if(firstResume) {
            getView().findViewById(R.id.quick_connect_initial_progress_view).setVisibility(View.VISIBLE);
            BusProvider.getInstance().post(new TerminalActivity.ReadyEvent());
        }
        // Cleared after the check, so every later resume skips the progress view and the event.
        firstResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        // The tab layout is restored before the parent's stop runs.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        super.onStop();
    }
}
