/*
 * Shows a non-cancellable prompt for the master password and a login progress dialog, and reports
 * events to a MasterPasswordListener. OK with a non-empty password stores a salted hash if none is
 * saved yet, passes the SHA-256 hex and the plain password to onPasswordSaved, and shows progress.
 * Logout logs out, calls onCancel and closes both dialogs. Two KeyHolders, for the HMAC and
 * encryption key types, share one callback; after each stored key, onKeyStored2 checks KeyStorage
 * and, once it has keys, calls onKeysReady and hides the progress.
 */
package com.server.auditor.ssh.client.crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordHelper;
import com.server.auditor.ssh.client.crypto.callbacks.KeyStoredCallback;
import com.server.auditor.ssh.client.crypto.callbacks.MasterPasswordListener;
import com.server.auditor.ssh.client.crypto.keys.KeyHolder;
import com.server.auditor.ssh.client.f.OnHideListener;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.valmenex.terminal.util.logging.Logger;

import java.security.SecureRandom;

public class MasterPasswordDialog {

    /**
     * In this class these two managers are used only to carry the KeyHolder listeners set in
     * setupKeyListeners, where locals with the same names shadow them.
     */
    private final SecretKeyManager encryptionKeyHolder = new SecretKeyManager();
    private final SecretKeyManager hmacKeyHolder = new SecretKeyManager();
    private final ProgressDialogHelper progressDialog;
    private final KeyStorage keyStorage = new KeyStorage();
    private MasterPasswordListener listener;
    private AlertDialog passwordDialog;

    public MasterPasswordDialog(Context context) {
        setupKeyListeners();
        progressDialog = new ProgressDialogHelper(context.getResources().getString(R.string.progressdialog_login));
        progressDialog.setDimAmount(1.0F);
        setupDialog(context);
    }

    private void setupDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View passwordView = inflater.inflate(R.layout.master_password_dialog_request, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(passwordView);
        // Not cancellable, so a back press or an outside tap does not close it; it closes through
        // hideDialog or the Logout path.
        alertDialogBuilder.setCancelable(false);
        passwordDialog = alertDialogBuilder.create();
        passwordDialog.setTitle(R.string.request_password);
        passwordDialog.setMessage(context.getResources().getString(R.string.set_changed_password));
        EditText passwordEditText = (EditText) passwordView.findViewById(R.id.editForPassword);
        passwordEditText.setHint(R.string.master_password_hint);
        Button buttonOk = (Button) passwordView.findViewById(R.id.buttonOk);
        Button buttonExit = (Button) passwordView.findViewById(R.id.buttonLogout);
        bindButtons(buttonOk,buttonExit,passwordEditText, new OnHideListener() {
            @Override
            public void onHide() {
                dismissDialog();
            }
        });
    }

    void onOkClicked(EditText passwordEditText, View v) {
        // An empty field re-shows the prompt with a toast instead of continuing. On success the
        // prompt stays open, and the progress dialog is shown over it.
        if (!TextUtils.isEmpty(passwordEditText.getText())) {
            String plainTextPassword = passwordEditText.getText().toString();
            saveHashIfAbsent(plainTextPassword);
            if (listener != null) {
                listener.onPasswordSaved(CryptoUtils.sha256Hex(plainTextPassword), plainTextPassword);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show(v.getContext());
            }
            // The field is cleared once the listener has the password, so a later showDialog
            // starts empty.
            passwordEditText.setText(null);
        } else {
            showDialog();
            Toast.makeText(v.getContext(), R.string.toast_connection_failed_by_password, Toast.LENGTH_SHORT).show();
        }
    }

    void onLogoutClicked(EditText passwordEditText, OnHideListener listener, View v) {
        passwordEditText.setText("");
        ChangePasswordHelper.logout(v.getContext());
        if (this.listener != null) {
            this.listener.onCancel();
        }
        listener.onHide();
    }

    private void saveHashIfAbsent(String password) {
        // Only the presence of a stored hash matters. An existing one is never replaced here, and
        // a failed store leaves "", so the next OK tries again.
        boolean isNotHaveSavedHash = getMasterPasswordHash().equals("");
        if (isNotHaveSavedHash) {
            storeMasterPasswordHash(password);
        }
    }

    public static void storeMasterPasswordHash(String password) {
        // Salted and stretched like the account keys, so the stored value does not allow fast
        // offline guessing. Only its presence is read back.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        final String hash;
        try {
            // Stored as "saltHex:keyHex": the 16-byte salt gives 32 uppercase hex digits before
            // the colon, followed by the PBKDF2 key from SecretKeyManager in the same encoding.
            hash = CryptoUtils.bytesToHex(salt, false) + ":"
                    + CryptoUtils.keyToHex(new SecretKeyManager().pbkdf2Key(password.toCharArray(), salt));
        } catch (Exception e) {
            // Any failure while deriving the key is logged and nothing is written.
            Logger.getInstance().getSink().logException(e, "storeMasterPasswordHash");
            return;
        }
        AppComponent.getInstance().getPreferences().edit().putString("master_password_hash", hash).apply();
    }

    private void setupKeyListeners() {
        KeyStoredCallback callback = new KeyStoredCallback() {
            @Override
            public void onKeyStored() {
                onKeyStored2();
            }
        };
        KeyHolder hmacKeyHolder = new KeyHolder(KeyStorage.KeyType2.HMAC, keyStorage, callback);
        KeyHolder encryptionKeyHolder = new KeyHolder(KeyStorage.KeyType2.ENCRIPTION, keyStorage, callback);
        this.encryptionKeyHolder.setListener(encryptionKeyHolder);
        this.hmacKeyHolder.setListener(hmacKeyHolder);
    }

    private String getMasterPasswordHash() {
        return AppComponent.getInstance().getPreferences().getString("master_password_hash", "");
    }

    private void onKeyStored2() {
        // Runs after each single key is stored, so readiness is signalled only once KeyStorage
        // reports keys.
        if (keyStorage.hasKeys()) {
            if (listener != null) {
                listener.onKeysReady();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    void dismissDialog() {
        passwordDialog.dismiss();
        passwordDialog.cancel();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void bindButtons(Button buttonOk, Button buttonExit, final EditText passwordText, final OnHideListener listener){
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked(passwordText, v);
            }
        });
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoutClicked(passwordText, listener, v);
            }
        });
    }

    public void setListener(MasterPasswordListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!passwordDialog.isShowing()) {
            // The flag is written each time the prompt goes from hidden to shown; a call while it
            // is already visible does nothing.
            AppComponent.getInstance().getPreferences().edit().putBoolean("unauthorized_request", true).apply();
            passwordDialog.show();
            WindowManager.LayoutParams params = passwordDialog.getWindow().getAttributes();
            params.dimAmount = 1.0f;
            passwordDialog.getWindow().setAttributes(params);
            passwordDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Full dim hides the screen behind the prompt. Clearing FLAG_NOT_FOCUSABLE and
            // FLAG_ALT_FOCUSABLE_IM lets the dialog window take focus and show the soft keyboard
            // for the password field.
            passwordDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public void hideDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    public void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
