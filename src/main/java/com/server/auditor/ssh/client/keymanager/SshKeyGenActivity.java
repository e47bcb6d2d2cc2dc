/*
 * Lets the user choose an SSH key type and size, enter a title and an optional passphrase, and
 * generate the key on a background thread. onCreate wires the views. The type and size popup menus
 * write keyType and keySize, and updateKeyViews then redraws the labels and rebinds the size row's
 * click listener. The toolbar's generate item validates the title and asks for overwrite
 * confirmation when a key with that title already exists. It then starts an SshKeyGenerateTask
 * whose callbacks drive a shared ProgressDialog, set the activity result and send a refresh
 * broadcast. Unmasking the passphrase may first pass through a PIN or pattern confirmation screen,
 * whose result returns to onActivityResult.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.valmenex.terminal.transport.ssh.keys.SshKeyType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.utils.dialogs.ConfirmDialogs;
import com.server.auditor.ssh.client.utils.PopupMenuHelper;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class SshKeyGenActivity extends SshBaseFragmentActivity {
    /**
     * The most recently started task, kept so that isKeyGenRunning can refuse a second start while
     * one is still running.
     */
    private SshKeyGenerateTask keyGenTask;
    /**
     * These defaults match the RSA branch of onKeyTypeSelected, so the screen first shows RSA with
     * 2048.
     */
    private SshKeyType keyType = SshKeyType.RSA;
    private int keySize = 2048;
    private MaterialEditText passphraseInput, keyTitleInput;

    private CheckBox savePassphraseCheckBox;
    private TextView keyTypeValue;
    private TextView keyTypeLabel;
    private TextView keySizeValue;
    private TextView keySizeLabel;
    private RelativeLayout keySizeLayout;
    private PopupMenuHelper popupMenuHelper;
    private ProgressDialog progressDialog;
    /**
     * Copied from the input just before each task is built, because createKeyGenTask reads this
     * field and not the view.
     */
    private String passphrase;
    private ToggleButton passLockButton;
    private FieldValidator requiredFieldValidator;

    @NonNull
    private SshKeyGenerateTask createKeyGenTask(final String keyTitle) {
        return new SshKeyGenerateTask(keyTitle, passphrase, keySize, keyType,
                savePassphraseCheckBox.isChecked()) {
            @Override
            protected void onPostExecute(Void none) {
                // The result is set and the activity finished only while the dialog is visible. If
                // onStop has dismissed it, the activity stays open, but the broadcast below is
                // still sent.
                if (isProgressDialogShowing()) {
                    progressDialog.cancel();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
                LocalBroadcastManager.getInstance(SshKeyGenActivity.this).sendBroadcast(intent);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (isProgressDialogShowing()) {
                    progressDialog.cancel();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                // The failure toast is shown whether or not the dialog was showing.
                Toast.makeText(SshKeyGenActivity.this, R.string.key_generation_has_been_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }
        };
    }

    /**
     * Callback for the overwrite dialog. Both arguments are ignored, and generation goes through
     * the same idle check as the path with no title conflict.
     */
    private void dismissDialog(DialogInterface dialog, int which) {
        startKeyGenerationIfIdle();
    }

    /**
     * Sets the icon alpha once now and again after every title edit, so the icon tracks whether
     * the title is empty.
     */
    private void setupSaveItem(final MenuItem item) {
        updateSaveItemAlpha(item);
        keyTitleInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveItemAlpha(item);
            }
        });
    }

    /**
     * Bound to the size row while ECDSA is selected. The view argument is ignored, and the ECDSA
     * size menu is anchored to the size label.
     */
    private void setWhiteBackground(View v) {
        popupMenuHelper.showPopupMenu(R.menu.ecdsa_key_size_popup_menu, keySizeLabel, createEcdsaSizeMenuListener());
    }

    /**
     * Only the icon alpha changes here, full when the title has text and half when it is empty.
     * Blocking an empty title is left to validateRequiredFields.
     */
    private void updateSaveItemAlpha(MenuItem item) {
        if (!TextUtils.isEmpty(keyTitleInput.getText()))
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        else
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));
    }

    private void showRsaKeySizeMenu(View view) {
        popupMenuHelper.showPopupMenu(R.menu.rsa_key_size_popup_menu, keySizeLabel, createRsaSizeMenuListener());
    }

    /**
     * Predicate used by the required-field validator. Through TextUtils.isEmpty, both null and an
     * empty string count as empty.
     */
    private static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    private void showKeyTypeMenu(View view) {
        popupMenuHelper.showPopupMenu(R.menu.key_type_popup_menu, keyTypeLabel, createKeyTypeMenuListener());
    }

    /**
     * An item id not listed here leaves keySize unchanged. The views are still refreshed, and
     * returning true marks the click as handled.
     */
    private boolean onEcdsaKeySizeSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ecdsa_key_size_256:
                keySize = 256;
                break;
            case R.id.ecdsa_key_size_384:
                keySize = 384;
                break;
            case R.id.ecdsa_key_size_521:
                keySize = 521;
                break;
        }
        updateKeyViews();
        return true;
    }

    /**
     * As with ECDSA, an unlisted item id keeps the current size but still refreshes the labels.
     */
    private boolean onRsaKeySizeSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rsa_key_size_1024:
                keySize = 1024;
                break;
            case R.id.rsa_key_size_2048:
                keySize = 2048;
                break;
            case R.id.rsa_key_size_4096:
                keySize = 4096;
                break;
        }
        updateKeyViews();
        return true;
    }

    /**
     * Must run before initRequiredFieldValidator, because it assigns keyTitleInput, which the
     * validator wraps.
     */
    private void initPassphraseAndLock() {
        passphraseInput = (MaterialEditText) findViewById(R.id.generate_passphrase);
        passphraseInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                // The checkbox is enabled only while the passphrase is non-empty. Disabling it
                // does not clear its checked state, and createKeyGenTask still reads that state.
                if (TextUtils.isEmpty(text)) {
                    savePassphraseCheckBox.setEnabled(false);
                } else {
                    savePassphraseCheckBox.setEnabled(true);
                }
            }
        });
        keyTitleInput = (MaterialEditText) findViewById(R.id.title_gen_key);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags are read once here, so preference changes made while this screen is open are
        // not seen by the click listener.
        final boolean usePinCode = mPrefs.getBoolean("use_pin_code", false);
        final boolean useLockPattern = mPrefs.getBoolean("use_lock_pattern", false);

        passLockButton = (ToggleButton) findViewById(R.id.pass_lock_button);
        passLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton btn = ((ToggleButton) v);
                if (btn.isChecked()) {
                    // Revealing the passphrase requires confirming the PIN or pattern when one is set
                    if (usePinCode || useLockPattern) {
                        Intent intent = new Intent(SshKeyGenActivity.this, PinScreenActivity.class);
                        intent.setAction("pin_screen_action_confirm");

                        // When both flags are set, the pattern screen replaces the PIN intent.
                        if (useLockPattern) {
                            intent = new Intent(SshKeyGenActivity.this, LockPatternActivity.class);
                            intent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                        }
                        // The toggle is reset, so the passphrase stays masked until
                        // onActivityResult receives RESULT_OK for request code 100.
                        btn.setChecked(false);
                        startActivityForResult(intent, 100);
                    } else {
                        passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
                        passphraseInput.setTransformationMethod(null);
                    }
                } else {
                    passLockButton.setBackgroundResource(R.drawable.btn_pass_lock);
                    passphraseInput.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
    }

    /**
     * Each type resets keySize to its own default: DSA 1024, ECDSA 256, ED25519 256, RSA 2048. For
     * example, switching from RSA 4096 to ECDSA leaves keySize at 256 rather than carrying 4096
     * over.
     */
    private boolean onKeyTypeSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dsa_key_type:
                keyType = SshKeyType.DSA;
                keySize = 1024;
                break;
            case R.id.ecdsa_key_type:
                keyType = SshKeyType.ECDSA;
                keySize = 256;
                break;
            case R.id.ed25519_key_type:
                keyType = SshKeyType.ED25519;
                keySize = 256;
                break;
            case R.id.rsa_key_type:
                keyType = SshKeyType.RSA;
                keySize = 2048;
                break;
        }
        updateKeyViews();
        return true;
    }

    private void initKeyViews() {
        popupMenuHelper = new PopupMenuHelper(this);
        RelativeLayout keyTypeLayout = (RelativeLayout) findViewById(R.id.ssh_key_type_layout);
        keyTypeValue = (TextView) findViewById(R.id.ssh_key_type_value);
        keyTypeLabel = (TextView) findViewById(R.id.ssh_key_type_label);
        keySizeValue = (TextView) findViewById(R.id.ssh_key_size_value);
        keySizeLabel = (TextView) findViewById(R.id.ssh_key_size_label);
        keySizeLayout = (RelativeLayout) findViewById(R.id.ssh_key_size_layout);

        keyTypeLayout.setOnClickListener(createKeyTypeClickListener());

        updateKeyViews();
    }

    /**
     * The size row is made visible first because the DSA and ED25519 branches hide it. Every call
     * also rebinds the row's listener to the menu for the current type. For ED25519 the value is
     * set to 256, but the row is hidden and has no listener.
     */
    private void updateKeyViews() {
        keySizeLayout.setVisibility(View.VISIBLE);
        keyTypeValue.setText(keyType.toString());
        keySizeValue.setText(String.valueOf(keySize));
        switch (keyType) {
            case RSA:
                keySizeLayout.setOnClickListener(createRsaSizeClickListener());
                break;
            case DSA:
            case ED25519:
                keySizeLayout.setOnClickListener(null);
                keySizeLayout.setVisibility(View.GONE);
                break;
            case ECDSA:
                keySizeLayout.setOnClickListener(createEcdsaSizeClickListener());
                break;
        }
    }

    @NonNull
    private View.OnClickListener createKeyTypeClickListener() {
        return view -> showKeyTypeMenu(view);
    }

    @NonNull
    private View.OnClickListener createRsaSizeClickListener() {
        return view -> showRsaKeySizeMenu(view);
    }

    @NonNull
    private View.OnClickListener createEcdsaSizeClickListener() {
        return SshKeyGenActivity.this :: setWhiteBackground;
    }


    @NonNull
    private PopupMenu.OnMenuItemClickListener createKeyTypeMenuListener() {
        return item -> onKeyTypeSelected(item);
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createRsaSizeMenuListener() {
        return item -> onRsaKeySizeSelected(item);
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createEcdsaSizeMenuListener() {
        return item -> onEcdsaKeySizeSelected(item);
    }

    /**
     * The title and up arrow are applied only when the support action bar exists after the toolbar
     * is set.
     */
    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.key_generator);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initRequiredFieldValidator() {
        requiredFieldValidator = new FieldValidator(keyTitleInput);
    }

    /**
     * Passes the required-field message and isNotEmpty to the validator for the title input. The
     * passphrase is not checked here.
     */
    private boolean validateRequiredFields() {
        return requiredFieldValidator.validate(R.string.required_field, SshKeyGenActivity::isNotEmpty);
    }

    /**
     * Shared entry point for the direct path and the overwrite dialog, so a tap while a task is
     * running only shows a toast.
     */
    private void startKeyGenerationIfIdle() {
        if (isKeyGenRunning()) {
            Toast.makeText(this, getString(R.string.toast_alreay_generate), Toast.LENGTH_LONG).show();
        } else {
            startKeyGeneration();
        }
    }

    /**
     * The passphrase field must be refreshed before createKeyGenTask reads it. The task runs on
     * the thread-pool executor instead of AsyncTask's default serial executor.
     */
    private void startKeyGeneration() {
        passphrase = passphraseInput.getText().toString();
        keyGenTask = createKeyGenTask(keyTitleInput.getText().toString());
        keyGenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Guards against a dialog that has not been assigned yet.
     */
    private boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * The dialog cannot be closed by the back key or an outside touch, so it stays up until a task
     * callback cancels it or onStop dismisses it.
     */
    private void showProgressDialog() {
        progressDialog.setTitle(getResources().getString(R.string.title_progressdialog_key_gen));
        progressDialog.setMessage(getResources().getString(R.string.progressdialog_key_gen));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * A task that is PENDING or FINISHED counts as idle, so a new task can start once the previous
     * one completes.
     */
    private boolean isKeyGenRunning() {
        return keyGenTask != null
                && keyGenTask.getStatus() == AsyncTask.Status.RUNNING
                && progressDialog != null;
    }


    /**
     * The lambda only forwards to dismissDialog, which starts generation whichever button
     * triggered it.
     */
    @NonNull
    protected DialogInterface.OnClickListener createOverwriteListener() {
        return (dialog, which) -> dismissDialog(dialog, which);
    }

    /**
     * Request code 100 is the one used for the PIN or pattern confirmation. On success it applies
     * the same unmasked state that an unprotected toggle would.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            passLockButton.setChecked(true);
            passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
            passphraseInput.setTransformationMethod(null);
        }
    }

    /**
     * Order matters. initPassphraseAndLock assigns keyTitleInput, which initRequiredFieldValidator
     * wraps. The checkbox is looked up last, but it is used only by listeners that fire after
     * setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.ssh_key_gen_layout);

        setupToolbar();

        initPassphraseAndLock();
        initKeyViews();
        initRequiredFieldValidator();

        // Created once per activity and reused by every task. The isProgressDialogShowing checks
        // in the callbacks depend on this instance.
        progressDialog = new ProgressDialog(this);

        savePassphraseCheckBox = (CheckBox) findViewById(R.id.check_box_save_passphrase);
        savePassphraseCheckBox.setChecked(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.generate_key_menu, menu);
        // Assumes the generate item is the first item in the inflated menu.
        setupSaveItem(menu.getItem(0));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.generate:
                if (validateRequiredFields()) {
                    // Looks up an existing key by the typed title. A match goes through the
                    // overwrite confirmation instead of generating right away.
                    if (AppComponent.getInstance().getSshKeyDBAdapter().isSshKeyExists(keyTitleInput.getText().toString())) {
                        ConfirmDialogs.showOverwriteDialog(SshKeyGenActivity.this, createOverwriteListener());
                    } else {
                        startKeyGenerationIfIdle();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isKeyGenRunning()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
