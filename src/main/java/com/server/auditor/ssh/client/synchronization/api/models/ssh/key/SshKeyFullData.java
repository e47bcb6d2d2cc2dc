package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Encrypted;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.FullDataItem;

/**
 * Download form of a ssh key in the bulk answer. Fields marked {@link Encrypted} arrive
 * encrypted.
 */
public class SshKeyFullData extends FullDataItem {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String label;

    @Expose
    @SerializedName("passphrase")
    @Encrypted
    public String passphrase;

    @Expose
    @SerializedName("private_key")
    @Encrypted
    public String privateKey;

    @Expose
    @SerializedName("public_key")
    @Encrypted
    public String publicKey;
}
