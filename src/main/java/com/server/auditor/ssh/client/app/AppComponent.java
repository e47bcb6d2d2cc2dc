/*
 * Builds one process-wide object, on first use, from the application context, and hands out the
 * app's database, sync and API objects through it. Table adapters are not cached: each getter
 * wraps the shared content resolver in a new adapter. The delete, API and bulk getters build on
 * those table getters, so each of their calls also starts from a fresh table adapter. Only the
 * sync request helper and the subscription service are kept on the instance, created lazily under
 * the instance lock. The known-hosts getter reads the table and turns its live rows into text
 * lines for the SSH layer.
 */
package com.server.auditor.ssh.client.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.billing.SubscriptionService;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionCacheDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LastConnectionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.LocalConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.HistorySender;
import com.server.auditor.ssh.client.synchronization.SyncDataAdapter;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HistoryApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostBulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.KnownHostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PortKnockingApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;
import com.server.auditor.ssh.client.utils.hosts.HostUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide service locator: hands out the app context, the default preferences and the
 * app's stores and services.
 */
public final class AppComponent {

    /**
     * Volatile so the double-checked lock in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile AppComponent sInstance;

    /**
     * Always the application context, even if a shorter-lived context is passed in, so the
     * process-lifetime singleton does not keep a screen alive.
     */
    private final Context mContext;
    /**
     * Created on first request in the synchronized getter and reused after that.
     */
    private SyncServiceHelper mSyncServiceHelper;
    /**
     * Same lazy pattern as the helper above: null until the first synchronized call.
     */
    private SubscriptionService mSubscriptionService;

    private AppComponent(Context context) {
        // Calling getApplicationContext here is what keeps the rule stated on the field.
        mContext = context.getApplicationContext();
    }

