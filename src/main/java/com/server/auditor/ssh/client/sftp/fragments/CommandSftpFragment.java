/*
 * A side-panel SFTP page of the terminal screen that starts terminal sessions running a command on
 * the connection of the selected pane. openSessionWithCommand picks the left or right target,
 * prefers a matching live terminal connection, clones it, attaches the command as a startup
 * snippet with SFTP-edit flags, and hands it to TerminalConnectionManager. The fragment uses a
 * pager layout, hides the close-all-SFTP menu item, and shows the activity's tab layout on start.
 * It is registered on the shared event bus between onStart and onStop, so permission results
 * arrive through onPermissionResult only while the fragment is started.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.utils.BusProvider;

import org.greenrobot.eventbus.Subscribe;

public class CommandSftpFragment extends SftpFragment implements SidePanelPage {

    /**
     * Builds a short label: removes "; exit", then joins the first word with the last path segment
     * of the second word. For "vim /etc/hosts; exit" the first split gives ["vim", "/etc/hosts"],
     * the second split gives ["", "etc", "hosts"], and the result is "vim hosts". A command with
     * no space throws ArrayIndexOutOfBoundsException at first[1]. Because split drops trailing
     * empty strings, "/etc/" yields "etc".
     */
    private String formatCommand(String command) {
        String[] first = command.replace("; exit", "").split(" ");
        String[] second = first[1].split("/");
        return String.format("%s %s", first[0], second[second.length - 1]);
    }

    @Override
    public void openSessionWithCommand(String command, int tabNumber) {
        // Tab 0 selects the left pane and tab 1 the right. Any other value keeps the previous
        // mCurrentTarget.
        switch (tabNumber) {
            case 0:
                mCurrentTarget = mLeftTarget;
                break;
            case 1:
                mCurrentTarget = mRightTarget;
        }

        Connection connection = mCurrentTarget.getConnection();
        // Looks for a live terminal connection to the same host. The null check on getHostId keeps
        // equals from being called on null.
        ActiveConnection activeConnection = null;
        for (ActiveConnection item : SessionManager.getInstance().getActiveTerminalConnection()) {
            if (item.getHostId() != null && item.getHostId().equals(connection.getId())) {
                activeConnection = item;
                break;
            }
        }
        // The flags below are set on whatever cloneConnection returns, whether it came from the
        // live connection or from the pane's own connection.
        connection = activeConnection != null
                ? activeConnection.cloneConnection()
                : connection.cloneConnection();

        SnippetItem snippetItem = new SnippetItem(command, -1);
        // The command runs as a startup snippet only when the connection has SSH properties. The
        // SFTP command label and edit flags are set in either case.
        if (connection.getSshProperties() != null) {
            connection.getSshProperties().setStartupSnippet(snippetItem);
        }
        connection.setSftpCommand(formatCommand(command));
        connection.setSftpEdit(true);
        connection.setQuickSftpEdit(true);
        mTabsVisible = true;
        TerminalConnectionManager.startTerminalSession(getActivity(), connection);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Before the pager view exists, the page reports that it cannot scroll, so the side panel
        // keeps the gesture.
        if (mViewPager != null) {
            return mViewPager.canScrollHorizontally(direction);
        }

        return false;
    }

    @Override
    protected boolean isPagerLayout() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tabs stay hidden until a command session is opened, and openSessionWithCommand then sets
        // this to true.
        mTabsVisible = false;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the menu inflated by super lacks this id, so the super call
        // must come first and must inflate that item.
        menu.findItem(R.id.close_all_sftp).setVisible(false);
    }

    @Override
    public void scheduleConnect() {
        super.scheduleConnect();
    }

    /**
     * Left empty, so this page never starts a connection attempt of its own here.
     */
    @Override
    public void tryConnect() {
    }

    @Subscribe
    public void onPermissionResult(PermissionResult event) {
        onRequestPermissionsResult(event.getRequestCode(), event.getPermissions(), event.getGrantResults());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration has to come before the ReadyEvent is posted, so the fragment is already
        // subscribed when listeners react to it.
        BusProvider.getInstance().register(this);

        final Activity activity = getActivity();
        activity.findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);

        BusProvider.getInstance().post(new TerminalActivity.ReadyEvent());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so a stopped fragment receives no bus events.
        BusProvider.getInstance().unregister(this);
    }

}
