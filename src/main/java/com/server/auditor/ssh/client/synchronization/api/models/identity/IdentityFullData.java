package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of an identity in the bulk answer. References to other records are server ids.
 * Fields marked {@link Encrypted} arrive encrypted.
 */
public class IdentityFullData extends FullDataItem {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String label;

    @Expose
    @SerializedName("username")
    @Encrypted
    public String username;

    @Expose
    @SerializedName("password")
    @Encrypted
    public String password;

    @Expose
    @SerializedName("is_visible")
    public Boolean isVisible;

    @Expose
    @SerializedName("ssh_key")
    public Long sshKey;
}
