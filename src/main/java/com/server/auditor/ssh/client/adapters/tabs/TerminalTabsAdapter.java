/*
 * Pager adapter for terminal side-panel pages. Each SidePanelPage is returned as a Fragment, and
 * its tab title is read from the page's string resource.
 */
package com.server.auditor.ssh.client.adapters.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;

import java.util.ArrayList;
import java.util.List;

public class TerminalTabsAdapter extends FragmentStatePagerAdapter {

    /**
     * Replaced wholesale by setTabs, which keeps the caller's list.
     */
    private List<SidePanelPage> tabs = new ArrayList<>(2);

    public TerminalTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each page must also be a Fragment, or this cast throws ClassCastException.
        return (Fragment) tabs.get(position);
    }

    public void setTabs(List<SidePanelPage> tabs){
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Resolves the title through the application context, so no activity is needed to name a
        // tab.
        return TermiusApplication.getTermiusAppContext().getResources().getString(tabs.get(position).getTitleRes());
    }
}
