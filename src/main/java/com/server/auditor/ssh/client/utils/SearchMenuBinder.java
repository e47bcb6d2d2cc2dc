package com.server.auditor.ssh.client.utils;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

/**
 * Puts a SearchView into a toolbar menu item and hands its query and expand events to listeners.
 */
public class SearchMenuBinder {

    private final FragmentActivity activity;
    private final MenuItemImpl menuItem;

    public SearchMenuBinder(FragmentActivity activity, MenuItemImpl menuItem) {
        this.activity = activity;
        this.menuItem = menuItem;
    }

    /**
     * Makes the item collapsible and gives it a SearchView unless the menu already holds one.
     */
    public void bind() {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = getSearchView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(true);
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        getSearchView().setOnQueryTextListener(listener);
    }

    public void setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
        menuItem.setOnActionExpandListener(listener);
    }

    private SearchView getSearchView() {
        if (menuItem.getActionView() instanceof SearchView) {
            return (SearchView) menuItem.getActionView();
        }
        SearchView searchView = new SearchView(activity);
        menuItem.setActionView(searchView);
        return searchView;
    }
}
