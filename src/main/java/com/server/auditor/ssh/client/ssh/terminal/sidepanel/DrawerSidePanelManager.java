/*
 * Implements the side-panel contract for the terminal drawer by mapping each tab to a page built
 * by its factory. It wires the drawer to an ActionBarDrawerToggle that forwards open, close and
 * state events to the supplied listener. attachPage installs the toolbar as the support action bar
 * and stores the container that release later resizes on tablets, so release does nothing before
 * attachPage. The connection and its id are kept here for pages and drawer-open events to read.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelContract;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.ssh.terminal.history.SnippetActionHandler;
import com.server.auditor.ssh.client.ssh.terminal.quickconnect.QuickConnectPanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.sftp.SftpPanelFactory;
import com.server.auditor.ssh.client.utils.BusProvider;

public class DrawerSidePanelManager implements SidePanelContract {
    private DrawerLayout drawerLayout;
    private DrawerLayout.DrawerListener drawerListener;
    private Context context;
    private View.OnClickListener navigationClickListener;
    private ViewGroup panelContainer;
    private Integer connectionId;
    private Connection connection;

    public DrawerSidePanelManager(Context context, View.OnClickListener navigationClickListener, DrawerLayout drawerLayout, DrawerLayout.DrawerListener drawerListener) {
        this.context = context;
        this.navigationClickListener = navigationClickListener;
        this.drawerListener = drawerListener;
        this.drawerLayout = drawerLayout;
    }

    private DrawerLayout.DrawerListener createDrawerToggle(View rootView) {
        // The context is cast to Activity here and to AppCompatActivity in setupToolbar, so it
        // must be an AppCompatActivity.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle((Activity) context, drawerLayout, setupToolbar(rootView), 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerListener.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerListener.onDrawerOpened(drawerView);
                // Each time the drawer opens, a SessionSwitchedEvent is posted, but only once a
                // connection id has been set. The connection may still be null.
                if (connectionId != null) {
                    BusProvider.getInstance().post(new SessionSwitchedEvent(connectionId, connection));
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                drawerListener.onDrawerStateChanged(newState);
            }
        };

        // With the drawer indicator off, toolbar navigation clicks go to navigationClickListener
        // instead of toggling the drawer.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setToolbarNavigationClickListener(navigationClickListener);

        return drawerToggle;
    }

    private Toolbar setupToolbar(View rootView) {
        // On phones the tab layout is hidden when the toolbar is set up.
        if(!context.getResources().getBoolean(R.bool.isTablet)) {
            rootView.findViewById(R.id.tabLayout).setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }

        return toolbar;
    }


    @Override
    public SidePanelTab getCurrentTab() {
        // Always Snippets, so SidePanelFragment.showPanel(null) opens the snippets page.
        return SidePanelTab.Snippets;
    }

    @Override
    public SidePanelPage createPage(SidePanelTab tab) {
        // Stays null when the tab matches none of the three cases, and a null tab makes the switch
        // throw.
        SidePanelPage page = null;
        switch (tab) {
            case Snippets:
                page = new SnippetActionHandler().createPanel(this);
                break;
            case Sftp:
                page = new SftpPanelFactory().createPanel(this);
                break;
            case QC:
                page = new QuickConnectPanelFactory().createPanel(this);
                break;
        }
        return page;
    }

    @Override
    public void attachPage(ViewGroup page, View rootView) {
        // Each attach builds a new toggle, which replaces any earlier drawer listener.
        drawerLayout.setDrawerListener(createDrawerToggle(rootView));

        panelContainer = page;

        // Runs release right away so the tablet width applies to the container just stored.
        release();
    }



    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setConnectionId(Integer connectionId) {
        this.connectionId = connectionId;
    }

    // Applies the fixed side panel width on tablets
    @Override
    public void release() {
        if(context.getResources().getBoolean(R.bool.isTablet) && panelContainer != null) {
            int width = (int) context.getResources().getDimension(R.dimen.side_panel_width);
            ViewGroup.LayoutParams lp = panelContainer.getLayoutParams();
            lp.width = width;
            drawerLayout.updateViewLayout(panelContainer, lp);
            // The right edge is also set directly, for example left 0 and width 320 gives right
            // 320, so the bounds match the new width before the next layout pass.
            panelContainer.setRight(panelContainer.getLeft() + width);
        }
    }

    public View.OnClickListener getNavigationClickListener() {
        return navigationClickListener;
    }

    public int getConnectionId() {
        // Unboxing throws a NullPointerException if setConnectionId was never called or was given
        // null.
        return connectionId;
    }

    public Connection getConnection() {
        return connection;
    }
}
