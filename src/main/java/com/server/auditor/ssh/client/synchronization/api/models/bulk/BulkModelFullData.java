/*
 * Gson target for the bulk answer, read through its public fields. Each table has its own list in
 * the download form, and each item extends FullDataItem, so it carries id, local_id and
 * updated_at. The JSON keys are the same set names BulkModel uploads under, so a table uses one
 * key in both directions. Any set absent from the answer stays null after parsing, so code reading
 * a list must allow for null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;

import java.util.List;

/**
 * Answer of the bulk calls: the server time, the records changed since the last sync (all of
 * them for a first sync) and the deletions.
 */
public class BulkModelFullData {

    /** Server time of this answer: "yyyy-MM-ddTHH:mm:ss", maybe with a fraction and a zone. */
    @Expose
    @SerializedName("now")
    public String lastSync;

    /**
     * The ids on these items are the server ids that references in other sets, such as ssh_config
     * on a host, point to.
     */
    @Expose
    @SerializedName("sshkey_set")
    public List<SshKeyFullData> sshKeys;

    /**
     * The field is sshIdentities while the key is identity_set; the upload model calls the same
     * set mIdentities.
     */
    @Expose
    @SerializedName("identity_set")
    public List<IdentityFullData> sshIdentities;

    @Expose
    @SerializedName("sshconfig_set")
    public List<SshConfigFullData> sshConfigs;

    @Expose
    @SerializedName("telnetconfig_set")
    public List<TelnetConfigFullData> telnetConfigs;

    @Expose
    @SerializedName("proxy_set")
    public List<ProxyFullData> proxies;

    /**
     * This list fits ReorderGroupUtil.reorderGroupList, which moves each group after its parent so
     * parents can be resolved first.
     */
    @Expose
    @SerializedName("group_set")
    public List<GroupFullData> groups;

    @Expose
    @SerializedName("host_set")
    public List<HostFullData> hosts;

    /**
     * The field is pfRules while the key is pfrule_set, which matches BulkModel's mRules.
     */
    @Expose
    @SerializedName("pfrule_set")
    public List<RuleFullData> pfRules;

    @Expose
    @SerializedName("tag_set")
    public List<TagFullData> tags;

    @Expose
    @SerializedName("knownhost_set")
    public List<KnownHostFullData> knownHosts;

    @Expose
    @SerializedName("taghost_set")
    public List<TagHostFullData> tagHosts;

    @Expose
    @SerializedName("snippethost_set")
    public List<SnippetHostFullData> snippetHosts;

    @Expose
    @SerializedName("chainhost_set")
    public List<ChainHostFullData> chainHosts;

    @Expose
    @SerializedName("snippet_set")
    public List<SnippetFullData> snippets;

    @Expose
    @SerializedName("portknocking_set")
    public List<PortKnockingFullData> portKnockings;

    /**
     * Unlike the lists above, deletions carry no local_id or updated_at, only bare server ids.
     */
    @Expose
    @SerializedName("delete_sets")
    public DeleteSet deleteSet;
}
