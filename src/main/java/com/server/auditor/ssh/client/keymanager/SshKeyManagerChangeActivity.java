/*
 * Runs the screen for creating, importing and editing an SSH key, choosing its behaviour from the
 * intent action: "new", "import", "edit" or ACTION_VIEW for a key file opened from outside. For
 * ACTION_VIEW the file is read first and the parsed key is put back into the activity's own
 * intent, which the form setup then reads. Validators and database/API adapters are created only
 * when that setup succeeds, and every save or export path checks them first. A save writes through
 * the API adapter, broadcasts a refresh, returns the model as the result, finishes and starts a
 * full sync.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.LibTermiusKeygen;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.export.KeyExporter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.HostFromIntentReader;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.dialogs.ConfirmDialogs;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

public class SshKeyManagerChangeActivity extends SshBaseFragmentActivity {

    /**
     * Matches the storage permission request from the export-to-file action with its result in
     * onRequestPermissionsResult.
     */
    private static final int WRITE_PERMISSION_REQUEST_CODE = 10;

    /**
     * Intent action; all branching below compares it with "new", "import", "edit" or ACTION_VIEW.
     */
    private String action;
    /**
     * Database id of the key being edited; set only for "edit" and otherwise left at 0.
     */
    private int localKeyId;
    /**
     * Label the key had when editing began, so keeping it unchanged skips the duplicate-label
     * check.
     */
    private String editingLabel;

    /**
     * Model held while the storage permission dialog is open; cleared after every permission
     * result.
     */
    private SshKeyDBModel pendingExportKey;

    private EditText publicKeyEditText;
    private MaterialEditText privateKeyEditText;
    private EditText passphraseEditText;
    private MaterialEditText titleEditText;
    private LinearLayout passphraseLayout;
    private TextView fingerprintText;

    private SshKeyDBAdapter keyDbAdapter;
    private SshKeyApiAdapter keyApiAdapter;

    private FieldValidator titleValidator;
    private FieldValidator keyValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(R.layout.ssh_add_public_key_dialog);
        String title = getString(R.string.add_new_key_title);

        action = getIntent().getAction();

        titleEditText = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyEditText = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyEditText = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseEditText = (EditText) findViewById(R.id.editForPassPhrase);
        // The empty override skips the default event initialization for the passphrase field.
        passphraseEditText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {

            }
        });
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        // Only the "new" and ACTION_VIEW screens hide the additional key details section.
        if ("edit".equals(action) || "import".equals(action)) {
            title = getResources().getString(R.string.edit_key_title);
        } else if ("new".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            title = getResources().getString(R.string.add_new_key_title);
            findViewById(R.id.additionalKeyDetailsLayout).setVisibility(View.GONE);
            if (Intent.ACTION_VIEW.equals(action)) {
                // Must run before initFromIntent: it stores the imported key as "ssh_key_extra" in
                // this activity's intent, where initFromIntent looks for it.
                handleOpenIntent();
            }
        }


        setupToolbar(title);

        // Returns false when an edit, import or view intent carries no key, for example after a
        // failed file import, and then the adapters stay null.
        boolean initSuccessful = initFromIntent(getIntent());

        if (initSuccessful)
            initAdapters();
    }

    /**
     * Fills the form from the "ssh_key_extra" model for the edit, import and view actions and then
     * creates the validators; for "new" it just creates the validators and returns true. Returning
     * false leaves the validators null, which disables saving and exporting.
     */
    private boolean initFromIntent(Intent intent) {
        titleEditText = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyEditText = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyEditText = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseEditText = (EditText) findViewById(R.id.editForPassPhrase);
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        if ("edit".equals(action) || "import".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            SshKeyDBModel modelFromIntent = intent.getParcelableExtra("ssh_key_extra");
            if (modelFromIntent == null) {
                return false;
            }

            String privateKey = modelFromIntent.getPrivateKey();

            if (!TextUtils.isEmpty(privateKey)) {
                // Decides once, at load time, whether the passphrase field is shown; later edits
                // to the key do not change it.
                updatePassphraseVisibility(privateKey);
            }

            titleEditText.setText(modelFromIntent.getLabel());
            publicKeyEditText.setText(modelFromIntent.getPublicKey());
            privateKeyEditText.setText(privateKey);
            passphraseEditText.setText(modelFromIntent.getPassphrase());

            // Only an edit keeps the database id and original label; an import is saved as a new
            // key.
            if ("edit".equals(action)) {
                localKeyId = intent.getIntExtra("idOfKeyOfDataBase", 0);
                editingLabel = modelFromIntent.getLabel();
            }

            resetFingerprint();
        }
        initValidators();

        return true;
    }

    /**
     * Shows the passphrase row only when the library reports the private key as encrypted; an
     * empty or unencrypted key hides it.
     */
    private void updatePassphraseVisibility(String privateKey) {
        if (!TextUtils.isEmpty(privateKey) && LibTermiusKeygen.checkPrivateKeyEncrypted(privateKey)) {
            if (passphraseLayout.getVisibility() != View.VISIBLE)
                passphraseLayout.setVisibility(View.VISIBLE);
        } else {
            passphraseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create, import and view screens get the creation menu; "edit" and any other action get
        // the edit menu with its export items.
        if ("new".equals(action) || "import".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            getMenuInflater().inflate(R.menu.create_key_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.change_key_manager, menu);
        }

        // The first item of either menu is taken to be the save item whose icon is dimmed or
        // brightened.
        MenuItem item = menu.getItem(0);

        watchFieldsForSaveState(item);

        return true;
    }

    /**
     * Sets the icon state now and again after each change to the title or private key; the public
     * key and passphrase fields are not watched.
     */
    private void watchFieldsForSaveState(MenuItem item) {
        updateSaveIconAlpha(item);

        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveIconAlpha(item);
            }
        };

        titleEditText.addTextChangedListener(textWatcher);
        privateKeyEditText.addTextChangedListener(textWatcher);
    }

    private void updateSaveIconAlpha(MenuItem item) {
        // Full alpha only when the title and private key are non-empty and the key looks like PEM
        // or PuTTY; areFieldsFilled returns false before the validators exist, so
        // isPrivateKeyValid is not reached then.
        if (areFieldsFilled() && isPrivateKeyValid()) {
            Drawable icon = item.getIcon();
            icon.setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        } else {
            Drawable icon = item.getIcon();
            icon.setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action, including ones falling through to the superclass, first marks an empty
        // title or key with the required-field error.
        if (validateAllFields()) {
            switch (item.getItemId()) {
                case R.id.save_key:
                    saveKey(
                            titleEditText.getText().toString(),
                            publicKeyEditText.getText().toString(),
                            privateKeyEditText.getText().toString(),
                            passphraseEditText.getText().toString()
                    );
                    return true;
                case R.id.export_to_file:
                    if (PermissionUtils.hasStoragePermission(this)) {
                        KeyExporter.exportToFile(this, buildModelFromFields());
                    } else {
                        // The model is kept so the export can resume in onRequestPermissionsResult
                        // once access is granted.
                        pendingExportKey = buildModelFromFields();
                        PermissionUtils.requestStoragePermission(this, WRITE_PERMISSION_REQUEST_CODE);
                    }
                    return true;
                case R.id.export_via_email:
                    KeyExporter.exportViaEmail(this, buildModelFromFields());
                    return true;
                case R.id.export_to_host:
                    KeyExporter.exportToHost(this, buildModelFromFields(), localKeyId);
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the stored row when localKeyId matches one, ignoring unsaved edits in the form;
     * otherwise builds a model from the fields. Note the constructor order: label, passphrase,
     * private key, public key.
     */
    private SshKeyDBModel buildModelFromFields() {
        SshKeyDBModel returnModel = keyDbAdapter.getItemByLocalId(localKeyId);
        if (returnModel == null) {
            returnModel = new SshKeyDBModel(titleEditText.getText().toString(),
                    passphraseEditText.getText().toString(),
                    privateKeyEditText.getText().toString(),
                    publicKeyEditText.getText().toString());
        }
        return returnModel;
    }

    /**
     * Validators are null when the intent carried no key, so nothing can be saved or exported
     * then.
     */
    private boolean validateAllFields() {
        if (titleValidator == null || keyValidator == null) {
            return false;
        }

        boolean titleIsValid =
                titleValidator.validate(R.string.required_field, SshKeyManagerChangeActivity::isNonEmptyText);
        boolean keyIsValid =
                keyValidator.validate(R.string.required_field, SshKeyManagerChangeActivity::isNonEmptyText);
        return titleIsValid && keyIsValid;
    }

    /**
     * Edits that keep the original label save at once, since the only key found by that label
     * would be the one being edited. New, imported and viewed keys, and edits that change the
     * label, are checked with isSshKeyExists first; for example renaming "work" to "home" when
     * "home" exists shows the duplicate confirmation.
     */
    private void saveKey(String title, String publicKey, String privateKey, String passphrase) {
        if (!action.equals("new")
                && !action.equals("import")
                && !action.equals(Intent.ACTION_VIEW)
                && (!action.equals("edit") || editingLabel.equals(title))) {
            persistKey(title, publicKey, privateKey, passphrase);
        } else {
            if (keyDbAdapter.isSshKeyExists(title)) {
                // A key with this label already exists: ask before saving
                ConfirmDialogs.showDuplicateConfirm(this, (di, id) -> {
                    persistKey(title, publicKey, privateKey, passphrase);
                });

            } else {
                persistKey(title, publicKey, privateKey, passphrase);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and only for the export request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == WRITE_PERMISSION_REQUEST_CODE) {
            KeyExporter.exportToFile(this, pendingExportKey);
        }
        // Cleared whether the permission was granted or not, so a later denial cannot export an
        // old model.
        pendingExportKey = null;
    }

    /**
     * Saves the form as a key: checks the private key format, derives a missing public key, stamps
     * the time, writes it through the API adapter, notifies listeners and closes the screen.
     */
    private void persistKey(String title, String publicKey, String privateKey, String passphrase) {
        // On failure the key field shows the invalid-key error and nothing is saved or closed.
        if (!validateKeyFormat()) {
            return;
        }

        // A pasted key comes without its public key: it is derived from the private key, so the
        // model also takes its type from it, as a key imported with its .pub file does.
        if (TextUtils.isEmpty(publicKey)) {
            // PuTTY keys go through the PuTTY conversion; any other key through
            // generatePublicFromPrivate, both using the passphrase for encrypted keys.
            String derived = LibTermiusKeygen.checkPrivateKeyIsPuttyKey(privateKey)
                    ? LibTermiusKeygen.generateSshKeyFromPuttyKey(privateKey, passphrase, true).getPublicKey()
                    : LibTermiusKeygen.generatePublicFromPrivate(privateKey, passphrase);
            if (derived != null) {
                // Line breaks are removed so the public key is stored as a single line; if
                // derivation returned null the public key stays empty.
                publicKey = derived.replace("\n", "").replace("\r", "");
            }
        }

        SshKeyDBModel sshKeyModelFromEditFields = new SshKeyDBModel(title, passphrase, privateKey, publicKey);

        // Local time in year-month-day hour:minute:second form, also reused by saveModel for
        // edits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentDataTime = sdf.format(new Date());
        sshKeyModelFromEditFields.setDateTime(currentDataTime);

        saveModel(sshKeyModelFromEditFields, currentDataTime);

        // Local broadcast so key lists in this process reload their data.
        Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Intent returnIntent = getIntent();
        // The caller receives the saved model under "extra_key" in the intent that started this
        // screen.
        returnIntent.putExtra("extra_key", sshKeyModelFromEditFields);
        setResult(RESULT_OK, returnIntent);

        // finish() does not stop this method, so the full sync below still starts.
        finish();

        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * New, imported and viewed keys are posted as new items. For an edit, the stored row supplies
     * the database id, server id and update time so the put targets the same record; an unknown
     * action saves nothing.
     */
    private void saveModel(SshKeyDBModel sshKeyModelFromEditFields, String currentDataTime) {
        if (action.equals("new")
                || action.equals("import")
                || action.equals(Intent.ACTION_VIEW)) {
            keyApiAdapter.postItem(sshKeyModelFromEditFields);
        } else if (action.equals("edit")) {
            // Assumes the row for localKeyId still exists; its server id and update time are
            // copied onto the edited model.
            SshKeyDBModel itemByLocalID = keyDbAdapter.getItemByLocalId(localKeyId);
            sshKeyModelFromEditFields.setIdInDatabase(localKeyId);
            sshKeyModelFromEditFields.setIdOnServer(itemByLocalID.getIdOnServer());
            sshKeyModelFromEditFields.setDateTime(currentDataTime);
            sshKeyModelFromEditFields.setUpdatedAtTime(itemByLocalID.getUpdatedAtTime());

            keyApiAdapter.putItem(sshKeyModelFromEditFields);
        }
    }

    private boolean validateKeyFormat() {
        return keyValidator.validate(R.string.error_invalid_key,
                SshKeyManagerChangeActivity::isPrivateKeyPemOrPutty);
    }

    /**
     * A key passes if the library recognises it as PuTTY or if it starts with five dashes, as a
     * PEM header such as "-----BEGIN ..." does; an "ssh-rsa AAAA..." public key line fails.
     */
    private static boolean isPrivateKeyPemOrPutty(String key) {
        return LibTermiusKeygen.checkPrivateKeyIsPuttyKey(key)
                || key.startsWith("-----");
    }

    /**
     * Checks the format without showing an error, only to set the save icon's alpha.
     */
    private boolean isPrivateKeyValid() {
        return keyValidator.isValid(SshKeyManagerChangeActivity::isValidPrivateKeyFormat);
    }

    private static boolean isValidPrivateKeyFormat(String key) {
        return LibTermiusKeygen.checkPrivateKeyIsPuttyKey(key)
                || key.startsWith("-----");
    }

    /**
     * Silent emptiness check used for the save icon; validateAllFields does the same while showing
     * errors.
     */
    private boolean areFieldsFilled() {
        if (titleValidator == null || keyValidator == null) {
            return false;
        }

        boolean titleIsValid = titleValidator.isValid(SshKeyManagerChangeActivity::isNonEmpty);
        boolean keyIsValid = keyValidator.isValid(SshKeyManagerChangeActivity::isNonEmpty);
        return titleIsValid && keyIsValid;
    }

    private static boolean isNonEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    private static boolean isNonEmptyText(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * The private key field is the one validated as "the key"; the public key field has no
     * validator.
     */
    private void initValidators() {
        titleValidator = new FieldValidator(titleEditText);
        keyValidator = new FieldValidator(privateKeyEditText);
    }

    private void initAdapters() {
        keyDbAdapter = AppComponent.getInstance().getSshKeyDBAdapter();
        keyApiAdapter = AppComponent.getInstance().getSshKeyApiAdapter();
    }

    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Clears the fingerprint text; since the fingerprint is always empty here, the fingerprint
     * layout is always hidden.
     */
    private void resetFingerprint() {
        String modifiedKey = privateKeyEditText.getText().toString();
        String modifiedPassphrase = passphraseEditText.getText().toString();
        String modifiedPublicKey = publicKeyEditText.getText().toString();
        String fingerprint = "";
        fingerprintText.setText(fingerprint);
        if (TextUtils.isEmpty(publicKeyEditText.getText()))
            publicKeyEditText.setText(modifiedPublicKey);
        if (TextUtils.isEmpty(fingerprint)) {
            hideFingerprintLayout();
        }
    }

    private void hideFingerprintLayout() {
        findViewById(R.id.fingerprintLayout).setVisibility(View.GONE);
    }

    @SneakyThrows
    private void handleOpenIntent() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            // A URI with no scheme would throw here, as getScheme() returns null.
            if (data.getScheme().equals("file")) {
                String path = data.getPath();
                loadKeyFromPath(path);
            } else if (data.getScheme().equals("content")) {
                InputStream inputStream = null;

                String fileName = null;
                try {
                    // Any failure while querying the display name, including a null cursor, shows
                    // the open-failed message and stops.
                    Cursor returnCursor = getContentResolver().query(data, null, null, null, null);
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        fileName = returnCursor.getString(nameIndex);
                        returnCursor.close();
                        // A missing display name stops silently, leaving no key in the intent, so
                        // initFromIntent returns false.
                        if (fileName == null) {
                            return;
                        }
                    } else {
                        returnCursor.close();
                        return;
                    }
                } catch (Exception ignored) {
                    Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    inputStream = getContentResolver().openInputStream(data);
                    // Keep only the last path segment so the copy stays inside the cache directory
                    File file = new File(getCacheDir(), new File(fileName).getName());
                    OutputStream outputStream = new FileOutputStream(file);
                    try {
                        // Copies in 1024-byte chunks until read() returns -1 at end of stream.
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                    } finally {
                        try {
                            // Closed in finally so the cache file is released even when the copy
                            // fails.
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Parses the copy in the cache directory, since the key importer takes a file
                    // path.
                    loadKeyFromPath(file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // For any other scheme the URI is treated as a host link and a terminal session
                // starts; this screen stays open.
                Host host = HostFromIntentReader.readHost(getIntent());

                if (host != null) {
                    TerminalConnectionManager.startTerminalSession(this, host);
                }
            }

        } else {
            // A view intent with no data shows the open-failed message; the form stays empty and
            // initFromIntent then returns false.
            Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parses the file with SshKeyImporter and adds the result to the activity's intent as
     * "ssh_key_extra" for initFromIntent to read. An empty path does nothing, and any error shows
     * the import-failed message and finishes the activity.
     */
    private void loadKeyFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        SshKeyImporter migrator = new SshKeyImporter();
        try {
            SshKeyDBModel importedKey = migrator.importKey(path);

            Bundle bundle = new Bundle();
            bundle.putParcelable("ssh_key_extra", importedKey);

            Intent intent = getIntent();
            intent.putExtras(bundle);
        } catch (Throwable e) {
            Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
