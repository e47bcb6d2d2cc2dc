/*
 * Holds the AWS credential fields for the import screen as LiveData that survive configuration
 * changes. The constructor fills the access key, secret key and bucket name from encrypted
 * preferences, and saveCredentials writes the two keys back in encrypted form under the same
 * preference names, so the next view model created picks them up. Region is never read from or
 * written to preferences.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.SecretStringCipher;

public class AwsCredentialsViewModel extends ViewModel {

    private MutableLiveData<String> accessKey = new MutableLiveData<>();
    private MutableLiveData<String> secretKey = new MutableLiveData<>();
    private MutableLiveData<String> region = new MutableLiveData<>();
    private MutableLiveData<String> bucketName = new MutableLiveData<>();
    /**
     * Starts true and changes only through setEnabled. Nothing in this class reads it apart from
     * isEnabled.
     */
    private boolean enabled = true;

    /**
     * Each stored value is decrypted with a fresh cipher before it is published. The three reads
     * are independent, so a preference that was never saved only affects its own field.
     */
    public AwsCredentialsViewModel() {
        SecretStringCipher ssc = new SecretStringCipher();
        String accessKeyString =
                ssc.decrypt(AppComponent.getInstance().getPreferences().getString("key_access_s3", ""));
        String secretKeyString =
                ssc.decrypt(AppComponent.getInstance().getPreferences().getString("key_secret_s3", ""));
        String awsBucketNameString =
                ssc.decrypt(AppComponent.getInstance().getPreferences().getString("key_aws_bucket_name", ""));
        accessKey.setValue(accessKeyString);
        secretKey.setValue(secretKeyString);
        bucketName.setValue(awsBucketNameString);
        // Регион по умолчанию
        region.setValue("us-east-1");
    }

    /**
     * Both keys are encrypted separately and put into one editor. apply() commits them together
     * but asynchronously. The bucket name and region are not saved here.
     */
    public void saveCredentials(String accessKey, String secretKey) {
        SecretStringCipher ssc = new SecretStringCipher();
        String ak = ssc.encrypt(accessKey);
        String sk = ssc.encrypt(secretKey);
        AppComponent.getInstance().getPreferences().edit()
                .putString("key_access_s3", ak)
                .putString("key_secret_s3", sk)
                .apply();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The getters hand out the mutable holders themselves, so a caller can both observe a field
     * and set its value.
     */
    public MutableLiveData<String> getAccessKey() {
        return accessKey;
    }

    public MutableLiveData<String> getBucketName() {
        return bucketName;
    }

    public MutableLiveData<String> getSecretKey() {
        return secretKey;
    }

    public MutableLiveData<String> getRegion() {
        return region;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