    public static AppComponent getInstance() {
        // The first check skips the lock once the instance exists, so most calls cost only a
        // volatile read.
        if (sInstance == null) {
            synchronized (AppComponent.class) {
                // The second check is needed because another thread may have built the instance
                // between the first check and taking the lock; without it two instances could be
                // created.
                if (sInstance == null) {
                    // The context comes from TermiusApplication, so this relies on that class
                    // having its app context set before the first call.
                    sInstance = new AppComponent(TermiusApplication.getAppContext());
                }
            }
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public SharedPreferences getPreferences() {
        // Nothing is cached here: every call goes back to PreferenceManager for the default
        // preferences of the app context.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /** The installed version name, or an empty string when the package info is unavailable. */
    public String getAppVersion() {
        try {
            // Flags 0 ask for no extra package details; only versionName is read.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should succeed, but the checked exception still has
            // to be handled, and callers then get "" rather than null.
            return "";
        }
    }

    // Database adapters, API adapters and sync services follow below.

    // Table adapters: stateless views of the app database, so each call hands out a fresh one.

    private ContentResolver getContentResolver() {
        // Every table adapter below shares this resolver, so all their reads and writes go through
        // the app's content provider.
        return mContext.getContentResolver();
    }

    public HostsDBAdapter getHostsDBAdapter() {
        // A new adapter on each call: callers may keep or drop it freely, and two calls never
        // return the same object.
        return new HostsDBAdapter(getContentResolver());
    }

    public GroupDBAdapter getGroupDBAdapter() {
        return new GroupDBAdapter(getContentResolver());
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return new SshKeyDBAdapter(getContentResolver());
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        return new IdentityDBAdapter(getContentResolver());
    }

    public SnippetDBAdapter getSnippetDBAdapter() {
        return new SnippetDBAdapter(getContentResolver());
    }

    public PFRulesDBAdapter getPFRulesDBAdapter() {
        return new PFRulesDBAdapter(getContentResolver());
    }

    public PortKnockingDBAdapter getPortKnockingDBAdapter() {
        return new PortKnockingDBAdapter(getContentResolver());
    }

    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        return new ChainHostsDBAdapter(getContentResolver());
    }

    public TagDBAdapter getTagDBAdapter() {
        return new TagDBAdapter(getContentResolver());
    }

    public TagHostDBAdapter getTagHostDBAdapter() {
        return new TagHostDBAdapter(getContentResolver());
    }

    public ProxyDBAdapter getProxyDBAdapter() {
        return new ProxyDBAdapter(getContentResolver());
    }

    public SshConfigDBAdapter getSshConfigDBAdapter() {
        return new SshConfigDBAdapter(getContentResolver());
    }

    public TelnetConfigDBAdapter getTelnetConfigDBAdapter() {
        return new TelnetConfigDBAdapter(getContentResolver());
    }

    public LocalConfigDBAdapter getLocalConfigDBAdapter() {
        return new LocalConfigDBAdapter(getContentResolver());
    }

    public KnownHostsDBAdapter getKnownHostsDBAdapter() {
        return new KnownHostsDBAdapter(getContentResolver());
    }

    /** The trusted host keys as known_hosts lines: "[host]:port keytype base64". */
    public String[] getKnownHosts() {
        List<String> lines = new ArrayList<>();
        // Only rows not marked deleted are read; a row with no host or no public key is skipped,
        // not emitted as a broken line.
        for (KnownHostsDBModel model : getKnownHostsDBAdapter().getItemListWhichNotDeleted()) {
            if (model.getHost() != null && model.getPublicKey() != null) {
                // The key is trimmed so stray spaces or a trailing newline do not end up inside
                // the line; a host "[h]:22" with key "ssh-rsa AAAA\n" becomes "[h]:22 ssh-rsa
                // AAAA".
                lines.add(model.getHost() + " " + model.getPublicKey().trim());
            }
        }
        // With no usable rows the result is an empty array, never null.
        return lines.toArray(new String[0]);
    }

    public SnippetHostDBAdapter getSnippetHostDBAdapter() {
        return new SnippetHostDBAdapter(getContentResolver());
    }

    /** History entries made on this device, kept until uploaded. */
    public LastConnectionDBAdapter getLastConnectionDBAdapter() {
        return new LastConnectionDBAdapter(getContentResolver());
    }

    /** History entries loaded from the server. */
    public LastConnectionCacheDBAdapter getLastConnectionCacheDBAdapter() {
        return new LastConnectionCacheDBAdapter(getContentResolver());
    }

    public CompletionDBAdapter getCompletionDBAdapter() {
        return new CompletionDBAdapter(getContentResolver());
    }

    public ShortcutsTrainDBAdapter getShortcutsTrainDBAdapter() {
        return new ShortcutsTrainDBAdapter(getContentResolver());
    }

    // The tables whose locally deleted rows (status 2) the bulk upload reports.

    public SshKeyDBAdapter getSshKeyDeleteAdapter() {
        // The delete getters return the same table adapters as the getters above; deleted rows
        // live in the same tables, so there is no separate store to open.
        return getSshKeyDBAdapter();
    }

    public SnippetDBAdapter getSnippetDeleteAdapter() {
        return getSnippetDBAdapter();
    }

    public IdentityDBAdapter getIdentityDeleteAdapter() {
        return getIdentityDBAdapter();
    }

    public HostsDBAdapter getHostDeleteAdapter() {
        return getHostsDBAdapter();
    }

    public SshConfigDBAdapter getSshConfigDeleteAdapter() {
        return getSshConfigDBAdapter();
    }

    public TelnetConfigDBAdapter getTelnetConfigDeleteAdapter() {
        return getTelnetConfigDBAdapter();
    }

    public ProxyDBAdapter getProxyDeleteAdapter() {
        return getProxyDBAdapter();
    }

    public GroupDBAdapter getGroupDeleteAdapter() {
        return getGroupDBAdapter();
    }

    public TagDBAdapter getTagDeleteAdapter() {
        return getTagDBAdapter();
    }

    public TagHostDBAdapter getTagHostDeleteAdapter() {
        return getTagHostDBAdapter();
    }

    public SnippetHostDBAdapter getSnippetHostDeleteAdapter() {
        return getSnippetHostDBAdapter();
    }

    public PortKnockingDBAdapter getPortKnockingDeleteAdapter() {
        return getPortKnockingDBAdapter();
    }

    public ChainHostsDBAdapter getChainHostDeleteAdapter() {
        return getChainHostsDBAdapter();
    }

    public PFRulesDBAdapter getRuleDeleteAdapter() {
        return getPFRulesDBAdapter();
    }

    // Sync: the one request helper, local-change adapters for the tables, and the bulk upload.

    /** One helper for the whole process, so its listeners see every result. */
    public synchronized SyncServiceHelper getSyncServiceHelper() {
        // The synchronized method makes the null check and the creation one step, so two threads
        // cannot each create a helper.
        if (mSyncServiceHelper == null) {
            // Built with the application context, so the cached helper is safe to keep for the
            // life of the process.
            mSyncServiceHelper = new SyncServiceHelper(mContext);
        }
        return mSyncServiceHelper;
    }

    /** Sends store purchases to the sync server; the server decides whether they count. */
    public synchronized SubscriptionService getSubscriptionService() {
        if (mSubscriptionService == null) {
            // Created once per process on first request and reused, like the sync helper.
            mSubscriptionService = new SubscriptionService();
        }
        return mSubscriptionService;
    }

    public SyncDataAdapter getSyncDataAdapter() {
        // A new sync data adapter for each caller; nothing is shared between calls.
        return new SyncDataAdapter();
    }

    public HistorySender getHistorySender() {
        // A new sender per call, given the application context.
        return new HistorySender(mContext);
    }

    public HostsApiAdapter getHostsApiAdapter() {
        // The API adapters each wrap a freshly created table adapter from the getters above.
        return new HostsApiAdapter(getHostsDBAdapter());
    }

    public SshKeyApiAdapter getSshKeyApiAdapter() {
        return new SshKeyApiAdapter(getSshKeyDBAdapter());
    }

    public IdentityApiAdapter getIdentityApiAdapter() {
        return new IdentityApiAdapter(getIdentityDBAdapter());
    }

    public SnippetApiAdapter getSnippetApiAdapter() {
        return new SnippetApiAdapter(getSnippetDBAdapter());
    }

    public PortKnockingApiAdapter getPortKnockingApiAdapter() {
        return new PortKnockingApiAdapter(getPortKnockingDBAdapter());
    }

    public PFApiAdapter getPFApiAdapter() {
        return new PFApiAdapter(getPFRulesDBAdapter());
    }

    public KnownHostsApiAdapter getKnownHostsApiAdapter() {
        return new KnownHostsApiAdapter(getKnownHostsDBAdapter());
    }

    public SnippetHostApiAdapter getSnippetHostApiAdapter() {
        return new SnippetHostApiAdapter(getSnippetHostDBAdapter());
    }

    public TagApiAdapter getTagApiAdapter() {
        return new TagApiAdapter(getTagDBAdapter());
    }

    public TagHostApiAdapter getTagHostApiAdapter() {
        return new TagHostApiAdapter(getTagHostDBAdapter());
    }

    public GroupApiAdapter getGroupApiAdapter() {
        return new GroupApiAdapter(getGroupDBAdapter());
    }

    /** Connection history: this device's entries and, with sync on, the account's. */
    public HistoryApiAdapter getHistoryDBAdapter() {
        // The cache adapter (server entries) is passed first and the local adapter (this device's
        // entries) second; swapping them would change which table each role reads and writes.
        return new HistoryApiAdapter(getLastConnectionCacheDBAdapter(), getLastConnectionDBAdapter());
    }

    public BulkApiAdapter<SshKeyBulk, SshKeyDBModel> getSshKeyBulkAdapter() {
        // A bulk adapter joins one table adapter with the bulk type's LOCAL_CREATOR and
        // REMOTE_CREATOR, which turn local rows and server data into that bulk model.
        return new BulkApiAdapter<>(getSshKeyDBAdapter(), SshKeyBulk.LOCAL_CREATOR,
                SshKeyBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<IdentityBulk, IdentityDBModel> getIdentityBulkAdapter() {
        return new BulkApiAdapter<>(getIdentityDBAdapter(), IdentityBulk.LOCAL_CREATOR,
                IdentityBulk.REMOTE_CREATOR);
    }

    public HostBulkApiAdapter getHostBulkAdapter() {
        // Hosts use their own adapter class, and their local and remote forms are separate types,
        // each with its own BULK_CREATOR.
        return new HostBulkApiAdapter(getHostsDBAdapter(), HostBulkLocal.BULK_CREATOR,
                HostBulkRemote.BULK_CREATOR);
    }

    public BulkApiAdapter<SshConfigBulk, SshRemoteConfigDBModel> getSshConfigBulkAdapter() {
        return new BulkApiAdapter<>(getSshConfigDBAdapter(), SshConfigBulk.LOCAL_CREATOR,
                SshConfigBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<TelnetConfigBulk, TelnetRemoteConfigDBModel> getTelnetConfigBulkAdapter() {
        return new BulkApiAdapter<>(getTelnetConfigDBAdapter(), TelnetConfigBulk.LOCAL_CREATOR,
                TelnetConfigBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<ProxyBulk, ProxyDBModel> getProxyBulkAdapter() {
        return new BulkApiAdapter<>(getProxyDBAdapter(), ProxyBulk.LOCAL_CREATOR,
                ProxyBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<SnippetBulk, SnippetDBModel> getSnippetBulkAdapter() {
        return new BulkApiAdapter<>(getSnippetDBAdapter(), SnippetBulk.LOCAL_CREATOR,
                SnippetBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<PortKnockingBulk, PortKnockingDBModel> getPortKnockingBulkAdapter() {
        return new BulkApiAdapter<>(getPortKnockingDBAdapter(), PortKnockingBulk.LOCAL_CREATOR,
                PortKnockingBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<Tag, TagDBModel> getTagBulkAdapter() {
        // Tags use the Tag model directly as their bulk type, with creators on Tag itself.
        return new BulkApiAdapter<>(getTagDBAdapter(), Tag.LOCAL_CREATOR, Tag.REMOTE_CREATOR);
    }

    public BulkApiAdapter<TagHostBulk, TagHostDBModel> getTagHostBulkAdapter() {
        return new BulkApiAdapter<>(getTagHostDBAdapter(), TagHostBulk.LOCAL_CREATOR,
                TagHostBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<SnippetHostBulk, SnippetHostDBModel> getSnippetHostBulkAdapter() {
        return new BulkApiAdapter<>(getSnippetHostDBAdapter(), SnippetHostBulk.LOCAL_CREATOR,
                SnippetHostBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<ChainHostBulk, ChainHostsDBModel> getChainHostBulkAdapter() {
        return new BulkApiAdapter<>(getChainHostsDBAdapter(), ChainHostBulk.LOCAL_CREATOR,
                ChainHostBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<KnownHostBulk, KnownHostsDBModel> getKnownHostBulkAdapter() {
        return new BulkApiAdapter<>(getKnownHostsDBAdapter(), KnownHostBulk.LOCAL_CREATOR,
                KnownHostBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<RuleBulk, RuleDBModel> getRuleBulkAdapter() {
        // Rules come from the port-forwarding table adapter, the same one used by getPFApiAdapter.
        return new BulkApiAdapter<>(getPFRulesDBAdapter(), RuleBulk.LOCAL_CREATOR,
                RuleBulk.REMOTE_CREATOR);
    }

    public BulkApiAdapter<GroupBulk, GroupDBModel> getGroupBulkAdapter() {
        return new BulkApiAdapter<>(getGroupDBAdapter(), GroupBulk.LOCAL_CREATOR,
                GroupBulk.REMOTE_CREATOR);
    }

    /** Saves hosts with their configs, identities and proxies. */
    public HostUpdater getHostUpdater() {
        // Built over a fresh hosts API adapter, so each updater has its own adapter chain.
        return new HostUpdater(getHostsApiAdapter());
    }

    /** The host updater the main screen hands to its host actions. */
    public HostUpdater createSyncStatusManager(SyncServiceHelper syncServiceHelper) {
        // The helper argument is not read; the result is a new HostUpdater, just as from
        // getHostUpdater.
        return getHostUpdater();
    }
}
