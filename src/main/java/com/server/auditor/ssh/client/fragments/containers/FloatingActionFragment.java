/*
 * Base fragment that, as its view is created, takes over the floating action menu and button from
 * the host activity's layout: the menu loses all its buttons and is hidden, and the button gets
 * the add icon, is hidden and is enabled. Subclasses reach both widgets through the protected
 * fields and hide the button through hideFloatingActionButton.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;

public abstract class FloatingActionFragment extends Fragment {

    protected FloatingActionMenu floatingActionMenu;
    protected FloatingActionButton floatingActionButton;
    /**
     * Set to true by hideFloatingActionButton even when no button exists; nothing in this class
     * sets it back to false.
     */
    protected boolean fabHidden;

    @Nullable
    public FloatingActionButton getFloatingActionButton() {
        return floatingActionButton;
    }

    protected void initFloatingActions() {
        // Looked up in the activity rather than in this fragment's view, so an attached activity
        // is required; either widget may be absent, hence the null checks.
        floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (floatingActionMenu != null) {
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.hideMenuButton(false);
        }

        floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (floatingActionButton != null) {
            floatingActionButton.setImageResource(R.drawable.fab_add);
            floatingActionButton.hide(false);
            floatingActionButton.setEnabled(true);
        }
    }

    protected void hideFloatingActionButton() {
        if (floatingActionButton != null && !floatingActionButton.isHidden()) {
            floatingActionButton.hide(false);
        }
        fabHidden = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before any layout of this fragment exists, and the base Fragment.onCreateView
        // returns null unless a subclass supplies a view.
        initFloatingActions();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
