/*
 * Shows two file panels side by side (or as pager tabs on phones), each able to browse a local,
 * SSH or S3 location. Each panel has a ConnectionTarget and a ConnectCallback listener.
 * scheduleConnect waits 500 ms and then runs connectSessions, which starts one session per panel
 * through SftpConnector. The listener either installs the ready session in its panel or reconnects
 * the panel, falling back to the local connection. SessionConnector holds the last connection each
 * panel actually reached. onCreate must build the panels and listeners before onCreateView, which
 * builds the loader.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.tabs.SftpTabsAdapter;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.SecretStringCipher;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.fragments.containers.FloatingActionFragment;
import com.server.auditor.ssh.client.fragments.hosts.HostActionHandler;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.AbstractSftpManager;
import com.server.auditor.ssh.client.sftp.SftpConnectListener;
import com.server.auditor.ssh.client.sftp.SftpConnector;
import com.server.auditor.ssh.client.sftp.SftpTransferController;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SftpFragment extends FloatingActionFragment implements ItemTyped {

    /**
     * Replaced by fresh instances in onCreate; the listeners and host pickers are bound to those
     * new instances.
     */
    protected SftpFileSystemFragment mLeftFragment = new SftpFileSystemFragment();
    protected SftpFileSystemFragment mRightFragment = new SftpFileSystemFragment();
    /**
     * Holds the left panel at index 0 and the right at index 1. The pager adapter, the transfer
     * controller and applyListingMode all iterate this order, so a page position equals the panel
     * index.
     */
    private final List<Fragment> mFragments = new ArrayList<>(2);

    private SftpConnector mSftpLoader;

    protected ViewPager mViewPager;
    private SftpConnectListener mLeftListener;
    private SftpConnectListener mRightListener;
    /**
     * What each panel should show on the next connectSessions run; it holds either a Connection or
     * an S3Connection.
     */
    protected ConnectionTarget mLeftTarget;
    protected ConnectionTarget mRightTarget;
    /**
     * Set only by openSessionWithCommand; if the position is neither 0 nor 1, the previous value
     * is kept.
     */
    protected ConnectionTarget mCurrentTarget;
    private final SessionConnector mConnector = new SessionConnector();
    private final SftpDialogs mPreferencesLauncher = new SftpDialogs();
    private HostActionHandler mConnectionListener;
    /**
     * Used to delay and collapse connection attempts; onStop removes a pending attempt from it.
     */
    private Handler mHandler = new Handler();
    /**
     * The single queued connect runnable, kept so a newer request or onStop can cancel it;
     * connectSessions clears it once it runs.
     */
    private Runnable mPendingConnect;
    private SftpTransferController mResultHandler;

    protected boolean mTabsVisible = true;
    TabLayout mTabLayout;

    // Drops the trailing "; exit" and keeps the program plus the file name without its directory.
    private String formatCommand(String command) {
        // Example: "vim /home/u/notes.txt; exit" becomes "vim /home/u/notes.txt", then splits into
        // "vim" and "/home/u/notes.txt". The last path segment gives "vim notes.txt". The input
        // needs at least two space-separated tokens, and tokens after the second are dropped.
        command = command.replace("; exit", "");
        String[] splittedCommand = command.split(" ");
        String binary = splittedCommand[0];

        String program = splittedCommand[1];
        splittedCommand = program.split("/");
        program = splittedCommand[splittedCommand.length - 1];

        String result = binary + " " + program;
        return result;
    }

    private void requestStoragePermission(int id) {
        // The request code passed here must match the code checked in onRequestPermissionsResult;
        // onCreateView passes 10.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
    }

    /**
     * Exactly one of the two fields is set, depending on which constructor was used; the other
     * stays null. connectSessions tests the Connection first and the S3Connection second.
     */
    public static class ConnectionTarget {
        private Connection mConnection = null;
        private S3Connection mS3Connection = null;

        public ConnectionTarget(Connection connection) {
            mConnection = connection;
        }

        public ConnectionTarget(S3Connection connection) {
            mS3Connection = connection;
        }

        public Connection getConnection() {
            return mConnection;
        }

        public S3Connection getS3Connection() {
            return mS3Connection;
        }

        /**
         * Reads the stored access and secret keys from app preferences and decrypts each one.
         * Returns true only when both decrypted values are non-empty. connectSessions uses this
         * check to skip an S3 target whose keys are missing.
         */
        public boolean hasS3Credentials() {
            SharedPreferences preferences = AppComponent.getInstance().getPreferences();
            SecretStringCipher secretStringCipher = new SecretStringCipher();
            String accessKey = secretStringCipher.decrypt(preferences.getString("key_access_s3", ""));
            String secretKey = secretStringCipher.decrypt(preferences.getString("key_secret_s3", ""));

            return !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey);
        }
    }

    /**
     * Carries S3 credentials, the bucket and the region between components. The bucket travels
     * through the Parcel as a Serializable.
     */
    public static class S3Connection implements Parcelable {

        private String mAccessKey;
        private String mSecretKey;
        private Bucket mBucket;
        private String mRegionName;

        public S3Connection(String accessKey, String secretKey, Bucket bucket, String mRegionName) {
            mBucket = bucket;
            this.mRegionName = mRegionName;
            mAccessKey = accessKey;
            mSecretKey = secretKey;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: access key, secret key,
         * bucket, region. Changing either order corrupts the restored object.
         */
        protected S3Connection(Parcel in) {
            mAccessKey = in.readString();
            mSecretKey = in.readString();
            mBucket = (Bucket) in.readSerializable();
            mRegionName = in.readString();
        }

        /**
         * Builds a new credentials object on each call from the stored key pair.
         */
        public BasicAWSCredentials getAWSCredentials() {
            return new BasicAWSCredentials(mAccessKey, mSecretKey);
        }

        public Bucket getBucket() {
            return mBucket;
        }

        public String getRegionName() {
            return mRegionName;
        }

        public void setBucket(Bucket bucket) {
            mBucket = bucket;
        }

        public static final Parcelable.Creator<S3Connection> CREATOR = new Parcelable.Creator<S3Connection>() {
            @Override
            public S3Connection createFromParcel(Parcel in) {
                return new S3Connection(in);
            }

            @Override
            public S3Connection[] newArray(int size) {
                return new S3Connection[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mAccessKey);
            dest.writeString(mSecretKey);
            dest.writeSerializable(mBucket);
            dest.writeString(mRegionName);
        }
    }

    private void setupPageListener(ViewPager pager) {
        // Hides the host picker in both panels whenever the pager's scroll state changes, so a
        // picker opened on one page does not stay over the other.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mLeftFragment != null) {
                    mLeftFragment.hideHostPicker();
                }
                if (mRightFragment != null) {
                    mRightFragment.hideHostPicker();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    /**
     * Connects only once a left target exists. On a first launch with no targets, nothing is
     * queued here.
     */
    private void tryConnect() {
        if (mLeftTarget != null) {
            scheduleConnect();
        }
    }

    // Collapses repeated requests into one connection attempt after a short delay.
    public void scheduleConnect() {
        // The handler field is tested so the method returns early instead of posting when no
        // handler is set.
        if (mHandler == null) {
            return;
        }
        if (mPendingConnect != null) {
            mHandler.removeCallbacks(mPendingConnect);
        }
        mPendingConnect = () -> connectSessions();
        // Any earlier pending runnable was removed just above. Calls within 500 ms of each other
        // therefore produce a single connectSessions run.
        mHandler.postDelayed(mPendingConnect, 500);
    }

    private void createSftpLoader() {
        if(getActivity() != null) {
            // Needs an attached activity. Until this runs, mSftpLoader is null and every connect
            // path that uses it fails.
            mSftpLoader = new SftpConnector(getActivity());
        }
    }

    private void attachFragments() {
        // Used only when the layout has dedicated containers for both panels. Otherwise the pager
        // adapter hosts them.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.first_filesystem_fragment, mLeftFragment);
        ft.replace(R.id.second_filesystem_fragment, mRightFragment);
        ft.commit();
    }

    /**
     * Bound to one panel. A ready session is installed in that panel, and any failure or close
     * makes the same panel reconnect.
     */
    private class ConnectCallback implements SftpConnectListener {
        private final SftpFileSystemFragment mFileSystemFragment;

        ConnectCallback(@NonNull SftpFileSystemFragment fragment) {
            this.mFileSystemFragment = fragment;
        }

        /**
         * Unlike onClosedUi, this always overwrites the panel's remembered connection with the
         * local one before reconnecting. The panel ends up showing local files.
         */
        private void onFailureUi(@NonNull SftpFileSystemFragment fragment) {
            // Returns if the fragment is no longer attached, so a late callback does not touch a
            // detached UI.
            if (!isAdded()) {
                return;
            }

            fragment.hideConnectingProgress();
            if (fragment.equals(mLeftFragment)) {
                mConnector.mLeftConnection = SftpConnector.localConnection;
                mConnector.connectByType(mConnector.mLeftConnection, fragment);
            } else {
                mConnector.mRightConnection = SftpConnector.localConnection;
                mConnector.connectByType(mConnector.mRightConnection, fragment);
            }
        }

        /**
         * Reconnects the panel's remembered connection, using the local one only when nothing was
         * remembered. For example, after a cancelled SSH login the panel retries whatever it last
         * reached.
         */
        private void onClosedUi(@NonNull SftpFileSystemFragment fragment) {
            if (!isAdded()) {
                return;
            }

            fragment.hideConnectingProgress();
            if (fragment.equals(mLeftFragment)) {
                if (mConnector.mLeftConnection == null) {
                    mConnector.mLeftConnection = SftpConnector.localConnection;
                }
                mConnector.connectByType(mConnector.mLeftConnection, fragment);
            } else {
                if (mConnector.mRightConnection == null) {
                    mConnector.mRightConnection = SftpConnector.localConnection;
                }
                mConnector.connectByType(mConnector.mRightConnection, fragment);
            }
        }

        @Override
        public void onUiStart() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> onFailureUi(mFileSystemFragment));
            }
        }

        @Override
        public void onSessionReady(AbstractSftpManager session) {
            if (!isAdded()) {
                return;
            }

            // Records the connection the session actually reached, for example the local one after
            // a fallback, so onClosedUi can reconnect it.
            if(mFileSystemFragment.equals(mLeftFragment)) {
                mConnector.mLeftConnection = session.getSshConnection();
            } else {
                mConnector.mRightConnection = session.getSshConnection();
            }
            mFileSystemFragment.setSftpManager(session);

            // Rebinding refreshes the tabs from the adapter. The previously selected tab position
            // is then restored without animation, so the user stays on the same page.
            if (mTabLayout != null) {
                int position = mTabLayout.getSelectedTabPosition();
                mTabLayout.setupWithViewPager(mViewPager);
                mViewPager.setCurrentItem(position, false);
            }
        }

        @Override
        public void onSessionError(String error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> onClosedUi(mFileSystemFragment));
            }

        }
    }

    /**
     * Chooses how to connect a panel from a connection's type. It also keeps the last connection
     * each panel reached, which the callbacks use to reconnect.
     */
    private class SessionConnector {
        Connection mLeftConnection;
        Connection mRightConnection;

        private ConnectCallback createCallback(@NonNull SftpFileSystemFragment fragment) {
            return new ConnectCallback(fragment);
        }

        private void connectByType(Connection connection, SftpFileSystemFragment fragment) {
            // Group SSH settings are merged into the host before its type is read and the
            // connection starts.
            if (connection instanceof Host) {
                HostUtils.mergeGroupSshConfig((Host) connection);
            }
            // none connects only for HostBucketWrapper (S3); ssh and both_ssh_telnet show
            // connecting progress; local connects without it. Any other type, or none without a
            // bucket wrapper, starts nothing.
            switch (connection.getType()) {
                case none:
                    if (connection instanceof HostBucketWrapper) {
                        connectS3((HostBucketWrapper) connection, fragment);
                    }
                    break;
                case ssh:
                case both_ssh_telnet:
                    connectLocal(fragment, connection, true);
                    break;
                case local:
                    connectLocal(fragment, connection, false);
                    break;
            }
        }

        /**
         * Shows the progress UI, then records the S3 target and starts the S3 session with that
         * panel's listener.
         */
        private void connectS3(HostBucketWrapper hostBucketWrapper, SftpFileSystemFragment fragment) {
            connectSsh(fragment, hostBucketWrapper, true);
            if (fragment.equals(mLeftFragment)) {
                mLeftTarget = new ConnectionTarget(hostBucketWrapper.getS3Connection());
                mSftpLoader.connectS3(hostBucketWrapper.getS3Connection().getAWSCredentials(),
                        hostBucketWrapper.getS3Connection().getBucket(), mLeftListener);
            } else {
                mRightTarget = new ConnectionTarget(hostBucketWrapper.getS3Connection());
                mSftpLoader.connectS3(hostBucketWrapper.getS3Connection().getAWSCredentials(),
                        hostBucketWrapper.getS3Connection().getBucket(), mRightListener);
            }
        }

        private void connectHost(SftpFileSystemFragment fragment, Host host) {
            // A null host from the picker starts no connection; it only refreshes the path shown
            // in the panel's action menu.
            if (host == null) {
                fragment.getActionMenuAdapter().updatePath(fragment.getCurrentPath());
                return;
            }
            connectByType(host, fragment);
        }

        /**
         * Starts no connection itself. It shows the connecting progress with a cancel action that
         * calls disconnectSession, then clears the listing so entries from the previous location
         * disappear.
         */
        private void connectSsh(SftpFileSystemFragment fragment, Connection connection, boolean shouldConnect) {
            fragment.showConnectingProgress(connection.getUri(), connection.getId(), () ->
                    disconnectSession(connection, fragment), shouldConnect);
            fragment.setEntries(new ArrayList<>());

        }

        private void disconnectSession(Connection connection, SftpFileSystemFragment fragment) {
            // After closing the session by connection id, the panel's listener receives an
            // auth-cancelled error. That error goes through onSessionError and onClosedUi, which
            // reconnects the panel's last connection or the local one.
            SessionManager.getInstance().disconnectSftpSession(connection.getId(), true);

            if(fragment.equals(mLeftFragment)) {
                mLeftListener.onSessionError(getString(R.string.toast_auth_canceled));
            } else {
                mRightListener.onSessionError(getString(R.string.toast_auth_canceled));
            }
        }

        private void setSessionCallback(SftpFileSystemFragment filesystemFragment) {
            // Picking a host in a panel connects that same panel through connectHost.
            filesystemFragment.setHostPickerListener(host -> connectHost(filesystemFragment, host));
        }

        private void connectLocal(SftpFileSystemFragment fragment, Connection connection, boolean shouldConnect) {
            // Only remote types pass true here, so local browsing opens without a progress
            // indicator.
            if (shouldConnect) {
                connectSsh(fragment, connection, true);
            }

            // Any fragment other than the left one is treated as the right panel.
            if (fragment.equals(mLeftFragment)) {
                mLeftTarget = new ConnectionTarget(connection);
                mSftpLoader.connect(connection, connection.getId(), mLeftListener);
            } else {
                mRightTarget = new ConnectionTarget(connection);
                mSftpLoader.connect(connection, connection.getId(), mRightListener);
            }
        }

    }

    public void openPreferences() {
        // Only the positive button of the settings dialog applies a change; see applyListingMode.
        mPreferencesLauncher.showSettingsDialog(getActivity(), (dialog, which) -> applyListingMode(dialog, which));
    }

    // Switches each panel between the hidden and shown variant of its current sort order.
    private void applyListingMode(DialogInterface dialog, int which) {
        // Dismissing with any other button leaves both panels unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            for (Fragment fragment : mFragments) {
                // Fallback when the current mode matches none of the cases below.
                FileSortType mode = FileSortType.Abc_show;

                // If the preference is unset, hidden files count as shown. Example: with the
                // preference on, Size_hide becomes Size_show; with it off, Abc_show becomes
                // Abc_hide.
                if (preferences.getBoolean("show_hidden_settings", true)) {
                    switch (((SftpFileSystemFragment) fragment).getHiddenFilesMode()) {
                        case Abc_show:
                        case Size_show:
                            mode = ((SftpFileSystemFragment) fragment).getHiddenFilesMode();
                            break;
                        case Abc_hide:
                            mode = FileSortType.Abc_show;
                            break;
                        case Size_hide:
                            mode = FileSortType.Size_show;

                    }
                } else {
                    switch (((SftpFileSystemFragment) fragment).getHiddenFilesMode()) {
                        case Abc_show:
                            mode = FileSortType.Abc_hide;
                            break;
                        case Size_show:
                            mode = FileSortType.Size_hide;
                            break;
                        case Abc_hide:
                        case Size_hide:
                            mode = ((SftpFileSystemFragment) fragment).getHiddenFilesMode();
                    }
                }

                ((SftpFileSystemFragment) fragment).setHiddenFilesMode(mode);
            }
        }
    }

    public void setConnectionListener(HostActionHandler listener) {
        mConnectionListener = listener;
    }

    /**
     * Points both panels at the same connection and queues a reconnect; "close all" uses this to
     * return both panels to local.
     */
    public void setConnections(Connection connection) {
        mLeftTarget = new ConnectionTarget(connection);
        mRightTarget = new ConnectionTarget(connection);

        scheduleConnect();
    }

    /**
     * Only a matching panel is retargeted, but a reconnect of both panels is queued either way.
     */
    public void updateConnection(SftpFileSystemFragment fragment, Connection connection) {
        if (fragment.equals(mLeftFragment)) {
            mLeftTarget = new ConnectionTarget(connection);
        } else if (fragment.equals(mRightFragment)) {
            mRightTarget = new ConnectionTarget(connection);
        }

        scheduleConnect();
    }

    /**
     * Position 0 is the left panel and 1 the right, matching the mFragments order. The chosen
     * target must hold a Connection, not an S3 target.
     */
    public void openSessionWithCommand(String sftpCommand, int position) {
        switch(position) {
            case 0:
                mCurrentTarget = mLeftTarget;
                break;
            case 1:
                mCurrentTarget = mRightTarget;
                break;
        }
        Connection connection = mCurrentTarget.getConnection();
        ActiveConnection activeConnection = null;
        Collection<ActiveConnection> connections = SessionManager.getInstance().getActiveTerminalConnection();
        // Reuses an open terminal connection to the same host id when one exists. Otherwise the
        // panel's own connection is cloned.
        for (ActiveConnection connectionItem : connections) {
            if (connectionItem.getHostId() != null && connectionItem.getHostId().equals(connection.getId())) {
                activeConnection = connectionItem;
                break;
            }
        }

        Connection openConnection;
        if (activeConnection != null) {
            openConnection = activeConnection.cloneConnection();
        } else {
            openConnection = connection.cloneConnection();
        }
        // The command becomes a startup snippet with id -1, attached only when the clone has SSH
        // properties. The shortened command from formatCommand is also stored for display.
        SnippetItem snippetItem = new SnippetItem(sftpCommand, -1L);
        if (openConnection.getSshProperties() != null) {
            openConnection.getSshProperties().setStartupSnippet(snippetItem);
        }
        openConnection.setSftpCommand(formatCommand(sftpCommand));
        openConnection.setSftpEdit(true);
        if (mConnectionListener != null) {
            // The connection id is narrowed to int for the handler.
            mConnectionListener.toggleConnection(openConnection, (int) openConnection.getId());
        }
    }

    /**
     * Once the left target holds a Connection, every later entry overwrites the right target.
     * Example: with no left target, [A, B, C] gives left A and right C. Entries with a null URI
     * become the local connection. An empty list leaves only the fallbacks below.
     */
    public void updateConnections(List<Connection> connections) {
        for (Connection connection : connections) {
            if (mLeftTarget != null && mLeftTarget.getConnection() != null) {
                if (connection.getUri() == null) {
                    mRightTarget = new ConnectionTarget(SftpConnector.localConnection);
                } else {
                    mRightTarget = new ConnectionTarget(connection);
                }
            } else {
                if (connection.getUri() == null) {
                    mLeftTarget = new ConnectionTarget(SftpConnector.localConnection);
                } else {
                    mLeftTarget = new ConnectionTarget(connection);
                }
            }
        }
        // A target that is missing or holds only S3 data falls back to local here. No connect is
        // queued; callers must schedule it.
        if (mLeftTarget == null || mLeftTarget.getConnection() == null) {
            mLeftTarget = new ConnectionTarget(SftpConnector.localConnection);
        }
        if (mRightTarget == null || mRightTarget.getConnection() == null) {
            mRightTarget = new ConnectionTarget(SftpConnector.localConnection);
        }
    }

    /**
     * Resets the right panel to local but queues no connect.
     */
    public void setLeftConnection(Connection connection) {
        mLeftTarget = new ConnectionTarget(connection);
        mRightTarget = new ConnectionTarget(SftpConnector.localConnection);
    }

    private void connectSessions() {
        // A delayed run can fire after the fragment is detached; it then does nothing, and
        // mPendingConnect keeps its old value.
        if (!isAdded()) {
            return;
        }

        mPendingConnect = null;
        // For each panel the order is: its Connection, then its S3 target if stored keys exist,
        // then the local connection. The local fallback also applies when the panel's listener is
        // missing.
        if (mLeftTarget != null && mLeftTarget.getConnection() != null && mLeftListener != null) {
            // Passing false shows progress without the connect flag set.
            mConnector.connectSsh(mLeftFragment, mLeftTarget.getConnection(), false);
            mSftpLoader.connect(mLeftTarget.getConnection(), mLeftTarget.getConnection().getId(), mLeftListener);
        } else if (mLeftTarget != null && mLeftTarget.getS3Connection() != null && mLeftListener != null && mLeftTarget.hasS3Credentials()) {
            mConnector.connectSsh(mLeftFragment, new HostBucketWrapper(mLeftTarget.getS3Connection()), false);
            mSftpLoader.connectS3(mLeftTarget.getS3Connection().getAWSCredentials(),
                    mLeftTarget.getS3Connection().getBucket(), mLeftListener);
        } else {
            // The target is overwritten, so the panel stays local on later reconnects until it is
            // retargeted.
            mLeftTarget = new ConnectionTarget(SftpConnector.localConnection);
            mSftpLoader.connect(mLeftTarget.getConnection(), mLeftTarget.getConnection().getId(), mLeftListener);
        }


        // Same selection as the left panel, run independently, so each side can end up on a
        // different kind of location.
        if (mRightTarget != null && mRightTarget.getConnection() != null && mRightListener != null) {
            mConnector.connectSsh(mRightFragment, mRightTarget.getConnection(), false);
            mSftpLoader.connect(mRightTarget.getConnection(), mRightTarget.getConnection().getId(), mRightListener);
        } else if (mRightTarget != null && mRightTarget.getS3Connection() != null && mRightListener != null && mRightTarget.hasS3Credentials()) {
            mConnector.connectSsh(mRightFragment, new HostBucketWrapper(mRightTarget.getS3Connection()), false);
            mSftpLoader.connectS3(mRightTarget.getS3Connection().getAWSCredentials(),
                    mRightTarget.getS3Connection().getBucket(), mRightListener);
        } else {
            mRightTarget = new ConnectionTarget(SftpConnector.localConnection);
            mSftpLoader.connect(mRightTarget.getConnection(), mRightTarget.getConnection().getId(), mRightListener);
        }
    }

    public boolean canClose() {
        // With a pager, only the visible page decides. Without one, both panels must allow
        // navigating up.
        boolean canClose = true;
        if (mViewPager != null) {
            if (mViewPager.getCurrentItem() == 0) {
                canClose = mLeftFragment.canNavigateUp();
            } else {
                canClose = mRightFragment.canNavigateUp();
            }
        } else {
            // Always true on entry, since canClose starts true; the right panel is only consulted
            // if the left one allows it.
            if (canClose) {
                canClose = mLeftFragment.canNavigateUp();
                if (canClose) {
                    canClose = mRightFragment.canNavigateUp();
                }
            }
        }
        return canClose;
    }

    @Override
    public int getItemType() {
        // The string resource id doubles as this fragment's item type.
        return R.string.sftp_label;
    }

    public boolean canHideSettings() {
        // Same visible-page-versus-both-panels rule as canClose, using each panel's phone-specific
        // check.
        boolean canClose = true;
        if (mViewPager != null) {
            if (mViewPager.getCurrentItem() == 0) {
                canClose = mLeftFragment.canNavigateUpOnPhone();
            } else {
                canClose = mRightFragment.canNavigateUpOnPhone();
            }
        } else {
            if (canClose) {
                canClose = mLeftFragment.canNavigateUpOnPhone();
                if (canClose) {
                    canClose = mRightFragment.canNavigateUpOnPhone();
                }
            }
        }
        return canClose;
    }

    public boolean isTabsVisible() {
        return mTabsVisible;
    }

    protected boolean isPagerLayout() {
        // Returning true selects the pager layout and marks both panels as in-terminal in
        // onCreate.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The transfer controller sees results first. It exists only after onCreate, so a result
        // arriving before onCreate would hit a null field.
        mResultHandler.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list may already hold panels from an earlier onCreate; clearing it keeps exactly two
        // entries.
        mFragments.clear();
        mLeftFragment = new SftpFileSystemFragment();
        mLeftFragment.setInTerminal(isPagerLayout());
        mRightFragment = new SftpFileSystemFragment();
        mRightFragment.setInTerminal(isPagerLayout());

        // Each listener is bound to the panel instance created just above, so the mLeftFragment
        // and mRightFragment identity checks in the callbacks hold.
        mLeftListener = mConnector.createCallback(mLeftFragment);
        mRightListener = mConnector.createCallback(mRightFragment);

        mConnector.setSessionCallback(mLeftFragment);
        mConnector.setSessionCallback(mRightFragment);

        // One controller is shared by both panels, so transfers and activity results can involve
        // either side.
        mResultHandler = new SftpTransferController(this);

        mLeftFragment.setSftpDialogs(mResultHandler);
        mRightFragment.setSftpDialogs(mResultHandler);

        mFragments.add(mLeftFragment);
        mFragments.add(mRightFragment);

        mResultHandler.setFragments(mFragments);

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        if (isPagerLayout()) {
            view = inflater.inflate(R.layout.sftp_view_pager_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.sftp_fragment, container, false);
        }

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        if (mViewPager != null) {
            // Disabling state saving keeps the pager from restoring an old page onto the panels
            // rebuilt in onCreate.
            mViewPager.setSaveEnabled(false);
            setupPageListener(mViewPager);
            SftpTabsAdapter bookingPagerAdapter = new SftpTabsAdapter(getChildFragmentManager());
            bookingPagerAdapter.setFragments(mFragments);

            mViewPager.setAdapter(bookingPagerAdapter);

            boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
            // Tablets using the side-by-side layout skip the tabs. Phones and the pager layout
            // bind the activity's tab bar, which must exist there.
            if (!isTablet || isPagerLayout()) {
                mTabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
                mTabLayout.setupWithViewPager(mViewPager);
            }
        }

        View secondFragment = view.findViewById(R.id.second_filesystem_fragment);
        // The side-by-side layout has containers for both panels; only that layout attaches them
        // via a child transaction.
        if (secondFragment != null) {
            attachFragments();
        }

        if (PermissionUtils.hasStoragePermission(getActivity())) {
            // tryConnect only posts a delayed runnable, so mSftpLoader is assigned below before
            // connectSessions reads it.
            tryConnect();
        } else {
            // The permission result arrives in onRequestPermissionsResult under the same code 10.
            requestStoragePermission(10);
        }

        createSftpLoader();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sftp_preferences:
                openPreferences();
                return true;
            case R.id.close_all_sftp:
                // After every SFTP session closes, both panels are pointed at the local connection
                // and a reconnect is queued.
                SessionManager.getInstance().disconnectAllSftpSessions();
                setConnections(SftpConnector.localConnection);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem closeAllSftpSessionsMenuItem = menu.findItem(R.id.close_all_sftp);
        if (closeAllSftpSessionsMenuItem != null) {
            // Enabled when any SFTP session is open, or when either panel targets S3.
            boolean isEnabled = SessionManager.getInstance().getSFTPSessionIds().size() > 0;
            if (!isEnabled) {
                if (mLeftTarget != null && mLeftTarget.getS3Connection() != null) {
                    isEnabled = true;
                } else if (mRightTarget != null && mRightTarget.getS3Connection() != null) {
                    isEnabled = true;
                }
            }
            closeAllSftpSessionsMenuItem.setEnabled(isEnabled);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Connects once the dialog returns, whether or not the permission was granted.
        if (requestCode == 10) {
            tryConnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            // On phones the activity's tab bar is shown only while this fragment is started;
            // onStop hides it again.
            View tabs = getActivity().findViewById(R.id.tabLayout);
            tabs.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Cancels a queued connect so it cannot run while the fragment is stopped.
        if (mPendingConnect != null) {
            mHandler.removeCallbacks(mPendingConnect);
        }
        super.onStop();
        boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            View tabs = getActivity().findViewById(R.id.tabLayout);
            tabs.setVisibility(View.GONE);
        }
    }
}
