/*
 * Keeps references to six sections of a connection form found under one root view and hides them
 * all at construction. Callers then show the sections they want through chained setters that each
 * return this. Each setter maps true to VISIBLE and false to GONE, so a hidden section takes no
 * layout space. The identity list setter also installs a touch listener that stops the parent from
 * intercepting the list's touches.
 */
package com.server.auditor.ssh.client.connection;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.server.auditor.ssh.client.R;

public class ConnectionFormViews {
    private View rootView;
    private LinearLayout hostnameLayout;
    private LinearLayout keyLayout;
    private ScrollView keyboardInteractiveLayout;
    private ViewGroup editLayout;
    private View identityListView;
    private LinearLayout checkboxLayout;

    /**
     * The root view must contain all six ids with matching view types. Otherwise a cast throws
     * ClassCastException, or a null lookup makes the setVisibility calls below throw
     * NullPointerException.
     */
    public ConnectionFormViews(View rootView) {
        this.rootView = rootView;
        hostnameLayout = (LinearLayout) rootView.findViewById(R.id.hostname_layout);
        keyLayout = (LinearLayout) rootView.findViewById(R.id.key_layout);
        keyboardInteractiveLayout = (ScrollView) rootView.findViewById(R.id.keyboard_interactive_layout);
        editLayout = (ViewGroup) rootView.findViewById(R.id.edit_layout);
        identityListView = rootView.findViewById(R.id.identity_list_view);
        checkboxLayout = (LinearLayout) rootView.findViewById(R.id.checkbox_layout);

        // Everything starts hidden, so only what the caller turns on shows. For example, new
        // ConnectionFormViews(root).setHostnameVisible(true).setKeyVisible(true) shows just those
        // two sections.
        hostnameLayout.setVisibility(View.GONE);
        keyLayout.setVisibility(View.GONE);
        keyboardInteractiveLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        identityListView.setVisibility(View.GONE);
        checkboxLayout.setVisibility(View.GONE);
    }

    public View getRootView() {
        return rootView;
    }

    public ConnectionFormViews setHostnameVisible(boolean visible) {
        hostnameLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ConnectionFormViews setKeyVisible(boolean visible) {
        keyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ConnectionFormViews setKeyboardInteractiveVisible(boolean visible) {
        keyboardInteractiveLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ConnectionFormViews setEditVisible(boolean visible) {
        editLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Set on each ACTION_DOWN rather than tracking a gesture. Every touch therefore blocks
     * the parent's interception, which lets the list scroll inside its parent.
     */
    private boolean disallowIntercept = false;

    /**
     * The touch listener is installed on every call, even with visible false, and replaces any
     * earlier one.
     */
    public ConnectionFormViews setIdentityListVisible(boolean visible) {
        identityListView.setVisibility(visible ? View.VISIBLE : View.GONE);
        identityListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    disallowIntercept = true;
                    // The request travels up through all ancestors and lasts for the current
                    // gesture only. The listener returns false, so the list still handles the
                    // touch itself.
                    v.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
                }
                return false;
            }
        });
        return this;
    }

    public ConnectionFormViews setCheckboxVisible(boolean visible) {
        checkboxLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
