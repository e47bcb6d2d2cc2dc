/*
 * Built once through the constructor and never read back here, since it has no getters, so its
 * only job is to be turned into JSON by Gson, with each @SerializedName giving the set key the
 * server expects. Each upload list is typed by a bulk base class, so it can hold both Local items
 * (sent with local_id) and Remote items (sent with id). The same set keys also prefix in-request
 * references: a new group whose parent is also new points at "group_set/<local id>", which matches
 * the group_set list here.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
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

import java.util.List;

/**
 * Body of the bulk upload (POST api/v3/terminal/bulk/): the changed records of every table, the
 * local deletions and the time of the last sync.
 */
public class BulkModel {

    /**
     * A primitive boolean, so it is always written, even when false. Under Gson's default settings
     * a null list, by contrast, is left out of the JSON.
     */
    @Expose
    @SerializedName("is_first_merge")
    private boolean mIsFirstMerge;

    @Expose
    @SerializedName("host_set")
    private List<HostBulk> mHosts;

    @Expose
    @SerializedName("sshconfig_set")
    private List<SshConfigBulk> mSshConfigs;

    @Expose
    @SerializedName("telnetconfig_set")
    private List<TelnetConfigBulk> mTelnetConfigs;

    @Expose
    @SerializedName("proxy_set")
    private List<ProxyBulk> mProxies;

    @Expose
    @SerializedName("snippet_set")
    private List<SnippetBulk> mSnippets;

    @Expose
    @SerializedName("portknocking_set")
    private List<PortKnockingBulk> mPortKnockings;

    @Expose
    @SerializedName("sshkey_set")
    private List<SshKeyBulk> mSshKeys;

    @Expose
    @SerializedName("group_set")
    private List<GroupBulk> mGroups;

    /**
     * Tags go up as Tag itself rather than a separate bulk form, unlike every other set here.
     */
    @Expose
    @SerializedName("tag_set")
    private List<Tag> mTags;

    @Expose
    @SerializedName("taghost_set")
    private List<TagHostBulk> mTagHosts;

    @Expose
    @SerializedName("snippethost_set")
    private List<SnippetHostBulk> mSnippetHosts;

    @Expose
    @SerializedName("chainhost_set")
    private List<ChainHostBulk> mChainHosts;

    @Expose
    @SerializedName("knownhost_set")
    private List<KnownHostBulk> mKnownHosts;

    /**
     * The Java name is mRules but the key is pfrule_set, the same key the download model reads
     * into pfRules.
     */
    @Expose
    @SerializedName("pfrule_set")
    private List<RuleBulk> mRules;

    @Expose
    @SerializedName("identity_set")
    private List<IdentityBulk> mIdentities;

    /**
     * The plural key delete_sets holds one DeleteSet object, with a list of server ids per table.
     */
    @Expose
    @SerializedName("delete_sets")
    private DeleteSet mDeleteSet;

    /**
     * Passed through as the string it was given; nothing here parses or checks its format.
     */
    @Expose
    @SerializedName("last_synced")
    private String mLastSynced;

    /**
     * Stores each reference it is given, with no null check and no copy of the lists. Arguments
     * follow the field order, and deleteSet and lastSynced come last.
     */
    public BulkModel(boolean isFirstMerge, List<HostBulk> hosts, List<SshConfigBulk> sshConfigs,
                     List<TelnetConfigBulk> telnetConfigs, List<ProxyBulk> proxies,
                     List<SnippetBulk> snippets, List<PortKnockingBulk> portKnockings,
                     List<SshKeyBulk> sshKeys, List<GroupBulk> groups, List<Tag> tags,
                     List<TagHostBulk> tagHosts, List<SnippetHostBulk> snippetHosts,
                     List<ChainHostBulk> chainHosts, List<KnownHostBulk> knownHosts,
                     List<RuleBulk> rules, List<IdentityBulk> identities, DeleteSet deleteSet,
                     String lastSynced) {
        mIsFirstMerge = isFirstMerge;
        mHosts = hosts;
        mSshConfigs = sshConfigs;
        mTelnetConfigs = telnetConfigs;
        mProxies = proxies;
        mSnippets = snippets;
        mPortKnockings = portKnockings;
        mSshKeys = sshKeys;
        mGroups = groups;
        mTags = tags;
        mTagHosts = tagHosts;
        mSnippetHosts = snippetHosts;
        mChainHosts = chainHosts;
        mKnownHosts = knownHosts;
        mRules = rules;
        mIdentities = identities;
        mDeleteSet = deleteSet;
        mLastSynced = lastSynced;
    }
}
