package com.server.auditor.ssh.client.fragments.layout;

/**
 * Base of the quick-connect and single-choice screens. The menu and refresh hooks do nothing
 * unless a subclass handles them.
 */
public abstract class BaseConnectionFragment extends BaseLayoutFragment {

    /**
     * Returns true when the subclass handled the menu item with this id.
     */
    public boolean handleMenuItem(int itemId) {
        return false;
    }

    public void onSave() {
    }

    public void onRefresh() {
    }

    protected void showFloatingButton() {
        if (floatingActionButton != null) {
            floatingActionButton.show(true);
        }
    }
}
