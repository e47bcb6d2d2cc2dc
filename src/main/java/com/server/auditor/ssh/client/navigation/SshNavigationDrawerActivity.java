/*
 * Runs the app's main screen. A navigation drawer and a bottom menu pick section fragments, and
 * the inner FragmentNavigator swaps them into the content frame. The chosen section is saved in
 * shared preferences, and restoreMainFragment reopens it. Launch and new intents are wrapped in
 * IntentHandler and queued through SessionManager; most branches rewrite the saved section and set
 * restoreFragmentOnResume, which onResume consumes. Sync-service results arrive in
 * onServiceCallback and drive re-login, key storage, API migration and refresh broadcasts, which
 * RefreshReceiver turns back into panel refreshes. CallbackRegistry builds the listeners that the
 * controllers, fragments and receivers share, so onCreate creates it before any of them.
 */
package com.server.auditor.ssh.client.navigation;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.KeyboardInteractiveRequestActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.valmenex.terminal.autocomplete.AutocompleteManager;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonSyntaxException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.common.SyncPanelViewHolder;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordHelper;
import com.server.auditor.ssh.client.billing.BillingListener;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.billing.PremiumPromptHelper;
import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;
import com.server.auditor.ssh.client.crypto.KeyStorage;
import com.server.auditor.ssh.client.crypto.MasterPasswordDialog;
import com.server.auditor.ssh.client.crypto.SecretKeyManager;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;
import com.server.auditor.ssh.client.crypto.callbacks.MasterPasswordListener;
import com.server.auditor.ssh.client.crypto.keys.KeyHolder;
import com.server.auditor.ssh.client.database.DataLoadingHelper;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.events.connections.ConnectionsUpdatedEvent;
import com.server.auditor.ssh.client.connection.events.EventMarkerTwo;
import com.server.auditor.ssh.client.service.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.containers.QuickConnectListener;
import com.server.auditor.ssh.client.fragments.group.EditGroupFragment;
import com.server.auditor.ssh.client.fragments.host.DuplicateHostFragment;
import com.server.auditor.ssh.client.fragments.host.EditHostFragment;
import com.server.auditor.ssh.client.fragments.editors.local.LocalEditFragment;
import com.server.auditor.ssh.client.fragments.local.LocalHostFragment;
import com.server.auditor.ssh.client.fragments.history.ConnectionActions;
import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.fragments.history.HistoryFragment;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdatedEvent;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.fragments.hosts.GroupActionHandler;
import com.server.auditor.ssh.client.fragments.hosts.HostActionHandler;
import com.server.auditor.ssh.client.fragments.identity.FabMenuButtons;
import com.server.auditor.ssh.client.fragments.identity.IdentityEditorFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityItemHandler;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostDetailFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostsFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostsPresenter;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.portforwarding.HostListFragment;
import com.server.auditor.ssh.client.fragments.portforwarding.PFRulesPresenter;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;
import com.server.auditor.ssh.client.fragments.snippets.PortKnockingEditFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetEditFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetListFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetRunFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetSyncHelper;
import com.server.auditor.ssh.client.fragments.sshkeys.SshKeyDeleteDialog;
import com.server.auditor.ssh.client.fragments.terminals.SessionActions;
import com.server.auditor.ssh.client.fragments.terminals.TerminalsFragment;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorManager;
import com.server.auditor.ssh.client.help.FeedbackFragment;
import com.server.auditor.ssh.client.help.HelpFragment;
import com.server.auditor.ssh.client.f.ConnectionController;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.interfaces.NetworkStateListener;
import com.server.auditor.ssh.client.keymanager.SshKeyImporter;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.export.KeyExporter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.updater.ActionBarTitleUpdater;
import com.server.auditor.ssh.client.notifications.NotificationsFactory;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.receivers.NetworkBroadcastReceiver;
import com.server.auditor.ssh.client.settings.SettingsFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.ssh.terminal.completion.DefaultDictionarySource;
import com.server.auditor.ssh.client.ssh.terminal.completion.HistoryCompletionSource;
import com.server.auditor.ssh.client.ssh.terminal.completion.MikrotikDictionarySource;
import com.server.auditor.ssh.client.ssh.terminal.completion.SnippetCompletionSource;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SyncConstants;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.UnauthorizedApiResponseEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.MigrationDeviceModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.ActivityStateHelper;
import com.server.auditor.ssh.client.utils.ConfirmDialogHelper;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.HostFromIntentReader;
import com.server.auditor.ssh.client.utils.KeyShortcutHelper;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.activity.ActivityHelper;
import com.server.auditor.ssh.client.utils.dialogs.BulkBadRequestHandler;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;
import com.server.auditor.ssh.client.utils.dialogs.LoginSetupHelper;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.utils.dialogs.StartupChecker;
import com.server.auditor.ssh.client.utils.hosts.HostUpdater;
import com.server.auditor.ssh.client.utils.sync.SyncDialogController;

