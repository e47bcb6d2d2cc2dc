/*
 * Holds fourteen per-table lists of Long server ids as public fields. They are named with the same
 * set keys as BulkModel and BulkModelFullData, so one type serves both directions. On upload the
 * constructor fills every field from its arguments. On download Gson sets the fields by their keys
 * instead.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Server ids of deleted records, per table: uploaded with local deletions, downloaded with the
 * deletions made elsewhere.
 */
public class DeleteSet {

    @Expose
    @SerializedName("sshkey_set")
    public List<Long> sshKeys;

    @Expose
    @SerializedName("snippet_set")
    public List<Long> snippets;

    @Expose
    @SerializedName("identity_set")
    public List<Long> identities;

    @Expose
    @SerializedName("host_set")
    public List<Long> hosts;

    @Expose
    @SerializedName("sshconfig_set")
    public List<Long> sshConfigs;

    @Expose
    @SerializedName("telnetconfig_set")
    public List<Long> telnetConfigs;

    @Expose
    @SerializedName("proxy_set")
    public List<Long> proxies;

    @Expose
    @SerializedName("group_set")
    public List<Long> groups;

    @Expose
    @SerializedName("tag_set")
    public List<Long> tags;

    @Expose
    @SerializedName("taghost_set")
    public List<Long> tagHosts;

    @Expose
    @SerializedName("snippethost_set")
    public List<Long> snippetHosts;

    @Expose
    @SerializedName("portknocking_set")
    public List<Long> portKnockings;

    @Expose
    @SerializedName("chainhost_set")
    public List<Long> chainHosts;

    @Expose
    @SerializedName("pfrule_set")
    public List<Long> rules;

    /**
     * All fourteen parameters share the type List<Long>, so the compiler cannot catch two swapped
     * arguments. Passing hosts in the snippets position, for example, would send host ids under
     * snippet_set. Each list reference is stored unchecked and as given.
     */
    public DeleteSet(List<Long> sshKeys, List<Long> snippets, List<Long> identities,
                     List<Long> hosts, List<Long> sshConfigs, List<Long> telnetConfigs,
                     List<Long> proxies, List<Long> groups, List<Long> tags, List<Long> tagHosts,
                     List<Long> snippetHosts, List<Long> portKnockings, List<Long> chainHosts,
                     List<Long> rules) {
        this.sshKeys = sshKeys;
        this.snippets = snippets;
        this.identities = identities;
        this.hosts = hosts;
        this.sshConfigs = sshConfigs;
        this.telnetConfigs = telnetConfigs;
        this.proxies = proxies;
        this.groups = groups;
        this.tags = tags;
        this.tagHosts = tagHosts;
        this.snippetHosts = snippetHosts;
        this.portKnockings = portKnockings;
        this.chainHosts = chainHosts;
        this.rules = rules;
    }
}
