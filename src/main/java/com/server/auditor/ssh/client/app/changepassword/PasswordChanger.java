package com.server.auditor.ssh.client.app.changepassword;

import android.os.Bundle;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.crypto.CryptoUtils;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.NetworkUtils;

/**
 * Changes the account (master) password.
 * <p>
 * Steps: the server changes the password and returns a new API key; new salts are requested;
 * the account keys are derived again from the new password; the records with encrypted fields
 * (keys, identities, snippets) are marked changed and a sync uploads them encrypted with the new
 * keys. The callback gets 200 at the end, the server's code when the change is refused (400 for a
 * wrong old password), -1 without network and 0 when no account is signed in.
 */
public class PasswordChanger implements SyncCallbackResultReceiver {

    public interface ChangeResultCallback {
        void onResult(int status);
    }

    private final ChangePasswordActivity mActivity;
    private ChangeResultCallback mCallback;
    private String mUsername;
    private String mNewPassword;
    private boolean mPasswordChanged;

    public PasswordChanger(ChangePasswordActivity activity) {
        mActivity = activity;
    }

    public void changePassword(String newPassword, String oldPassword,
                               ChangeResultCallback callback) {
        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
            callback.onResult(-1);
            return;
        }
        User user = AppSettings.getInstance().getUser();
        if (AppSettings.getInstance().getApiKey() == null || user == null) {
            callback.onResult(0);
            return;
        }
        mCallback = callback;
        mUsername = user.getUsername();
        mNewPassword = newPassword;
        String newPasswordHash = CryptoUtils.sha256Hex(newPassword);
        ChangePasswordModel model = new ChangePasswordModel(mUsername,
                CryptoUtils.sha256Hex(oldPassword), null, newPasswordHash, newPasswordHash);
        SyncServiceHelper helper = AppComponent.getInstance().getSyncServiceHelper();
        helper.addListener(this);
        helper.changePassword(model);
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        String action = resultData.getString("bundle_action");
        if ("action_change_password".equals(action)) {
            if (resultCode == 200 || resultCode == 201) {
                ApiKey apiKey = resultData.getParcelable("bundle_api_key");
                if (apiKey != null) {
                    // The old key is void now; the salt request below goes with the new one.
                    SyncServiceHelper.saveApiKey(apiKey, mUsername);
                }
                mPasswordChanged = true;
                AppComponent.getInstance().getSyncServiceHelper().regenerateCryptoSpecs();
            } else {
                finish(resultCode);
            }
        } else if ("action_regenerate_crypto_specs".equals(action) && mPasswordChanged) {
            // With or without new salts, the keys now come from the new password.
            SyncServiceHelper.deriveKeys(mNewPassword, new KeyStoredCallback() {
                @Override
                public void onKeyStored() {
                    onKeysStored();
                }
            });
        }
    }

    private void onKeysStored() {
        AppComponent component = AppComponent.getInstance();
        component.getSshKeyDBAdapter().markTableAsUpdateFailed();
        component.getIdentityDBAdapter().markTableAsUpdateFailed();
        component.getSnippetDBAdapter().markTableAsUpdateFailed();
        component.getSyncServiceHelper().startFullSync();
        finish(200);
    }

    private void finish(int status) {
        AppComponent.getInstance().getSyncServiceHelper().removeListener(this);
        mPasswordChanged = false;
        mNewPassword = null;
        if (mCallback != null) {
            mCallback.onResult(status);
            mCallback = null;
        }
    }
}