import kotlin.Unit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SshNavigationDrawerActivity extends SshBaseFragmentActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingListener,
        QuickConnectListener, HotkeyHandler.HotkeyActions,
        SyncCallbackResultReceiver {

    // Time the keyboard-interactive screen was last brought to front
    private static long lastKeyboardLaunchTime = 0;
    /**
     * Set by initToolbar before initNavigationViews builds the drawer toggle on it; onPostCreate
     * later installs its navigation click handler.
     */
    private Toolbar toolbar;
    /**
     * Locked closed while the back stack is non-empty or the floating menu is open.
     * BackStackListener, lockDrawer and updateDrawerIndicator unlock it again.
     */
    private DrawerLayout drawerLayout;
    /**
     * Shares this activity as item listener with navigationView; onNavigationItemSelected unchecks
     * every item in one menu when an item of the other is picked.
     */
    private NavigationView bottomNavigationView;
    private NavigationView navigationView;
    /**
     * Built in onCreate before the controllers, the dialogs controller and the network receiver,
     * all of which take listeners from it; unregisterNetworkReceiver nulls its syncListener.
     */
    private CallbackRegistry callbacks;
    private SyncDialogController syncDialogController;
    /**
     * Written only through saveLastSection or right before it, so the in-memory section and the
     * LastOpenedFragment preference stay equal.
     */
    private SshNavigationDrawerActivity.DrawerSection currentSection;
    private HotkeyHandler keyboardShortcuts = new HotkeyHandler();
    /**
     * Set when a 401 arrives while no encryption key exists, so setPreferences runs once per
     * episode; cleared when both keys are stored or the master password dialog is dismissed.
     */
    private boolean keyUploadStarted;
    private IdentityDBAdapter identityDBAdapter;
    private PortKnockingDBAdapter portKnockingDBAdapter;
    private HostsDBAdapter hostsDBAdapter;
    private PFRulesDBAdapter pfRulesDBAdapter;
    private SnippetDBAdapter snippetDBAdapter;
    /**
     * True after SessionManager.bindService succeeded in onResume; onDestroy calls unbindService
     * only while it is set and then clears it.
     */
    private boolean serviceBound = false;
    private HostActionHandler hostsController;
    private PFRulesPresenter pfRulesController;
    private IdentityItemHandler identitiesController;
    private FeedbackFragment feedbackFragment = new FeedbackFragment();
    private TerminalsFragment terminalsFragment = new TerminalsFragment();
    private BaseHostListFragment hostsFragment = new BaseHostListFragment();
    private PortForwardingFragment pfRulesFragment = new PortForwardingFragment();
    private FabMenuButtons keychainsFragment = new FabMenuButtons();
    private SnippetRunFragment sessionsFragment = new SnippetRunFragment();
    private SettingsFragment loginFragment = new SettingsFragment();
    private HistoryFragment historyFragment = new HistoryFragment();
    private KnownHostsFragment knownHostsFragment = new KnownHostsFragment();
    /**
     * Replaced on every known-host selection and read by showKnownHostFragment, so that method
     * must run after onHostSelected has assigned it.
     */
    private KnownHostDetailFragment knownHostDetailFragment;
    /**
     * Registered with the local broadcast manager in onCreate and unregistered in onDestroy, so it
     * only hears refreshes sent while the activity exists.
     */
    private RefreshReceiver refreshReceiver = new SshNavigationDrawerActivity.RefreshReceiver();
    /**
     * Read in a field initializer, so AppComponent must already be available when the activity
     * object is constructed, before onCreate.
     */
    private SharedPreferences preferences2 = AppComponent.getInstance().getPreferences();
    private SnippetListFragment snippetsFragment;
    private SftpFragment sftpFragment;
    /**
     * Created with the activity, so it is never null in the shown code even though several callers
     * still test it.
     */
    private FragmentNavigator fragmentNavigator = new FragmentNavigator();
    private SyncServiceHelper syncService;
    /**
     * Set to null by unregisterNetworkReceiver in onDestroy.
     */
    private NetworkBroadcastReceiver networkReceiver = new NetworkBroadcastReceiver();
    private SubscriptionBillingManager billingController;
    private NavHeaderViewModel navHeaderViewModel;
    /**
     * Holds the master password dialog while one is alive and is null otherwise. Every path that
     * replaces it hides the old dialog first, so at most one is on screen.
     */
    private MasterPasswordDialog encryptionSession = null;
    /**
     * Starts true. startReauthSession sets it false when it shows the dialog, and onPasswordSaved
     * sets it true again, which lets the next reauth request build a fresh dialog.
     */
    private boolean shouldReconnect = true;
    /**
     * Set by IntentHandler branches after they rewrite LastOpenedFragment. onResume pops one
     * entry, restores the saved section and clears the flag.
     */
    private boolean restoreFragmentOnResume = false;
    /**
     * Once set, nothing in this class clears it, so migrateApi sends at most one migration request
     * per activity instance.
     */
    private boolean migrationStarted = false;
    /**
     * Set when popping quick connect throws IllegalStateException; onStart retries the pop and
     * clears it only if quick connect is still on top.
     */
    private boolean popBackStackPending;
    /**
     * Both stay null until their LiveData first delivers a value; checkTrialPromo does nothing
     * while either is null.
     */
    private Boolean loggedIn = null;
    private Boolean trialActive = null;
    /**
     * The fragment the user picked. mainFragment is the one last shown; onDrawerClosed and
     * refreshContentFragment switch only when the two differ.
     */
    private Fragment selectedFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Maps drawer menu item ids to section fragments. registerNavFragments rebuilds it;
     * getSftpFragment and getSnippetsFragment add entries, and hideAccountItems removes them.
     */
    private SparseArray<ItemTyped> fragmentsById = new SparseArray<>();
    private PermissionsViewModel permissionsViewModel;
    /**
     * The password from the master password dialog, kept from startExperimentalLogin until a
     * successful relogin hashes it and derives the encryption and HMAC keys from it.
     */
    private String pendingSecret = "";
    private Fragment mainFragment;
    /**
     * Kept so a two-factor code entered later can be attached to the same request and sent again.
     */
    private UserAuthModel pendingAuthModel;
    private TwoFactorManager twoFactorDialog;
    private HostUpdater syncStatusManager;
    /**
     * The last hotkeys toast; each new one cancels it first, and releaseResources cancels it on
     * destroy.
     */
    private Toast hotkeysToast;
    private BulkBadRequestHandler bulkBadRequestHandler;
    private ProgressDialogHelper progressDialog;
    private long drawerOpenedTime;

    /**
     * Created last in onCreate, so fragments attached before that point get no title update from
     * onFragmentAttached.
     */
    private ActionBarTitleUpdater navigationUpdater;

    // Incoming file handling

    private void openIncomingFile() {
        // Handles a VIEW intent. File URIs go to the key importer by path, content URIs are first
        // copied into the cache directory under their display name, and any other scheme is read
        // as a host to open a terminal session with.
        Uri data = getIntent().getData();
        if (data == null) {
            Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
        } else if (data.getScheme().equals("file")) {
            importSshKey(data.getPath());
        } else if (data.getScheme().equals("content")) {
            String displayName;
            Cursor cursor = null;
            try {
                // A null projection returns every column. If the display name column is missing,
                // its value is null or the query throws, the import ends silently without a toast.
                cursor = getContentResolver().query(data, null, null, null, null);
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index < 0) {
                    cursor.close();
                    return;
                }
                displayName = cursor.getString(index);
                if (displayName == null) {
                    cursor.close();
                    return;
                }
            } catch (Exception e) {
                return;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(data);
                // Only the last path segment is used so the copy stays inside the cache directory
                File externalFile = new File(getCacheDir(), new File(displayName).getName());
                // For a display name of "keys/id_rsa", getName keeps "id_rsa", so the copy goes to
                // the cache directory as id_rsa and overwrites an earlier copy with the same name.
                OutputStream outputStream = new FileOutputStream(externalFile);
                try {
                    try {
                        // Copies in 1024-byte chunks until read returns -1. The inner finally
                        // closes the output even when a read or write fails, and the catch then
                        // shows the failure toast and skips the import.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, length);
                        }
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                importSshKey(externalFile.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The input stream is closed on every exit, including the return after a failed
                // copy.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Neither a file nor a content URI: HostFromIntentReader builds a host from the
            // intent, and a null result opens nothing.
            Host host = HostFromIntentReader.readHost(getIntent());
            if (host != null) {
                TerminalConnectionManager.startTerminalSession(this, host);
            }
        }
    }

    // Checking Password

    private void checkPasscodeLock() {
        // For ACTION_VIEW launches neither prepare nor showIfNeeded is called, so opening a file
        // skips the passcode setup.
        if (!isViewIntent(getIntent())) {
            LoginSetupHelper.prepare(preferences2);
            LoginSetupHelper.showIfNeeded(this);
        }
    }

    // Receivers

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // Dispatches on bundle_action and splits first on code 401. Success is 200 or 201 for most
        // actions, only 201 for API migration, and only 200 for the profile request.
        String action = resultData.getString("bundle_action");

        if (resultCode != 401) {
            // The four sync actions share one handler. Success sends both refresh broadcasts and
            // stores the current time, formatted with SyncConstants, under last_sync_datetime; 400
            // passes the error model to bulkBadRequestHandler; other codes only clear the flag.
            if (action.equals("action_first_sync") ||
                    action.equals("action_full_sync") ||
                    action.equals("action_reload_all_data") ||
                    action.equals("action_get_bulk_with_last_synced")) {
                if (resultCode == 200 || resultCode == 201) {
                    sendSshKeysRefresh();
                    sendConnectionsRefresh();
                    String lastSyncTime = SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date());
                    preferences2.edit().putString("last_sync_datetime", lastSyncTime).apply();
                } else if (resultCode == 400) {
                    timber.log.Timber.e("Bad Request (%s)", action);
                    BulkBadRequest badRequestErrorModel = resultData.getParcelable("bad_request_error_model");
                    bulkBadRequestHandler.handleBadRequest(badRequestErrorModel, syncService);
                }
                // The sync flag is cleared for every result of these four actions, success or not.
                // postValue is used here, while the cancel branch uses setValue.
                preferences2.edit().putBoolean("sync_in_progress", false).apply();
                AppSettings.getInstance().getSyncInProgress().postValue(false);
            } else if (action.equals("action_login")) {
                if (resultCode == 200 || resultCode == 201) {

                    // After refreshing and resetting the session, the status code is fed into
                    // onActivityResult under request 112, whose case accepts only 200 or 201 and
                    // then pops the stack and selects Hosts.
                    AppSettings.getInstance().refreshSession();

                    AppSettings.getInstance().resetSession();
                    onActivityResult(112, resultCode, null);
                    timber.log.Timber.d("User Logined Handler SshNavigationDrawerActivity");
                }
            } else if (action.equals("action_cancel_request")) {
                preferences2.edit().putBoolean("sync_in_progress", false).apply();
                AppSettings.getInstance().getSyncInProgress().setValue(false);
            } else if (action.equals("action_api_migration")) {
                // The returned key gets the stored username and is written with commit, so it is
                // on disk before AppSettings uses it. Trial, subscription and team info are then
                // requested.
                if (resultCode == 201) {
                    ApiKey key = resultData.getParcelable("bundle_api_key");
                    key.setUsername(AppSettings.getInstance().getUser().getUsername());
                    key.saveToPreferences(preferences2.edit()).commit();

                    AppSettings.getInstance().setApiKey(key);
                    AppSettings.getInstance().refreshSession();

                    timber.log.Timber.d("API migrated successful");

                    AppComponent.getInstance().getSyncServiceHelper().getTrialStatus();
                    AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
                    AppComponent.getInstance().getSyncServiceHelper().getUserTeamInfo();
                }
            } else if (action.equals("action_logout")) {
                // On any non-401 logout result the saved password is cleared and the logout
                // progress dialog closed.
                ChangePasswordHelper.clearPassword(this);
                hideProgress();
            } else if (action.equals("action_relogin")) {
                // Loading is cleared first so the two-factor dialog stops spinning whatever the
                // outcome.
                twoFactorDialog.setLoading(false);
                if (resultCode == 200 || resultCode == 201) {
                    // One KeyStorage is shared by both key holders, so hasKeys in the callback can
                    // see both keys once both saves have finished.
                    KeyStorage keyStorage = new KeyStorage();
                    ApiKey key = resultData.getParcelable("bundle_api_key");
                    key.setUsername(AppSettings.getInstance().getUser().getUsername());
                    key.saveToPreferences(preferences2.edit()).commit();
                    // Removing unauthorized_request stops onResume from starting another reauth
                    // after this success.
                    preferences2.edit().remove("unauthorized_request").apply();
                    // pendingSecret is the password saved in the master password dialog; its hash
                    // is stored before the keys are derived from it.
                    MasterPasswordDialog.storeMasterPasswordHash(pendingSecret);
                    AppSettings.getInstance().setPreferences(preferences);
                    AppSettings.getInstance().setUsernameChanged(true);
                    final SecretKeyManager manager = new SecretKeyManager();
                    final SecretKeyManager hmacManager = new SecretKeyManager();

                    KeyStoredCallback callback = new KeyStoredCallback() {
                        @Override
                        public void onKeyStored() {
                            // Runs once per stored key, for both the encryption and the HMAC
                            // holder. The profile is requested only after hasKeys() turns
                            // true.
                            if (keyStorage.hasKeys()) {
                                keyUploadStarted = false;
                                AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
                            }
                        }
                    };

                    // Both holders share keyStorage and the callback; each manager below reports
                    // to its own holder, one for the encryption key and one for the HMAC key.
                    KeyHolder keyHolder = new KeyHolder(KeyStorage.KeyType2.ENCRIPTION, keyStorage, callback);
                    KeyHolder hmacKeyHolder = new KeyHolder(KeyStorage.KeyType2.HMAC, keyStorage, callback);

                    manager.setListener(keyHolder);
                    hmacManager.setListener(hmacKeyHolder);

                    // The cached remote keys are removed before new keys are derived from
                    // pendingSecret.
                    preferences.edit()
                            .remove("remote_hmac_secret_key")
                            .remove("remote_secret_key")
                            .apply();

                    // Both saves run asynchronously, so the profile request is sent later from the
                    // callback rather than here.
                    manager.saveEncryptionKeyAsync(pendingSecret);
                    hmacManager.saveHmacKeyAsync(pendingSecret);

                    // Closing and dropping the master password dialog lets the next
                    // startReauthSession build a new one.
                    if (encryptionSession != null) {
                        encryptionSession.hideDialog();
                    }
                    encryptionSession = null;

                    twoFactorDialog.dismissDialog();
                } else {
                    // Any status other than 200 or 201, including 487 for two-factor, is decided
                    // by handleLoginError from the raw error body.
                    handleLoginError(resultCode, resultData.getString("bundle_error_body"));
                }
            } else if (action.equals("action_get_user_profile")) {
                // Only 200 counts. The session is refreshed, then trial, subscription and team
                // info are requested and a full sync starts.
                if (resultCode == 200) {
                    AppSettings.getInstance().refreshSession();

                    AppComponent.getInstance().getSyncServiceHelper().getTrialStatus();
                    AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
                    AppComponent.getInstance().getSyncServiceHelper().getUserTeamInfo();

                    AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                }
            } else if (action.equals("action_change_username")) {

                // The login LiveData may not have delivered yet; a null value leaves the
                // username-changed flag untouched.
                Boolean loggedInValue = (Boolean) AppSettings.getInstance().getLoggedInLiveData().getValue();
                if (loggedInValue != null && loggedInValue) {
                    AppSettings.getInstance().setUsernameChanged(true);
                } else if (loggedInValue != null) {
                    AppSettings.getInstance().setUsernameChanged(false);
                }

            }
        } else {
            // Code 401: a failed migration asks for reauth at once. Other actions reauth only when
            // the unauthorized flag is set, and otherwise start API migration unless the action
            // was a login.
            if (action.equals("action_api_migration")) {
                timber.log.Timber.d("Migration failed");
                startReauthSession();
            } else {
                if (AppSettings.getInstance().isUnauthorizedRequest()) {
                    // keyUploadStarted makes setPreferences run once until a key store or a dialog
                    // dismissal resets it.
                    if (!keyUploadStarted && !AppSettings.getInstance().hasEncryptionKey()) {
                        AppSettings.getInstance().setPreferences(preferences);
                        keyUploadStarted = true;
                    }
                    startReauthSession();
                } else {
                    if (!action.equals("action_login"))
                        migrateApi();
                }
            }
        }
    }

    private void startReauthSession() {
        // Premium builds never show the dialog. Trace: a first 401 finds encryptionSession null,
        // builds a dialog, shows it and sets shouldReconnect false. A second 401 while it is open
        // sees a non-null session and false, so nothing happens. After onPasswordSaved sets it
        // true, the next 401 hides the old dialog and builds a new one.
        boolean isPremium = TermiusApplication.isPremiumBuild();

        if (!isPremium) {
            if (encryptionSession == null || shouldReconnect) {

                // Nothing happens while twoFactorDialog is null, which holds until onCreate
                // creates it, or while a two-factor prompt is on screen.
                if (twoFactorDialog != null && !twoFactorDialog.isDialogShowing()) {
                    if (encryptionSession != null) {
                        encryptionSession.hideDialog();
                        encryptionSession = null;
                    }

                    encryptionSession = createSessionHelper(this);
                    encryptionSession.setListener(new MasterPasswordListener() {
                        @Override
                        public void onCancel() {
                            // Cancelling hides and drops the dialog, so the next 401 builds a new
                            // one.
                            encryptionSession.hideDialog();
                            encryptionSession = null;
                        }

                        @Override
                        public void onPasswordSaved(String tag, String password) {
                            // The tag is passed as the email for the relogin request.
                            shouldReconnect = true;
                            startExperimentalLogin(tag, password);
                        }

                        @Override
                        public void onDismiss() {
                            // Dismissal drops the dialog and resets keyUploadStarted, so a later
                            // 401 can mark the key upload again.
                            encryptionSession = null;
                            keyUploadStarted = false;
                        }
                    });

                    // When logged out the dialog is built but not shown; encryptionSession stays
                    // non-null and shouldReconnect stays true.
                    if (AppSettings.getInstance().isLoggedIn()) {
                        shouldReconnect = false;
                        encryptionSession.showDialog();
                    }
                }
            }
        }
    }

    private void popSettingsBackStack() {
        // Pops one entry only when sessionsFragment is selected and the stack is non-empty.
        // onQuickConnect calls this before showing quick connect.
        if (selectedFragment != null && selectedFragment.equals(sessionsFragment)) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    private Fragment getSnippetsFragment() {
        // Created once with a helper that opens the snippet editor from onHostSelected and the
        // port knocking editor from onHostDeselected. Every call registers the menu id again and
        // shows the item, so repeated calls are harmless.
        if (snippetsFragment == null) {
            SnippetSyncHelper helper = new SnippetSyncHelper() {
                @Override
                public void onHostSelected(long itemId) {
                    // The cast relies on the snippet adapter returning a SnippetDBModel for this
                    // local id; the port knocking branch relies on the same for its adapter.
                    SnippetDBModel model = (SnippetDBModel) SshNavigationDrawerActivity.this.snippetDBAdapter.getItemByLocalId(itemId);
                    SshNavigationDrawerActivity.this.fragmentNavigator.showSnippetFragment(model);
                }

                @Override
                public void onHostDeselected(long itemId) {
                    PortKnockingDBModel model = (PortKnockingDBModel) SshNavigationDrawerActivity.this.portKnockingDBAdapter.getItemByLocalId(itemId);
                    SshNavigationDrawerActivity.this.fragmentNavigator.showPortKnockingFragment(model);
                }
            };

            snippetsFragment = new SnippetListFragment();
            snippetsFragment.setCallback(helper);
        }

        fragmentsById.put(R.id.snippets_nav_item, snippetsFragment);
        navigationView.getMenu().findItem(R.id.snippets_nav_item).setVisible(true);
        return snippetsFragment;
    }


    private Fragment getSftpFragment() {
        // Created once with an empty connection list. Every call resets the connection listener to
        // hostsController, adds the menu id and makes the item visible.
        if (sftpFragment == null) {
            sftpFragment = new SftpFragment();
            sftpFragment.updateConnections(new ArrayList());
        }

        sftpFragment.setConnectionListener(hostsController);
        fragmentsById.put(R.id.sftp_nav_item, sftpFragment);
        navigationView.getMenu().findItem(R.id.sftp_nav_item).setVisible(true);
        return sftpFragment;
    }

    // API migration

    private void migrateApi() {
        // The guard flag is never cleared here, so later 401s reach the server at most once. A
        // missing push token is sent as the literal text "null".
        if (!migrationStarted) {
            this.migrationStarted = true;
            timber.log.Timber.d("Start migaration");

            String gcmToken = NotificationsFactory.create(SshNavigationDrawerActivity.this).getToken();
            if (gcmToken == null)
                gcmToken = "null";

            MigrationDeviceModel device = new MigrationDeviceModel();
            device.setPushToken(gcmToken);

            AppComponent.getInstance().getSyncServiceHelper().migrateAPI(device);
        }
    }

    // Trial promo

    private void checkTrialPromo() {
        // Runs only after both LiveData values have arrived, the user is logged in and the trial
        // is not active. The promo is considered when the subscription id equals SA_SUB_VALID and
        // the plan names neither Premium nor Team; for example a "Standard" plan passes.
        if (loggedIn != null && trialActive != null && loggedIn && !trialActive) {
            String subscription = AppSettings.getInstance().getSubscriptionId();
            String validSubscription = AppComponent.getInstance().getPreferences()
                    .getString("SA_SUB_VALID", "");
            String plan = AppSettings.getInstance().getSubscriptionPlan();

            boolean plansMatch = !TextUtils.isEmpty(subscription)
                    && !TextUtils.isEmpty(validSubscription)
                    && subscription.equals(validSubscription)
                    && (!plan.contains("Premium") && !plan.contains("Team"));

            if (plansMatch) {
                // The subscription id is passed on as the valid-until date that
                // showTrialExpiredPromo parses.
                showTrialExpiredPromo(subscription);
            }
        }
    }

    // Onboarding

    private void showWelcomeIfNeeded(){
        // Only the presence of the key counts, not its value. Request code 4 sends the welcome
        // result through the same case as login and trial login in onActivityResult.
        boolean onboardingShown = preferences2.contains(WelcomeActivity.onboardingShownKey);

        if (onboardingShown || AppSettings.getInstance().isLoggedIn())
            return;
        Intent intent = new Intent(this, WelcomeActivity.class);

        startActivityForResult(intent, 4);
    }

    // Terminal components

    private void initTerminalComponents() {
        // Called on a background thread started at the end of onCreate, so it must not touch
        // views.
        KeyExporter.initialize();
        configureTerminalTheme();
    }

    /**
     * On every back-stack change it hides the keyboard, locks the drawer while editors are
     * stacked, animates the toolbar indicator, updates mainFragment and selectedFragment, and
     * refreshes the title.
     */
    class BackStackListener implements FragmentManager.OnBackStackChangedListener {
        private BackStackListener() {
        }

        private void updateDrawerLock() {
            // An empty stack means a section root, where the drawer may open; any pushed editor or
            // detail screen locks it closed at the start edge.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }
        }

        private void onDrawerAnimationUpdate(ValueAnimator valueAnimator) {
            float value = (float) valueAnimator.getAnimatedValue();
            mDrawerToggle.onDrawerSlide(drawerLayout, value);
        }

        private void animateDrawerIndicator() {
            ValueAnimator animator;
            // The slide offset fed to the toggle runs 1 to 0 when the stack empties and 0 to 1
            // when an entry is pushed, moving the toggle icon between its drawer and back-arrow
            // shapes.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                animator = ValueAnimator.ofFloat(1f, 0f);
            } else {
                animator = ValueAnimator.ofFloat(0f, 1f);
            }
            animator.addUpdateListener(valueAnimator -> onDrawerAnimationUpdate(valueAnimator));
            animator.setInterpolator(new DecelerateInterpolator());
            // 500 ms with deceleration, driven through onDrawerSlide rather than a real drawer
            // movement.
            animator.setDuration(500);
            animator.start();
        }

        @Override
        public void onBackStackChanged() {
            hideKeyboard();
            updateDrawerLock();
            animateDrawerIndicator();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Both fields now point at the fragment actually shown, so onDrawerClosed sees them
            // equal and does not reselect.
            mainFragment = fragment;
            selectedFragment = mainFragment;

            onFragmentAttached(fragment);
        }
    }

    /**
     * Receives the local broadcasts sent by sendConnectionsRefresh and sendSshKeysRefresh. The two
     * actions are tested separately, not as alternatives.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmenex.gloria.SA_REFRESH_CONNECTIONS".equals(action)) {
                BusProvider.getInstance().post(new ConnectionsUpdatedEvent());
                // notifyHostsChanged(null) reaches onHostGroupChanged(null), which refreshes the
                // hosts list and reloads known hosts; onRulesDeleted then updates the badges and
                // the rules list.
                SshNavigationDrawerActivity.this.callbacks.hostsPanelListener.notifyHostsChanged(null);
                SshNavigationDrawerActivity.this.callbacks.rulesListener.onRulesDeleted();
            }

            if ("com.valmenex.gloria.SA_REFRESH_SSH_KEYS".equals(action)) {
                BusProvider.getInstance().post(new FabMenuButtons.IdentityUpdateEvent());
            }

        }
    }

    /**
     * These names are stored under LastOpenedFragment and read back with valueOf, so renaming a
     * constant turns an old stored value into the Hosts fallback.
     */
    private enum DrawerSection {
        Terminals, Hosts, PFRules, Sftp, History,
    }

    private static MasterPasswordDialog createSessionHelper(Context context) {
        return new MasterPasswordDialog(context);
    }

    /**
     * Owns every fragment transaction of the content frame. Sections are shown without a
     * back-stack entry; editors and details are pushed on the stack.
     */
    private class FragmentNavigator {

        private void showIdentityFragment(long localIdentityId, Identity identity) {
            IdentityEditorFragment fragment = new IdentityEditorFragment();
            // A null identity opens an empty editor.
            if (identity != null)
                fragment.setIdentityData(localIdentityId, identity);

            // getFragmentId returns 0 for editors, which are not in fragmentsById, so no menu item
            // gets checked.
            showFragment(fragment, getFragmentId(fragment), true);
        }

        private void replaceFragment(Fragment fragment) {
            if (fragment == null) {
                return;
            }
            // The removal is committed asynchronously. popBackStackImmediate with a null name then
            // pops only the top entry, running pending transactions first.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();

            getSupportFragmentManager().popBackStackImmediate(null, 0);
        }

        private void showFragment(Fragment fragment, int menuId, boolean withBackStack) {
            // Both fields are set before the commit, so they name the requested fragment even
            // while the transaction is still pending.
            mainFragment = fragment;
            selectedFragment = mainFragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Only the drawer menu is searched; a bottom-menu id or the id 0 finds nothing, and no
            // item is checked.
            MenuItem menuItem = navigationView.getMenu().findItem(menuId);
            if (menuItem != null)
                menuItem.setChecked(true);

            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                    R.anim.fadein, R.anim.fadeout);

            // Only withBackStack adds the addToBackStack((String) null) call. Drawer sections pass false, while
            // editors and detail screens pass true.
            if (withBackStack) {
                transaction.replace(R.id.content_frame, fragment).addToBackStack((String) null);
            } else {
                transaction.replace(R.id.content_frame, fragment);
            }

            transaction.commit();
        }

        /**
         * Show quick connect panel
         *
         * @param view - view which will be transform to quick connect panel container
         */
        private void showQuickConnect(View view) {
            // Does nothing when quick connect already fills the content frame, so repeated taps do
            // not stack copies.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

            if (fragment instanceof QuickConnectFragment) {
                return;
            }

            QuickConnectFragment quickConnectFragment = new QuickConnectFragment();
            // When a connection is requested, quick connect pops itself. After the state is saved
            // popBackStack throws IllegalStateException, and onStart retries the pop via
            // popBackStackPending.
            quickConnectFragment.setOnConnectListener(new QuickConnectFragment.QuickConnectListener() {
                @Override
                public void onSessionStarted(int tabIndex, Connection connection) {

                }

                @Override
                public void onConnectionRequested(Connection connection) {
                    if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuickConnectFragment) {
                        try {
                            getSupportFragmentManager().popBackStack();
                        } catch (IllegalStateException e) {
                            popBackStackPending = true;
                        }
                    }
                }
            });

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A shared-element transition is used only when a source view is given; onQuickConnect
            // passes null below API 21.
            if (view != null) {
                transaction.addSharedElement(view, "quick_connect_open");
            }
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                    R.anim.fadein, R.anim.fadeout)
                    .replace(R.id.content_frame, quickConnectFragment).addToBackStack((String) null).commit();
        }

        private void showGroupFragment(GroupDBModel groupDBModel) {
            final EditGroupFragment groupFragment = EditGroupFragment.newInstance(Long.valueOf(groupDBModel.getIdInDatabase()));
            showFragment(groupFragment, getFragmentId(groupFragment), true);
        }

        private void showPortKnockingFragment(PortKnockingDBModel selectedPortKnocking) {
            final PortKnockingEditFragment knockingEditFragment = PortKnockingEditFragment.newInstance(selectedPortKnocking);
            showFragment(knockingEditFragment, getFragmentId(knockingEditFragment), true);
        }

        private void showRuleFragment(RuleDBModel rule) {
            Fragment fragment = HostListFragment.newInstance(rule);
            showFragment(fragment, getFragmentId(fragment), true);
        }

        private void showSnippetFragment(SnippetDBModel snippetModel) {
            final SnippetEditFragment knockingFragment = SnippetEditFragment.newInstance(snippetModel);
            showFragment(knockingFragment, getFragmentId(knockingFragment), true);
        }

        private void showUsedHostFragment(UsedHost usedHost, ResultReceiver callback) {

            final Fragment detailFragment = HistoryDetailsFragment.newInstance(usedHost, callback);
            showFragment(detailFragment, getFragmentId(detailFragment), true);

        }

        private void showConnectionFragment(Connection connection) {
            // Local hosts open LocalHostFragment and remote ones DuplicateHostFragment. Any other
            // host type opens nothing.
            switch (connection.getHostType()) {
                case local:
                    LocalHostFragment localFragment = (LocalHostFragment) LocalHostFragment.newInstance(connection);
                    showFragment(localFragment, getFragmentId(localFragment), true);
                    break;
                case remote:
                    Fragment remoteFragment = DuplicateHostFragment.newInstance(connection);
                    showFragment(remoteFragment, getFragmentId(remoteFragment), true);
                    break;
                default:
                    break;
            }
        }

        /**
         * Same split as above but with the editors, and the caller decides on the back-stack
         * entry: the history result receiver passes false, edit actions pass true.
         */
        private void showConnectionWithState(Connection connection, boolean addToBackStack) {
            switch (connection.getHostType()) {
                case local:
                    Fragment localFragment = LocalEditFragment.newInstance(connection);
                    showFragment(localFragment, getFragmentId(localFragment), addToBackStack);
                    break;
                case remote:
                    Fragment remoteFragment = EditHostFragment.newInstance(connection);
                    showFragment(remoteFragment, getFragmentId(remoteFragment), addToBackStack);
                    break;
                default:
                    break;
            }
        }

        private void addBackStackListener() {
            // Each call adds another listener; onCreate calls it once.
            getSupportFragmentManager().addOnBackStackChangedListener(new SshNavigationDrawerActivity.BackStackListener());
        }

        private void selectFragment(Fragment fragment) {
            // The popBackStackImmediate pops the top entry first, dropping a pushed editor. The
            // fragment must implement ItemTyped or the cast throws. Types outside the five
            // sections, such as keychains or settings, are still shown, but currentSection and the
            // saved section stay unchanged.
            getSupportFragmentManager().popBackStackImmediate();
            int type = ((ItemTyped) fragment).getItemType();
            if (type == terminalsFragment.getItemType()) {
                navigationView.setCheckedItem(R.id.terminals_nav_item);
                SshNavigationDrawerActivity.this.currentSection = DrawerSection.Terminals;
                saveLastSection(SshNavigationDrawerActivity.this.currentSection);
            } else if (type == hostsFragment.getItemType()) {
                navigationView.setCheckedItem(R.id.hosts_nav_item);
                SshNavigationDrawerActivity.this.currentSection = DrawerSection.Hosts;
                saveLastSection(SshNavigationDrawerActivity.this.currentSection);
                // Selecting Hosts or port forwarding also refreshes that panel's data, with the
                // same calls RefreshReceiver makes.
                callbacks.hostsPanelListener.notifyHostsChanged(null);
            } else if (type == pfRulesFragment.getItemType()) {
                navigationView.setCheckedItem(R.id.pf_rules_nav_item);
                SshNavigationDrawerActivity.this.currentSection = DrawerSection.PFRules;
                saveLastSection(SshNavigationDrawerActivity.this.currentSection);
                callbacks.rulesListener.onRulesDeleted();
            } else if (type == historyFragment.getItemType()) {
                navigationView.setCheckedItem(R.id.histories_nav_item);
                SshNavigationDrawerActivity.this.currentSection = DrawerSection.History;
                saveLastSection(SshNavigationDrawerActivity.this.currentSection);
            } else if (sftpFragment != null && type == sftpFragment.getItemType()) {
                navigationView.setCheckedItem(R.id.sftp_nav_item);
                getSftpFragment();
                SshNavigationDrawerActivity.this.currentSection = DrawerSection.Sftp;
                saveLastSection(SshNavigationDrawerActivity.this.currentSection);
            }

            // Sections are shown without a back-stack entry, so Back from a section does not
            // return to the previous one.
            showFragment(fragment, getFragmentId(fragment), false);
        }

        private void showHelpFragment() {
            final HelpFragment helpFragment = new HelpFragment();
            showFragment(helpFragment, getFragmentId(helpFragment), true);
        }

        private void showKnownHostFragment() {
            // Uses the detail fragment created in onHostSelected; it is not in fragmentsById, so
            // no menu item is checked.
            final KnownHostDetailFragment fragment = knownHostDetailFragment;
            showFragment(fragment, getFragmentId(knownHostDetailFragment), true);
        }

        public Fragment getRestoredFragment() {
            try {
                // A missing key defaults to Hosts, and a stored name that no constant matches
                // throws IllegalArgumentException and also falls back to Hosts. The result is
                // saved again, so a bad value is overwritten.
                SshNavigationDrawerActivity.this.currentSection = SshNavigationDrawerActivity.DrawerSection.valueOf(SshNavigationDrawerActivity.this.preferences2.getString("LastOpenedFragment", SshNavigationDrawerActivity.DrawerSection.Hosts.name()));
            } catch (IllegalArgumentException ex) {
                SshNavigationDrawerActivity.this.currentSection = SshNavigationDrawerActivity.DrawerSection.Hosts;
            }
            saveLastSection(SshNavigationDrawerActivity.this.currentSection);
            Fragment mainFragment;
            switch (SshNavigationDrawerActivity.this.currentSection) {
                case Hosts:
                    mainFragment = hostsFragment;
                    break;
                case PFRules:
                    mainFragment = pfRulesFragment;
                    break;
                case History:
                    mainFragment = historyFragment;
                    break;
                case Terminals:
                    mainFragment = terminalsFragment;
                    break;
                case Sftp:
                    // The SFTP section goes through getSftpFragment, which creates the fragment if
                    // needed and makes its menu item visible.
                    mainFragment = getSftpFragment();
                    break;
                default:
                    mainFragment = hostsFragment;
                    break;
            }
            return mainFragment;
        }
    }

    private void setNavBadgeCount(@IdRes int resourceId, int value) {
        // The menu item's action view must be a TextView. For 3 sessions it shows "3"; zero or a
        // negative count clears the text.
        TextView termiusCounter = (TextView) navigationView.getMenu().findItem(resourceId).getActionView();
        termiusCounter.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.white));
        if (value > 0) {
            termiusCounter.setText(String.valueOf(value));
        } else {
            termiusCounter.setText(null);
        }
    }

    /**
     * Gson returns null for an empty or null body; that case is rethrown as JsonSyntaxException so
     * it reaches the same fallback as an unparsable body.
     */
    private void handleLoginError(int resultCode, String data) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            UserLoginErrorModel model = gson.fromJson(data, UserLoginErrorModel.class);
            if (model == null) {
                throw new JsonSyntaxException("Empty relogin error body");
            }
            // 487 asks for two-factor: the entered code is set on pendingAuthModel and the relogin
            // is sent again. A wrong code is shown as a prompt error instead.
            if (resultCode == 487) {
                if (model.isAuthiCodeRequired()) {
                    twoFactorDialog.startCodeEntry(new TwoFactorManager.AuthyCodeListener() {
                        @Override
                        public void onAuthyCode(String code) {
                            twoFactorDialog.setLoading(true);
                            pendingAuthModel.setAuthyToken(code);
                            syncService.startExperimentalReLogin(pendingAuthModel);
                        }
                    });
                    // encryptionSession must be non-null here; it is whenever the relogin came
                    // from onPasswordSaved, the only caller of startExperimentalLogin in this
                    // class.
                    encryptionSession.hideProgress();
                } else if (model.isAuthyCode()) {
                    twoFactorDialog.setPromptError(model.getAuthyError());
                }
            } else {
                // For other codes a blocked account gets an alert whose OK cancels and dismisses
                // it; otherwise the master password dialog is rebuilt and shown again.
                if (model.isAuthBlocked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SshNavigationDrawerActivity.this);
                    ConnectionsDialogBuilder dialogBuilder = new ConnectionsDialogBuilder(builder);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    };
                    dialogBuilder.buildAuthBlockedDialog().setPositiveButton(R.string.ok, listener).show();
                } else {
                    encryptionSession.hideDialog();

                    encryptionSession = createSessionHelper(this);
                    encryptionSession.showDialog();
                }
            }
        } catch (JsonSyntaxException e) {
            // Any unreadable body ends with a fresh master password dialog, hiding the old one
            // when present.
            timber.log.Timber.e(e, "Relogin error body could not be parsed");
            if (encryptionSession != null) {
                encryptionSession.hideDialog();
            }

            encryptionSession = createSessionHelper(this);
            encryptionSession.showDialog();
        }
    }

    private void onFragmentAttached(Fragment fragment) {
        // Only ItemTyped fragments set the title, and nothing happens before navigationUpdater
        // exists at the end of onCreate.
        if (fragment instanceof ItemTyped) {
            ItemTyped item = (ItemTyped) fragment;
            if (navigationUpdater != null) {
                navigationUpdater.updateTitle(item);
            }
        }
    }

    private void uncheckMenuItems(@NonNull Menu menu) {
        int size = menu.size();
        // Items with a submenu are not unchecked themselves; the recursion unchecks their children
        // instead.
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                uncheckMenuItems(item.getSubMenu());
            } else
                item.setChecked(false);
        }

    }

    private void setWhiteBackground(View v) {
        // The view argument is ignored; a click on the sync panel opens the profile screen.
        openUserProfileScreen();
    }

    private void openRuleFragment(RuleDBModel ruleDBModel) {
        fragmentNavigator.showRuleFragment(ruleDBModel);
    }

    private void saveLastSection(SshNavigationDrawerActivity.DrawerSection section) {
        this.currentSection = section;
        // An enum's toString is its name here, which is what getRestoredFragment parses with
        // valueOf.
        this.preferences2.edit().putString("LastOpenedFragment", this.currentSection.toString()).apply();
    }

    private void updateBottomNavPadding(Boolean isLoggedIn) {
        Menu menu = bottomNavigationView.getMenu();
        final float scale = getResources().getDisplayMetrics().density;
        // 25 dp converted to pixels with rounding: density 2.0 gives 50.5, truncated to 50;
        // density 1.5 gives 38.0, so 38.
        int bottomPadding = (int) (25 * scale + 0.5f);

        // Logged in: no bottom padding and the create-account item hidden. Logged out: padding
        // added and the item shown.
        if (isLoggedIn)
            bottomNavigationView.setPadding(0, 0, 0, 0);
        else bottomNavigationView.setPadding(0, 0, 0, bottomPadding);

        MenuItem menuItem = menu.findItem(R.id.create_account_item);
        if (menuItem != null)
            menuItem.setVisible(!isLoggedIn);
    }

    private void importSshKey(String filepath) {
        // An empty path is ignored. Any Throwable from the importer, including errors, shows the
        // failure toast instead of opening the editor.
        if (TextUtils.isEmpty(filepath)) return;

        SshKeyImporter importer = new SshKeyImporter();
        try {
            SshKeyDBModel model = importer.importKey(filepath);
            Intent intent = new Intent(this, SshKeyManagerChangeActivity.class);
            intent.setAction("import");
            Bundle bundle = new Bundle();
            bundle.putParcelable("ssh_key_extra", model);
            intent.putExtras(bundle);
            // Request 1105 returns through onActivityResult, which opens the keychains section on
            // RESULT_OK.
            startActivityForResult(intent, 1105);
        } catch (Throwable ignored) {
            Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
        }
    }

    private void startExperimentalLogin(String email, String password) {
        // The password stays in pendingSecret until the relogin result arrives. The auth model
        // pairs the stored username with the given email, and it is kept for a possible two-factor
        // retry.
        this.pendingSecret = password;
        pendingAuthModel = new UserAuthModel(AppSettings.getInstance().getUser().getUsername(), email);
        AppComponent.getInstance().getSyncServiceHelper().startExperimentalReLogin(pendingAuthModel);
    }

    private void lockDrawer(boolean fabMenuIsOpened) {
        // Opening the floating menu locks every drawer closed after a 100 ms delay on the main
        // thread; closing it unlocks them at once.
        if (fabMenuIsOpened) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }, 100);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * A bus event carrying one message.
     */
    public static class ToastMessageEvent {
        private String message;

        public ToastMessageEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Handled by onHotkeysToastEvent, which replaces any hotkeys toast still showing.
     */
    public static class HotkeysToastEvent {
        private String message;

        public HotkeysToastEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private boolean isViewIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction());
    }

    private int getFragmentId(@NonNull Fragment fragment) {
        // Reverse lookup by equals; SparseArray keys are sorted, so duplicates resolve to the
        // smallest id. An unregistered fragment gives 0.
        for (int i = 0; i < fragmentsById.size(); i++) {
            int key = fragmentsById.keyAt(i);
            if (fragment.equals(fragmentsById.get(key)))
                return key;
        }
        return 0;
    }

    private Unit refreshUserProfile(Boolean aBoolean) {
        // Requests the profile only when the online check says true and the activity is at least
        // resumed. null is returned to satisfy Kotlin's Unit.
        if (aBoolean && getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED)) {
            AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
        }
        return null;
    }

    private void showTrialExpiredPromo(String subscriptionValidTo) {
        long nowDateTimeStamp = System.currentTimeMillis();
        long subscriptionValidToTimeStamp = DateUtils2.toMillis(subscriptionValidTo);

        // Shown at most once: the flag is set only after launching. Example: a valid-until date
        // already past shows the promo and sets the flag; a future date shows nothing and leaves
        // it unset, so the next resume checks again.
        if (!preferences2.contains("IS_TRIAL_PROMO_SHOWED") && subscriptionValidToTimeStamp <= nowDateTimeStamp) {
            TermiusTrialExpiredActivity.Companion.start(this, true);
            preferences2.edit().putBoolean("IS_TRIAL_PROMO_SHOWED", true).apply();
        }
    }

    private boolean handleKeyShortcut(KeyEvent event) {
        return keyboardShortcuts.handleKeyEvent(this, event);
    }

    private void onLoginStateChanged(Boolean aBoolean) {
        // Observed on the trial LiveData in onCreate. Every change rebuilds the menu items, and
        // false also runs the team-subscription-expired check.
        updateNavItems();
        if (aBoolean != null && !aBoolean) {
            showTeamSubscriptionExpired();
        }
    }

    /**
     * Holds the listeners the controllers, fragments and receivers call back into. The constructor
     * creates all of them at once, and onHostGroupChanged refreshes both the hosts and the known
     * hosts lists.
     */
    class CallbackRegistry {
        private KnownHostsPresenter.Callbacks knownHostsListener;
        private ConnectionController hostListener;
        private NetworkStateListener syncListener;

        private void onHostGroupChanged(Long groupId) {
            hostsFragment.notifyGroupChanged(groupId);

            // knownHostsListener is created after hostsPanelListener in the constructor, which
            // works because this is only called later, from events.
            knownHostsListener.onDataChanged();
        }

        private com.server.auditor.ssh.client.fragments.hosts.HostActionHandler.HostsChangeListener hostsPanelListener;
        private PFRulesPresenter.MessageView rulesListener;
        private ConnectionActions.Callback2 historyListener;

        private CallbackRegistry() {
            createHostListener();
            createHostsPanelListener();
            createRulesListener();
            createKnownHostsListener();
            createHistoryListener();
            createSyncListener();
        }

        private void createKnownHostsListener() {
            knownHostsListener = new KnownHostsPresenter.Callbacks() {
                @Override
                public void onDataChanged() {
                    knownHostsFragment.reloadData();
                }

                @Override
                public void onHostSelected(KnownHost knownHost) {
                    knownHostDetailFragment = KnownHostDetailFragment.newInstance(knownHost);
                    fragmentNavigator.showKnownHostFragment();
                }

                @Override
                public void onConnectionSelected(Connection connection) {
                    knownHostsFragment.reloadData();
                    fragmentNavigator.showConnectionWithState(connection, true);
                }
            };
        }

        private void createHostListener() {
            hostListener = new ConnectionController() {
                @Override
                public void onUsedHostClick(final UsedHost identity) {
                    // The receiver posts to the main thread. Any result code opens the editor for
                    // the used host without a back-stack entry.
                    ResultReceiver callback = new ResultReceiver(new Handler()) {

                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            fragmentNavigator.showConnectionWithState(identity, false);
                        }
                    };
                    fragmentNavigator.showUsedHostFragment(identity, callback);
                }

                @Override
                public void onConnectionClick(Connection connection) {
                    fragmentNavigator.showConnectionFragment(connection);
                }

                @Override
                public void onConnectionEdit(Connection connection) {
                    fragmentNavigator.showConnectionWithState(connection, true);
                }
            };
        }

        private void createHostsPanelListener() {
            // A single-method listener; every hosts change, including null from the refresh paths,
            // goes to onHostGroupChanged.
            hostsPanelListener = groupId -> onHostGroupChanged(groupId);
        }

        private void createRulesListener() {
            rulesListener = new PFRulesPresenter.MessageView() {
                @Override
                public void onRulesDeleted() {
                    // Also used as a general refresh by the bus handler, the broadcast receiver
                    // and selectFragment; it updates the session badges and the rules list.
                    updateSessionBadges();
                    pfRulesFragment.refreshRules();
                }

                @Override
                public void showMessage(String message) {
                    Toast.makeText(SshNavigationDrawerActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            };
        }

        private void createHistoryListener() {
            historyListener = () -> refreshHistory();
        }

        private void refreshHistory() {
            historyFragment.onHistoryUpdated(new HistoryUpdatedEvent());
        }

        private void createSyncListener() {
            syncListener = new NetworkStateListener() {
                @Override
                public void onNetworkAvailable() {

                    // With sync enabled both the profile and a full sync are requested; logged in
                    // without sync only the profile; logged out nothing.
                    if (AppSettings.getInstance().isSyncEnabled()) {
                        AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
                        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                    } else if (AppSettings.getInstance().isLoggedIn()) {
                        AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
                    }

                }

                @Override
                public void onNetworkLost() {
                    // Losing the network drops every remote session at once.
                    SessionManager.getInstance().disconnectAllRemoteSessions();
                }
            };
        }

    }

    /**
     * Wraps one intent; onCreate and onNewIntent queue it through SessionManager. Most branches
     * store a section under LastOpenedFragment and set restoreFragmentOnResume, so onResume
     * reopens that section.
     */
    public class IntentHandler {
        private Intent intent;

        IntentHandler(Intent intent) {
            this.intent = intent;
        }

        public void handleIntent() {
            if (intent == null) {
                return;
            }


            // Returns the user to the terminals list. With exactly one terminal session it opens
            // that session directly and finishes this activity.
            if ("VIEW_CONNECTIONS".equals(intent.getAction())) {
                preferences2.edit().putString("LastOpenedFragment", DrawerSection.Terminals.name()).apply();
                restoreFragmentOnResume = true;
                List<ActiveConnection> activeTerminalConnection = SessionManager.getInstance().getActiveTerminalConnection();

                if (SessionManager.getInstance().getTerminalSessionIds().size() == 1 && activeTerminalConnection.size() > 0) {
                    ActiveConnection activeConnection = activeTerminalConnection.get(0);
                    TerminalConnectionManager.openActiveTerminalSession(SshNavigationDrawerActivity.this, (int) activeConnection.getId());
                    SshNavigationDrawerActivity.this.finish();
                }
            } else if ("VIEW_CHOSEN_CONNECTIONS".equals(intent.getAction())) {
                try {
                    preferences2.edit().putString("LastOpenedFragment", DrawerSection.Terminals.name()).apply();
                    restoreFragmentOnResume = true;

                    if (SessionManager.getInstance().getTerminalSessionIds().size() > 0) {
                        // The missing-extra default of -1 is still passed on after the cast to
                        // int; the session is opened only when at least one terminal session
                        // exists.
                        long connectionId = intent.getLongExtra("active_connection_item", -1);
                        TerminalConnectionManager.openActiveTerminalSession(SshNavigationDrawerActivity.this, (int) connectionId);
                        SshNavigationDrawerActivity.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("VIEW_PORT_FORWARDING".equals(intent.getAction())) {
                preferences2.edit().putString("LastOpenedFragment", DrawerSection.PFRules.name()).apply();
                restoreFragmentOnResume = true;
                // Several branches replace the intent with an empty one so later reads of
                // getIntent, such as handleQuickConnectIntent, do not act on it again.
                setIntent(new Intent());
            } else if ("VIEW_SFTP".equals(intent.getAction())) {
                preferences2.edit().putString("LastOpenedFragment", DrawerSection.Sftp.name()).apply();
                restoreFragmentOnResume = true;
                setIntent(new Intent());
            } else if ("action_connect_to_host".equals(intent.getAction())) {
                setIntent(new Intent());
                preferences2.edit().putString("LastOpenedFragment", DrawerSection.Terminals.name()).apply();
                restoreFragmentOnResume = true;
                // The host_item extra defaults to 0; when no host is found no session starts, but
                // the Terminals section is still restored.
                Host host = hostsDBAdapter.getApplicationModel(intent.getLongExtra("host_item", 0));
                if (host != null) {
                    TerminalConnectionManager.startTerminalSession(SshNavigationDrawerActivity.this, host);
                }
            } else if ("action_connect_to_current".equals(intent.getAction())) {
                preferences2.edit().putString("LastOpenedFragment", DrawerSection.Terminals.name()).apply();
                restoreFragmentOnResume = true;
                long activeConnectionId = intent.getLongExtra("active_connection_item", 0);
                TerminalConnectionManager.openActiveTerminalSession(SshNavigationDrawerActivity.this, (int) activeConnectionId);
            } else if ("action_open_pro".equals(intent.getAction())) {
                preferences2.edit().putString("LastOpenedFragment", DrawerSection.Terminals.name()).apply();
                // Unlike the neighbouring branches this one leaves restoreFragmentOnResume unset,
                // so the saved section applies only on a later restore.
                TermiusPremiumFeaturesListActivity.launchForFeature(SshNavigationDrawerActivity.this, false, 115);
            } else if ("VIEW_LOGIN_FRAGMENT".equals(intent.getAction())) {
                selectedFragment = loginFragment;
                if (fragmentNavigator != null) {
                    fragmentNavigator.selectFragment(selectedFragment);

                    // The drawer counter goes from null to 0, and from any value n to n + 1 after
                    // that, posted asynchronously.
                    MutableLiveData<Integer> countLiveData = navHeaderViewModel.getDrawerCounter();
                    if (countLiveData.getValue() == null) {
                        countLiveData.postValue(0);
                    } else {
                        countLiveData.postValue(countLiveData.getValue() + 1);
                    }
                }
            } else if ("android.intent.action.QUICK_CONNECT".equals(intent.getAction())) {
                // Quick connect is shown as a section, without a back-stack entry; any requested
                // connection finishes this activity.
                QuickConnectFragment fragment = new QuickConnectFragment();
                fragment.setOnConnectListener(new QuickConnectFragment.QuickConnectListener() {
                    @Override
                    public void onSessionStarted(int tabIndex, Connection connection) {

                    }

                    @Override
                    public void onConnectionRequested(Connection connection) {
                        SshNavigationDrawerActivity.this.finish();
                    }
                });
                fragmentNavigator.showFragment(fragment, getFragmentId(fragment), false);
            } else if ("android.intent.action.CONNECT_HOST".equals(intent.getAction())) {
                long connectionId = intent.getLongExtra("shortcut_connection_id", -1);
                // A missing shortcut id or a host that no longer exists leaves the intent as it is
                // and does nothing.
                if (connectionId == -1) {
                    return;
                }
                Host host = hostsDBAdapter.getApplicationModel(connectionId);
                if (host == null) {
                    return;
                }

                connectToConnection(host);
                setIntent(new Intent());
            } else if ("android.intent.action.FORCE_LOGOUT".equals(intent.getAction())) {
                // After forcing the logout the settings section is selected and the login screen
                // is started under request 4, with FLAG_ACTIVITY_CLEAR_TOP.
                ChangePasswordHelper.forceLogout(SshNavigationDrawerActivity.this);
                if (fragmentNavigator != null) {
                    fragmentNavigator.selectFragment(loginFragment);
                }

                Intent intentLogin = new Intent(SshNavigationDrawerActivity.this, LoginActivity.class);
                intentLogin.setAction("sa_action_login");
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intentLogin, 4);
            } else if (isViewIntent(intent)) {
                // Tested last, so the named actions above take precedence; the intent is emptied
                // after the file is handled.
                openIncomingFile();
                setIntent(new Intent());
            }
        }

        @Override
        public String toString() {
            // Returns the wrapped intent's action.
            return this.intent.getAction();
        }
    }

    private void updateNavItems() {
        // The map is rebuilt from the fixed sections, then SFTP and snippets are added only when
        // logged in with sync enabled; logged out, or logged in without sync, both are hidden.
        registerNavFragments();
        if (AppSettings.getInstance().isLoggedIn()) {
            if (AppSettings.getInstance().isSyncEnabled()) {
                getSftpFragment();
                getSnippetsFragment();
            } else {
                hideAccountItems();
            }
        } else {
            hideAccountItems();
        }
    }

    private void hideAccountItems() {
        // The entries are deleted only when the fragment exists and is registered; the menu items
        // are hidden in every case.
        if (sftpFragment != null && fragmentsById.get(R.id.sftp_nav_item) != null)
            fragmentsById.delete(R.id.sftp_nav_item);
        navigationView.getMenu().findItem(R.id.sftp_nav_item).setVisible(false);

        if (snippetsFragment != null && fragmentsById.get(R.id.snippets_nav_item) != null)
            fragmentsById.delete(R.id.snippets_nav_item);
        navigationView.getMenu().findItem(R.id.snippets_nav_item).setVisible(false);
    }

    private void registerNavFragments() {
        // Insertion order does not matter because SparseArray sorts by key; getTabName takes its
        // order from the menus instead.
        fragmentsById.clear();
        fragmentsById.put(R.id.hosts_nav_item, hostsFragment);
        fragmentsById.put(R.id.terminals_nav_item, terminalsFragment);
        fragmentsById.put(R.id.pf_rules_nav_item, pfRulesFragment);
        fragmentsById.put(R.id.keychains_nav_item, keychainsFragment);
        fragmentsById.put(R.id.histories_nav_item, historyFragment);
        fragmentsById.put(R.id.known_hosts_nav_item, knownHostsFragment);
        fragmentsById.put(R.id.settings_nav_item, loginFragment);
        fragmentsById.put(R.id.feedback_nav_item, feedbackFragment);
    }

    /*
     *   Binds the sync panel to the navigation view
     * */
    private void initSyncPanel() {
        // The holder is bound to the drawer view; its click callback leads to the profile screen
        // through setWhiteBackground.
        new SyncPanelViewHolder(navigationView, this, view -> setWhiteBackground(view));
    }

    // Drawer panel: actions

    private void openUserProfileScreen() {
        // getCurrentTitle starts the profile activity; its returned title is dropped here.
        getCurrentTitle();
    }

    // Billing Observer

    @Override
    public void onStateChanged() {
        // Publishes the billing manager to the header view model with setValue, so this must run
        // on the main thread.
        navHeaderViewModel.getBillingManagerLiveData().setValue(billingController);
    }

    @Override
    public void onFailure() {
        // Marks the billing state in the shared view model as true whenever billing reports a
        // failure.
        android.arch.lifecycle.ViewModelProviders.of(this).get(BillingStateViewModel.class).getState().setValue(true);
    }

    // Host-Actions: controller -> activity

    public void openIdentityFragment(long localIdentityId, Identity identity) {
        fragmentNavigator.showIdentityFragment(localIdentityId, identity);
    }

    /**
     * Start login using trial credentials
     *
     * @param data     - Intent which contains login and password
     * @param isResend - passed on to the trial login screen
     */
    public void startTrialLogin(Intent data, boolean isResend) {
        // Copies only the name and password extras. isResend goes in as extraIsTrial, and request
        // 4 brings the result back through the same case.
        Intent intent = new Intent(this, TrialLoginActivity.class);
        intent.putExtra(TrialLoginActivity.extraName, data.getStringExtra(TrialLoginActivity.extraName));
        intent.putExtra(TrialLoginActivity.extraPassword, data.getStringExtra(TrialLoginActivity.extraPassword));
        intent.putExtra(TrialLoginActivity.extraIsTrial, isResend);
        startActivityForResult(intent, 4);
    }

    public void connectToHost(Host host) {
        fragmentNavigator.showConnectionWithState(host, true);
    }

    public void connectToConnection(Connection connection) {
        // Starts the session, then switches to the Terminals section; selectFragment pops one
        // back-stack entry first.
        TerminalConnectionManager.startTerminalSession(SshNavigationDrawerActivity.this, connection);
        fragmentNavigator.selectFragment(terminalsFragment);
    }

    @Override
    protected boolean shouldConsumeKey(KeyEvent event) {
        // The && short-circuits, so the hotkey handler sees only events that KeyShortcutHelper
        // marks as shortcut keys.
        return KeyShortcutHelper.isShortcutKey(event) && handleKeyShortcut(event);
    }

    @Override
    public String getTabName(int position) {
        // position indexes the drawer's sections in the order they are shown. Out of range gives
        // null, and a null fragment at that index gives "". Also selects the fragment as a side
        // effect, and the item type doubles as the string resource for the returned name.
        List<Integer> sectionIds = new ArrayList<>();
        // The drawer menu is scanned before the bottom one, in menu order, skipping items without
        // a registered fragment. If the drawer lists hosts, sftp and terminals and sftp is
        // unregistered, the list is hosts, terminals, and position 1 maps to terminals.
        for (Menu menu : new Menu[]{navigationView.getMenu(), bottomNavigationView.getMenu()}) {
            for (int i = 0; i < menu.size(); i++) {
                if (fragmentsById.indexOfKey(menu.getItem(i).getItemId()) >= 0)
                    sectionIds.add(menu.getItem(i).getItemId());
            }
        }
        if (fragmentNavigator == null || sectionIds.size() <= position)
            return null;

        int fragmentTypeId = sectionIds.get(position);
        ItemTyped fragment = fragmentsById.get(fragmentTypeId);
        if (fragment == null)
            return "";

        fragmentNavigator.selectFragment((Fragment) fragment);
        return getString(fragment.getItemType());
    }

    @Override
    public String getHotkeyText(int res) {
        return getString(res);
    }

    @Nullable
    @Override
    public View findActionView(int id) {
        return findViewById(id);
    }

    @Override
    public boolean isSidePanelOpen() {
        // Toggles the drawer: closes it and returns true when it was open, otherwise opens it and
        // returns false.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        drawerLayout.openDrawer(Gravity.START);
        return false;
    }

    @Override
    public void openQuickConnect() {
        // The hotkey path shows quick connect without a shared-element view.
        if (fragmentNavigator != null)
            fragmentNavigator.showQuickConnect(null);
    }

    @Override
    public String getCurrentTitle() {
        // Starts the profile activity on every call before returning the title string.
        Intent intent = new Intent(this, UserProfileActivity.class);
        startActivity(intent);
        return getString(R.string.user_info_title);
    }

    // Help

    public void openHelp() {
        fragmentNavigator.showHelpFragment();
    }

    // Refresh broadcasts

    protected void sendSshKeysRefresh() {
        // Sent through LocalBroadcastManager, so only in-process receivers such as refreshReceiver
        // get it.
        Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
        android.support.v4.content.LocalBroadcastManager.getInstance(SshNavigationDrawerActivity.this).sendBroadcast(intent);
    }

    protected void sendConnectionsRefresh() {
        Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_CONNECTIONS");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @org.greenrobot.eventbus.Subscribe
    public void handleUnauthorizedApiResponse(UnauthorizedApiResponseEvent event) {
        // Bus handlers run only between onStart and onStop, where this activity is registered.
        startReauthSession();
    }

    public void showProgress() {
        // The dialog is created in onCreate, so calls before that are ignored.
        if (progressDialog != null)
            progressDialog.show(this);
    }

    public void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. The view models and the callbacks come before anything that observes or
        // calls them, the adapters before the controllers, the controllers before updateNavItems,
        // and the back-stack listener before the saved section is restored.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_main);

        //--- Configure View Models

        this.navHeaderViewModel = android.arch.lifecycle.ViewModelProviders.of(this).get(NavHeaderViewModel.class);
        this.permissionsViewModel = android.arch.lifecycle.ViewModelProviders.of(this).get(PermissionsViewModel.class);
        // These observers feed the null-checked loggedIn and trialActive fields that
        // checkTrialPromo reads on resume.
        AppSettings.getInstance().getLoggedInLiveData().observe(this, aBoolean -> setLoggedIn(aBoolean));

        AppSettings.getInstance().getTrialLiveData().observe(this, aBoolean -> setTrialActive(aBoolean));

        // Clears a sync_in_progress flag left over from an earlier run when sync is no longer
        // enabled, before anything observes it.
        resetSyncFlag();

        //---

        this.billingController = new SubscriptionBillingManager(this);
        this.billingController.addListener(this);

        this.progressDialog = new ProgressDialogHelper(getResources().getString(R.string.progressdialog_logout));
        ActivityHelper.setup(this);

        AppComponent component = AppComponent.getInstance();

        initToolbar();

        //--- create all db adapters and other stuff

        DataLoadingHelper helper = new DataLoadingHelper(this);
        // Old data is merged before pending fragment transactions run and before any panel loads
        // from the adapters.
        helper.mergeOldData();

        getSupportFragmentManager().executePendingTransactions();

        // Must precede the controllers, the dialogs controller and the network receiver, which all
        // take their listeners from it.
        callbacks = new CallbackRegistry();
        keyUploadStarted = false;

        initNavigationViews();
        initSyncPanel();

        this.bulkBadRequestHandler = new BulkBadRequestHandler(this);
        // startReauthSession does nothing until this exists, so earlier 401 callbacks cannot open
        // the master password dialog.
        this.twoFactorDialog = new TwoFactorManager(this);

        this.hostsDBAdapter = component.getHostsDBAdapter();
        this.pfRulesDBAdapter = component.getPFRulesDBAdapter();
        this.snippetDBAdapter = component.getSnippetDBAdapter();
        this.portKnockingDBAdapter = component.getPortKnockingDBAdapter();
        this.identityDBAdapter = component.getIdentityDBAdapter();
        this.syncService = AppComponent.getInstance().getSyncServiceHelper();
        // From here on sync results reach onServiceCallback; onDestroy removes the listener.
        this.syncService.addListener(this);

        // show onboarding
        showWelcomeIfNeeded();

        this.syncStatusManager = component.createSyncStatusManager(syncService);
        this.syncDialogController = new SyncDialogController(this, callbacks.hostsPanelListener, syncService);

        SessionActions terminalActions = new SessionActions(this, callbacks.hostListener);
        ConnectionActions historyActions = new ConnectionActions
                (
                        this,
                        callbacks.hostListener,
                        callbacks.historyListener
                );

        KnownHostsPresenter knownHostsPresenter = new KnownHostsPresenter(callbacks.knownHostsListener);

        //--- Create controllers for all panels

        hostsController = new HostActionHandler
                (
                        this,
                        callbacks.hostsPanelListener,
                        syncStatusManager,
                        callbacks.hostListener,
                        hostsDBAdapter
                ) {
            // A loaded host opens the host editor with a back-stack entry through connectToHost.
            @Override
            public void onHostLoaded(long itemId, Host model) {
                connectToHost(model);
            }
        };

        this.pfRulesController = new PFRulesPresenter(this, callbacks.rulesListener, pfRulesDBAdapter) {
            @Override
            public void startRuleModel(long localId, RuleDBModel ruleModel) {
                openRuleFragment(ruleModel);
            }
        };
        this.identitiesController = new IdentityItemHandler(component.getIdentityApiAdapter(), identityDBAdapter) {
            @Override
            public void onIdentitySelected(long localIdentityId, Identity identity) {
                openIdentityFragment(localIdentityId, identity);
            }
        };

        GroupActionHandler groupActionHandler = new GroupActionHandler() {
            @Override
            public void onGroupDeleted(GroupDBModel model) {
                // A null model is ignored; otherwise the group editor is opened with a back-stack
                // entry.
                if (model == null) {
                    return;
                }
                fragmentNavigator.showGroupFragment(model);
            }

            @Override
            public void onGroupsDeleted(List<GroupDBModel> groupDBModels, Long selectedGroupId) {
                // Multiple groups go to the delete-groups dialog together with the currently
                // selected group id.
                syncDialogController.showDeleteGroupsDialog(groupDBModels, selectedGroupId);
            }
        };

        initFloatingMenu();

        //--- Wire panels to their controllers

        terminalsFragment.setActionListener(terminalActions);
        terminalsFragment.setQuickConnectListener(this);
        hostsFragment.setActionHandler(hostsController);
        hostsFragment.setGroupActionHandler(groupActionHandler);
        pfRulesFragment.setListener(pfRulesController);

        SshKeyDeleteDialog deleteDialog = new SshKeyDeleteDialog(new AlertDialog.Builder(this));
        // Key changes from the delete dialog post IdentityUpdateEvent on the bus, the same event
        // that a keys refresh broadcast produces.
        deleteDialog.setChangeListener(SshNavigationDrawerActivity::postKeysChangedEvent);

        keychainsFragment.setSelectionListener(identitiesController);
        keychainsFragment.setKeySelector(deleteDialog);
        historyFragment.setListener(historyActions);
        this.knownHostsFragment.setPresenter(knownHostsPresenter);
        // Triggers the first known-hosts load now that the presenter is attached.
        callbacks.knownHostsListener.onDataChanged();

        // The launch intent is handled only on a fresh start, not when the activity is recreated
        // with saved state.
        if (savedInstanceState == null)
            SessionManager.getInstance().enqueueIntentHandler(new IntentHandler(getIntent()));
        registerRefreshReceiver();
        registerNetworkReceiver();

        // Must follow initNavigationViews and the creation of hostsController, because
        // getSftpFragment touches the menu and sets hostsController as its listener.
        updateNavItems();
        AppSettings.getInstance().getTrialLiveData().observe(this, aBoolean -> onLoginStateChanged(aBoolean));

        fragmentNavigator.addBackStackListener();
        // With an empty back stack the pop inside selectFragment changes nothing, and the saved
        // section is shown.
        restoreMainFragment();

        PremiumPromptHelper promptHelper = new PremiumPromptHelper(this);
        StartupChecker startupChecker = new StartupChecker(this);

        // The passcode check runs only when neither the purchase screen nor the startup checker
        // takes over the launch.
        if (!promptHelper.shouldShowPurchaseScreen() && !startupChecker.check()) {
            checkPasscodeLock();
        }

        //------ System UI

        navigationUpdater = new ActionBarTitleUpdater(getSupportActionBar());

        // Key export and completion sources are set up off the main thread.
        Thread t = new Thread(() -> initTerminalComponents());
        t.start();
    }

    // Broadcast handling

    private void registerRefreshReceiver() {
        android.support.v4.content.LocalBroadcastManager manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valmenex.gloria.SA_REFRESH_CONNECTIONS");
        intentFilter.addAction("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
        // Both refresh actions share one receiver, which separates them by action.
        manager.registerReceiver(this.refreshReceiver, intentFilter);
    }

    private void unregisterRefreshReceiver() {
        android.support.v4.content.LocalBroadcastManager manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(this.refreshReceiver);
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver.setListener(callbacks.syncListener);
        // This is a global broadcast for connectivity changes, so it is unregistered explicitly in
        // onDestroy.
        registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        // Meant to run once, from onDestroy; it also drops the receiver and the sync listener
        // references.
        unregisterReceiver(networkReceiver);
        networkReceiver.setListener(null);
        callbacks.syncListener = null;
        networkReceiver = null;
    }

    private void refreshContentFragment() {
        // Runs only when the user's pick differs from what is shown: the current frame fragment is
        // removed with one pop, and then the picked fragment is selected.
        if (selectedFragment != null && !mainFragment.equals(selectedFragment)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragmentNavigator.replaceFragment(fragment);
            fragmentNavigator.selectFragment(selectedFragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        timber.log.Timber.d("OnActivityResult in NavigationDrawerActivity requestCode = %d", requestCode);

        // Requests: 1105 is key import, 3 and 4 are login, welcome and trial login, 112 is a login
        // success relayed from onServiceCallback, and 32459 is billing.
        switch (requestCode) {
            case 1105:
                if (resultCode == Activity.RESULT_OK) {
                    if (fragmentNavigator != null) {
                        fragmentNavigator.selectFragment(keychainsFragment);
                    }
                }
                break;
            case 3:
            case 4:
                // Result 2 starts trial login, marked as a resend only for request 3. Results 1
                // and 3 select Hosts, bump the drawer counter and refresh the content; 1 also
                // opens the profile.
                if (resultCode == 2) {
                    startTrialLogin(data, 3 == requestCode);
                }
                if (resultCode == 1 || resultCode == 3) {
                    fragmentNavigator.selectFragment(hostsFragment);
                    MutableLiveData<Integer> countLiveData = navHeaderViewModel.getDrawerCounter();
                    if (countLiveData.getValue() == null) {
                        countLiveData.postValue(0);
                    } else {
                        countLiveData.postValue(countLiveData.getValue() + 1);
                    }
                    refreshContentFragment();

                    if (resultCode == 1) {
                        openUserProfileScreen();
                    }
                }
                break;
            case 112:
                if (resultCode == 200 || resultCode == 201) {
                    getSupportFragmentManager().popBackStack();
                    fragmentNavigator.selectFragment(hostsFragment);
                    // After a login the bottom-menu checks are cleared so only the Hosts item in
                    // the drawer stays checked.
                    uncheckMenuItems(bottomNavigationView.getMenu());
                }
                break;
            case 32459:
                // Billing results are forwarded only with data and only when a manager has been
                // published to the view model by onStateChanged.
                if (data != null) {
                    SubscriptionBillingManager billingManager = (SubscriptionBillingManager) navHeaderViewModel.getBillingManagerLiveData().getValue();
                    if (billingManager != null) {
                        billingManager.handleActivityResult(requestCode, resultCode, data);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        onFragmentAttached(fragment);
    }

    @Override
    public void onBackPressed() {
        // Checked in order: an open drawer just closes. Visible hosts, a main SFTP fragment or a
        // port-forwarding host list let the default Back run only when the fragment approves;
        // anything else goes straight to the default.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (hostsFragment != null && hostsFragment.isVisible()) {
            if (hostsFragment.canNavigateBack()) {
                super.onBackPressed();
            }
        } else if (sftpFragment != null && mainFragment == sftpFragment) {
            if (sftpFragment.canClose()) {
                super.onBackPressed();
            }
        } else if (mainFragment instanceof HostListFragment) {
            if (((HostListFragment) mainFragment).isBackConsumed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        timber.log.Timber.d("SessionManager: SshNavDrawerActivity onDestroy");
        // SFTP sessions are dropped before unbinding. An IllegalArgumentException from unbinding a
        // service that is no longer bound is swallowed, and the flag is cleared either way.
        SessionManager.getInstance().disconnectAllSftpSessions();
        if (serviceBound) {
            try {
                timber.log.Timber.d("SessionManager: SshNavDrawerActivity onDestroy unbindService");
                SessionManager.getInstance().unbindService(this);
            } catch (IllegalArgumentException e) {
            }
            serviceBound = false;
        } else {
            timber.log.Timber.d("SessionManager: SshNavDrawerActivity onDestroy service is not binded");
        }
        unregisterRefreshReceiver();
        unregisterNetworkReceiver();
        // After the receivers are removed, the dialogs and the toast are closed and the sync
        // listener removed before the superclass finishes.
        releaseResources();
        syncService.removeListener(this);
        KeyExporter.initialize();
        super.onDestroy();
    }

    /**
     * Closes the dialogs and the toast this activity may still show, so no window outlives it.
     */
    private void releaseResources() {
        hideProgress();
        if (encryptionSession != null) {
            encryptionSession.hideDialog();
            encryptionSession = null;
        }
        if (twoFactorDialog != null && twoFactorDialog.isDialogShowing()) {
            twoFactorDialog.dismissDialog();
        }
        if (hotkeysToast != null) {
            hotkeysToast.cancel();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Create account opens the premium list under request 110 and ends here. Otherwise the
        // item is only marked; the section switch happens in onDrawerClosed. Example: picking
        // Hosts while Terminals is shown sets selectedFragment to hosts, and closing the drawer
        // then selects it.
        int itemId = item.getItemId();
        if (itemId == R.id.create_account_item) {
            TermiusPremiumFeaturesListActivity.launchForFeature(this, false, 110);
            return true;
        }

        if (navigationView.getMenu().findItem(itemId) != null) {
            uncheckMenuItems(bottomNavigationView.getMenu());
        }

        if (bottomNavigationView.getMenu().findItem(itemId) != null) {
            uncheckMenuItems(navigationView.getMenu());
        }

        ItemTyped selectedItem = fragmentsById.get(itemId);
        // Items without a registered fragment still get checked, but the selection stays
        // unchanged.
        if (selectedItem instanceof Fragment) {
            selectedFragment = (Fragment) selectedItem;
        }

        item.setChecked(true);

        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent becomes getIntent() for the handler and onResume, then is queued through
        // SessionManager as in onCreate.
        setIntent(intent);
        SessionManager.getInstance().enqueueIntentHandler(new IntentHandler(intent));
    }

    @Override
    protected void onPause() {
        // The drawer is closed on pause, so it is closed again on return.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        super.onPause();

        // FLAG_SECURE is set while the activity is not in the foreground and cleared in onResume,
        // so the window content is kept out of screenshots and the recent-apps preview during that
        // time.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState matches the toggle icon to the drawer state. The click listener set afterwards
        // replaces the toggle's own handling: it pops an editor when one is stacked, and otherwise
        // toggles the drawer.
        mDrawerToggle.syncState();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    getSupportFragmentManager().popBackStack();
                } else if (drawerLayout != null) {
                    if (!drawerLayout.isDrawerOpen(Gravity.START))
                        drawerLayout.openDrawer(Gravity.START);
                    else
                        drawerLayout.closeDrawer(Gravity.START);

                }
            }
        });
    }

    @Override
    public void onQuickConnect(View view) {
        popSettingsBackStack();
        // Below API 21 no view is passed, so no shared-element transition is attempted.
        fragmentNavigator.showQuickConnect(Build.VERSION.SDK_INT < 21 ? null : view);
    }

    @Override
    public void onResume() {
        super.onResume();

        timber.log.Timber.d("SessionManager: SshNavDrawerActivity onResume bindService mServiceBinded = %s; isSessionStorageServiceNull = %s",
                serviceBound, SessionManager.getInstance().isSessionStorageServiceNull());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (!serviceBound || SessionManager.getInstance().isSessionStorageServiceNull()) {
            // Binds again when not bound or when SessionManager reports no session storage
            // service; the result decides whether onDestroy unbinds.
            serviceBound = SessionManager.getInstance().bindService(this);
        }

        // check exist error flag
        if (preferences2.getBoolean("unauthorized_request", false)) {
            // The persisted unauthorized_request flag reopens reauth on every resume until a
            // successful relogin removes it.
            startReauthSession();
        }

        if (restoreFragmentOnResume) {
            // Drops a pushed editor before the section saved by IntentHandler is restored.
            getSupportFragmentManager().popBackStackImmediate();

            restoreMainFragment();

            this.restoreFragmentOnResume = false;
        }

        // The online check calls refreshUserProfile with its result; the profile is requested only
        // when online and still resumed.
        ConfirmDialogHelper.asyncOnlineChecker(this, aBoolean -> refreshUserProfile(aBoolean));
        handleQuickConnectIntent();

        if (isKeyboardInteractiveShown()) {
            Intent intent = new Intent(this, KeyboardInteractiveRequestActivity.class);
            intent.setAction("action_simply_bring_to_front");

            // Launches only when the last resume with the screen open was more than 5000 ms ago,
            // and the time is updated even when skipped. Resumes at 0, 3000 and 7000 ms launch
            // once: at 7000 only 4000 ms have passed since 3000.
            if ((System.currentTimeMillis() - lastKeyboardLaunchTime) > 5000) {
                startActivity(intent);
            }

            lastKeyboardLaunchTime = System.currentTimeMillis();
        }

        showTeamSubscriptionExpired();
        checkTrialPromo();
    }

    private void handleQuickConnectIntent() {
        // The action is consumed once by replacing the intent with an empty one.
        if ("action_open_quick_connect".equals(getIntent().getAction()) && fragmentNavigator != null) {
            fragmentNavigator.showQuickConnect(null);
            setIntent(new Intent());
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus handlers become active from here until onStop.
        BusProvider.getInstance().register(this);

        // Retries the quick connect pop that failed after the state was saved, but only if quick
        // connect is still on top; otherwise the flag stays set.
        if (popBackStackPending) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof QuickConnectFragment) {
                popBackStackPending = false;
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases ActivityStateHelper for this activity and stops bus delivery until the next
        // onStart.
        ActivityStateHelper.release(this);
        BusProvider.getInstance().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscriptionUpdated(SubscriptionNotRestoredEvent event) {
        // Shows the restore-subscription error as a long toast.
        Toast.makeText(this, R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // An action mode may change the status bar, so it is reset when the mode ends.
        ThemeHelper.resetStatusBar(this);
    }

    @OnLifecycleEvent(android.arch.lifecycle.Lifecycle.Event.ON_RESUME)
    public void updateBottomNavigationViewVisibility() {
        // Reapplies the bottom padding and the create-account visibility from the current login
        // state.
        updateBottomNavPadding(AppSettings.getInstance().isLoggedIn());
    }

    @org.greenrobot.eventbus.Subscribe
    public void updateCurrentConnections(ConnectionsUpdatedEvent event) {
        // Updates the terminal and port-forwarding badges from SessionManager, then refreshes the
        // host panel and the rules list.
        updateSessionBadges();
        callbacks.hostsPanelListener.notifyHostsChanged(null);
        callbacks.rulesListener.onRulesDeleted();
    }

    /** A session started or ended: the badges, host panel and rules, and the Terminals list follow it. */
    @org.greenrobot.eventbus.Subscribe
    public void onConnectionsChanged(ConnectionsChangedEvent event) {
        // Reuses the connections-updated handling directly instead of posting a new bus event.
        updateCurrentConnections(new ConnectionsUpdatedEvent());
        BusProvider.getInstance().post(new EventMarkerTwo());
    }

    @org.greenrobot.eventbus.Subscribe
    public void updateDrawerIndicator(FragmentVisibilityEvent event) {
        // Sets the default lock and both edges explicitly, so a lock set earlier on one side by
        // lockDrawer or the back-stack listener is overridden too.
        if (event.drawerEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }
    }

    private boolean isKeyboardInteractiveShown() {
        // Looks at the top activity of up to 10 running tasks and matches by class-name substring.
        // Since API 21 getRunningTasks returns only the caller's own tasks.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            String activity = task.topActivity.getShortClassName();
            if (activity.contains(KeyboardInteractiveRequestActivity.class.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    private void showTeamSubscriptionExpired() {
        // TeamSubscriptionExpiredActivity decides whether the expired screen is shown.
        TeamSubscriptionExpiredActivity.canShowExpiredScreen(this);
    }


    // Helpers

    private static void postKeysChangedEvent() {
        // Static so it can serve as a method reference for the delete dialog's change listener.
        BusProvider.getInstance().post(new FabMenuButtons.IdentityUpdateEvent());
    }

    private void setTrialActive(Boolean aBoolean) {
        this.trialActive = aBoolean;
    }

    private void setLoggedIn(Boolean aBoolean) {
        this.loggedIn = aBoolean;
    }

    private void resetSyncFlag() {
        // A true flag with sync disabled is reset to false in the preferences and published as
        // false; a true flag with sync enabled is published as true.
        boolean isSyncEnabled = preferences2.getBoolean("sync_in_progress", false);
        if (isSyncEnabled && !AppSettings.getInstance().isSyncEnabled()) {
            preferences2.edit().putBoolean("sync_in_progress", false).apply();
            isSyncEnabled = false;
        }
        AppSettings.getInstance().getSyncInProgress().setValue(isSyncEnabled);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onHotkeysToastEvent(HotkeysToastEvent toastEvent) {
        // The previous hotkeys toast is cancelled so rapid shortcuts replace the message instead
        // of queueing toasts.
        if (hotkeysToast != null) {
            hotkeysToast.cancel();
        }

        hotkeysToast = Toast.makeText(this, toastEvent.getMessage(), Toast.LENGTH_SHORT);
        hotkeysToast.show();
    }

    private void configureTerminalTheme() {
        // Installs the snippet, history, default and vendor dictionary sources on the shared
        // autocomplete manager; called from the background thread.
        AutocompleteManager themer = AutocompleteManager.getInstance();
        themer.setSnippetSource(SnippetCompletionSource.getInstance());
        themer.setHistorySource(HistoryCompletionSource.getInstance());
        themer.setDictionarySource(DefaultDictionarySource.getInstance());
        themer.setVendorDictionarySource(MikrotikDictionarySource.getInstance());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A Delete key release while SFTP is visible is consumed here and never reaches the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_DEL && sftpFragment != null && sftpFragment.isVisible()) {
            sftpFragment.canHideSettings();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void initFloatingMenu() {
        // The menu button is hidden without animation, and a touch outside closes the menu; each
        // toggle calls lockDrawer.
        FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.floating_action_menu);
        fabMenu.hideMenuButton(false);
        fabMenu.setClosedOnTouchOutside(true);

        fabMenu.setOnMenuToggleListener(this::lockDrawer);
    }

    private void restoreMainFragment() {
        // The saved section is read first, then shown through selectFragment, which also saves it
        // again.
        Fragment fragment = fragmentNavigator.getRestoredFragment();
        fragmentNavigator.selectFragment(fragment);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void updateSessionBadges() {
        // Counts come from SessionManager: terminal sessions for Terminals and port-forwarding
        // sessions for port forwarding.
        setNavBadgeCount(R.id.terminals_nav_item, SessionManager.getInstance().getTerminalSessionIds().size());
        setNavBadgeCount(R.id.pf_rules_nav_item, SessionManager.getInstance().getPFSessionsIds().size());
    }

    private void initNavigationViews() {
        // Both menus use this activity as listener, and the bottom menu's padding follows the
        // login LiveData.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        bottomNavigationView = (NavigationView) findViewById(R.id.nav_view_bottom);
        bottomNavigationView.setNavigationItemSelectedListener(SshNavigationDrawerActivity.this);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(SshNavigationDrawerActivity.this);
        LiveData<Boolean> isLogined = AppSettings.getInstance().getLoggedInLiveData();
        timber.log.Timber.d("register to observe isLogined initializeNavViews");
        isLogined.observe(this, b -> updateBottomNavPadding(b));
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        this.mDrawerToggle = new ActionBarDrawerToggle(SshNavigationDrawerActivity.this, this.drawerLayout, this.toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Each close bumps the drawer counter as in the other paths, then applies a
                // pending pick: when selectedFragment differs from mainFragment, the status bar is
                // reset and the pick selected.
                MutableLiveData<Integer> countLiveData = navHeaderViewModel.getDrawerCounter();
                if (countLiveData.getValue() == null) {
                    countLiveData.postValue(0);
                } else {
                    countLiveData.postValue(countLiveData.getValue() + 1);
                }

                if (SshNavigationDrawerActivity.this.selectedFragment != null && !mainFragment.equals(selectedFragment)) {
                    ThemeHelper.resetStatusBar(SshNavigationDrawerActivity.this);
                    fragmentNavigator.selectFragment(selectedFragment);
                }
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Badges refresh each time the drawer opens, so counts match the live sessions.
                updateSessionBadges();
                hideKeyboard();
                drawerOpenedTime = System.currentTimeMillis();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // While settling from closed toward open, the semi-transparent theme is applied
                // before the drawer shows.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawerLayout.isDrawerOpen(Gravity.START))
                        ThemeHelper.applyTheme(SshNavigationDrawerActivity.this, ThemeHelper.Theme.SemiTransparent);
                }
            }
        };
        drawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void hideKeyboard() {
        // Uses the drawer's window token, so it hides the keyboard for any focused view in this
        // window.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
    }
}
