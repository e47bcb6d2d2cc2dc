package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The base64 salts of the account keys, as the crypto regeneration call returns them.
 */
public class CryptoSpec {

    @Expose
    @SerializedName("salt")
    private String mSalt;

    @Expose
    @SerializedName("hmac_salt")
    private String mHmacSalt;

    public String getBase64Salt() {
        return mSalt;
    }

    public String getBase64HMacSalt() {
        return mHmacSalt;
    }
}
