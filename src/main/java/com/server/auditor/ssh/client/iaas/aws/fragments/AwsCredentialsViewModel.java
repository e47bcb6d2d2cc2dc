package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.n;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.SecretStringCipher;

/**
 * Holds AWS keys and bucket name read from encrypted preferences, plus a default region and an
 * enabled flag.
 */
public class AwsCredentialsViewModel extends ViewModel {

    private n<String> accessKey = new n<>();
    private n<String> secretKey = new n<>();
    private n<String> region = new n<>();
    private n<String> bucketName = new n<>();
    /**
     * Kept only in memory; it starts true and is never persisted.
     */
    private boolean enabled = true;

    public AwsCredentialsViewModel() {
        SecretStringCipher ssc = new SecretStringCipher();
        // Each stored value is decrypted before use; an absent preference falls back to an empty
        // string.
        String accessKeyString =
                ssc.decrypt(AppComponent.getInstance().getSharedPreferences().getString("key_access_s3", ""));
        String secretKeyString =
                ssc.decrypt(AppComponent.getInstance().getSharedPreferences().getString("key_secret_s3", ""));
        String awsBucketNameString =
                ssc.decrypt(AppComponent.getInstance().getSharedPreferences().getString("key_aws_bucket_name", ""));
        accessKey.b(accessKeyString);
        secretKey.b(secretKeyString);
        bucketName.b(awsBucketNameString);
        // Регион по умолчанию
        region.b("us-east-1");
    }

    /**
     * Writes only the two keys, encrypted, under the names the constructor reads. apply() persists
     * asynchronously, and this instance's fields stay unchanged.
     */
    public void saveCredentials(String accessKey, String secretKey) {
        SecretStringCipher ssc = new SecretStringCipher();
        String ak = ssc.encrypt(accessKey);
        String sk = ssc.encrypt(secretKey);
        AppComponent.getInstance().getSharedPreferences().edit()
                .putString("key_access_s3", ak)
                .putString("key_secret_s3", sk)
                .apply();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public n<String> getAccessKey() {
        return accessKey;
    }

    public n<String> getBucketName() {
        return bucketName;
    }

    public n<String> getSecretKey() {
        return secretKey;
    }

    public n<String> getRegion() {
        return region;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
