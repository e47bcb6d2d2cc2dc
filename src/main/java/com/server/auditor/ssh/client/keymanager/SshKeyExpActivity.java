/*
 * Exports one stored SSH key to a remote host by running a key-export command over a one-shot exec
 * session. The key arrives as a parcelable intent extra and its public half is kept as one line in
 * a field. The user picks a remote host through a host picker. Export then runs: derive the public
 * key if needed, check the three inputs, open the session, and report through showMessage. A
 * successful run also attaches the key as the host's SSH identity and saves the host. The host,
 * public key and menu are shared fields that the menu, export and save steps all read.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.termius.libtermius.wrappers.LibTermiusKeygen;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.arch.KeyExportExecCommand;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.exceptions.DatabaseException;
import com.server.auditor.ssh.client.fragments.hosts.BaseHostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.ssh.settings.SshKeepAliveUserSettings;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.hosts.HostUpdater;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsDialogBuilder;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

public class SshKeyExpActivity extends SshBaseFragmentActivity {
    /**
     * Intent extra name under which the SshKeyDBModel to export is passed as a parcelable.
     */
    private static final String KEY = "ssh_key_extra";
    private SshKeyDBModel sshKey;

    private EditText folderInput;
    private EditText fileInput;
    private EditText scriptInput;

    private Host host;

    /**
     * Public key as one line with all CR and LF removed; empty or null until read from the intent
     * or derived by ensurePublicKey.
     */
    private String publicKey;

    /**
     * Kept so updateActionBar can hide or show every item when the host list is pushed or popped.
     */
    private Menu menu;

    private HostPicker hostPicker;
    private ProgressDialog progressDialog;
    private String exportTitle;

    /**
     * Also sets the publicKey field as a side effect, so calling it again, as saveKeyToHost does,
     * re-reads the public key from the extra. For example, "ssh-rsa AAAA...\r\n" becomes "ssh-rsa
     * AAAA...". A key with no public part leaves publicKey unchanged.
     */
    private SshKeyDBModel readSshKeyFromIntent(Intent intent) {
        SshKeyDBModel sshKey = intent.getParcelableExtra(KEY);
        if (sshKey != null && sshKey.getPublicKey() != null) {
            publicKey = sshKey.getPublicKey().replace("\n", "").replace("\r", "");
        }

        return sshKey;
    }

    private void onAuthCanceled(DialogInterface dialogInterface) {
        showMessage(R.string.toast_auth_canceled);
    }

    /**
     * Used by the private-key parse error dialog, so dismissing that dialog closes the whole
     * export screen.
     */
    private void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
        finish();
    }

    /**
     * Writes through HostUpdater by host id; a false result means an equal item already exists and
     * only a toast is shown. Database errors are printed and swallowed, so the caller is not told.
     */
    private void saveHost(Host host) {
        SyncServiceHelper helper = AppComponent.getInstance().getSyncServiceHelper();
        HostUpdater service = AppComponent.getInstance().getHostUpdater();
        try {
            if (!service.updateHost(host.getId(), host))
                Toast.makeText(this, R.string.toast_item_already_exists, Toast.LENGTH_LONG).show();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a Host, group SSH config is merged in and any telnet config is cleared first, so the
     * exec session connects over SSH only.
     */
    private void startExport(Connection connection) {
        if (connection instanceof Host) {
            HostUtils.mergeGroupSshConfig((Host) connection);
            connection.setConfig(ConnectionType.telnet, null);
        }
        progressDialog.show();
        exportKey(connection);
    }

    /**
     * Single exit point for export results. It tolerates a null progress dialog because onCreate
     * can call it before setupProgressDialog runs. A zero id skips the toast.
     */
    private void showMessage(int msg) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Only the success message triggers attaching the key to the chosen host.
        if (msg == R.string.toast_export_sucsses)
            saveKeyToHost();

        if (msg != 0)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean shouldConsumeKey(KeyEvent event) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // While the host list is shown, back only hides it; otherwise the activity handles back
        // normally.
        if (!hostPicker.hideHostList()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentWithToolbar(R.layout.ssh_key_exp_layout);

        folderInput = (EditText) findViewById(R.id.editText_ssh_exp_s1);
        fileInput = (EditText) findViewById(R.id.editText_ssh_exp_s2);
        scriptInput = (EditText) findViewById(R.id.editText_ssh_exp_script);


        sshKey = readSshKeyFromIntent(getIntent());

        // Without a key there is nothing to export, so the screen reports failure and closes
        // before any view setup.
        if (sshKey == null) {
            showMessage(R.string.toast_export_failed);
            finish();
            return;
        }
        exportTitle = String.format(getResources().getString(R.string.key_export), sshKey.getLabel());

        setupToolbar();
        setupProgressDialog();
        setupHostPicker();
    }

    /**
     * A null selection is ignored and keeps the previous host. A non-remote host is rejected with
     * an exception rather than stored.
     */
    private void setHost(Host host) {
        if (host != null) {
            if (host.getHostType() != HostType.remote) {
                throw new IllegalArgumentException("Selected host has invalid type");
            }
            this.host = host;
        }
    }

    private void exportKey(Connection connection) {
        String folderName = folderInput.getText().toString();
        String fileName = fileInput.getText().toString();
        String script = scriptInput.getText().toString();

        // An empty field falls back to the text of its hint.
        folderName = TextUtils.isEmpty(folderName) ? folderInput.getHint().toString() : folderName;
        fileName = TextUtils.isEmpty(fileName) ? fileInput.getHint().toString() : fileName;

        SshKeepAliveUserSettings sshKeepAliveUserSettings =
                new SshKeepAliveUserSettings(AppComponent.getInstance().getPreferences());
        // Keep-alive is turned off and not forced for this settings instance, since the exec
        // session only has to run one command.
        sshKeepAliveUserSettings.setKeepAliveEnabled(false);
        sshKeepAliveUserSettings.setKeepAliveForced(false);

        // The public key is passed as already stripped to a single line by readSshKeyFromIntent or
        // ensurePublicKey.
        KeyExportExecCommand command = new KeyExportExecCommand(script, folderName, fileName, publicKey, true);
        SessionManager.getInstance().connectExecSession(connection, command, new SessionCallback() {
            @Override
            public void onSessionConnected(BaseSession sessionListener) {
            }

            @Override
            public void onSessionDisconnected(BaseSession sessionListener) {
                showMessage(R.string.toast_export_sucsses);
                finish();
            }

            @Override
            public void onSessionConnectFailed(int sessionID) {
                showMessage(R.string.toast_export_failed);
            }

        }, sshKeepAliveUserSettings, false);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(exportTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each push or pop of the host-list fragment updates the title and menu visibility.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> updateActionBar());
    }

    private void setupHostPicker() {
        hostPicker = new HostPicker(this, getSupportFragmentManager(), R.id.full_content_frame,
                BaseHostListFragment.FragmentKind.ExportSshKey, data -> setHost(data));
        hostPicker.attachTo((ViewGroup) findViewById(R.id.host_picker_root));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.host_export_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Export stays hidden until a host has been picked; invalidating the menu re-runs this
        // check.
        menu.findItem(R.id.export).setVisible(host != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.export:
                // Export proceeds only once a one-line public key is available.
                if (ensurePublicKey()) {
                    onExportClicked();
                }
                break;
            case android.R.id.home:
                // While the host list is shown, the up arrow closes it instead of leaving the
                // screen.
                if (hostPicker.hideHostList()) {
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true at once when a public key is already known. Otherwise it derives one from the
     * private key: a missing private key fails silently, and an encrypted key must open with the
     * stored passphrase. PuTTY-format keys go through the PuTTY converter and others through
     * generatePublicFromPrivate. The result is stripped of line breaks, and an empty result shows
     * the parse error.
     */
    private boolean ensurePublicKey() {
        if (TextUtils.isEmpty(publicKey)) {
            if (TextUtils.isEmpty(sshKey.getPrivateKey())) {
                return false;
            }

            if (LibTermiusKeygen.checkPrivateKeyEncrypted(sshKey.getPrivateKey())) {
                if (!LibTermiusKeygen.checkPrivateKeyEncryptedWithPassword(sshKey.getPrivateKey(), sshKey.getPassphrase())) {
                    showPassphraseError();
                    return false;
                }
                if (LibTermiusKeygen.checkPrivateKeyIsPuttyKey(sshKey.getPrivateKey())) {
                    publicKey = LibTermiusKeygen.generateSshKeyFromPuttyKey
                            (sshKey.getPrivateKey(), sshKey.getPassphrase(), true).getPublicKey();
                } else {
                    publicKey = LibTermiusKeygen.generatePublicFromPrivate
                            (sshKey.getPrivateKey(), sshKey.getPassphrase());
                }
            } else if (LibTermiusKeygen.checkPrivateKeyIsPuttyKey(sshKey.getPrivateKey())) {
                publicKey = LibTermiusKeygen.generateSshKeyFromPuttyKey
                        (sshKey.getPrivateKey(), sshKey.getPassphrase(), true).getPublicKey();
            } else {
                publicKey = LibTermiusKeygen.generatePublicFromPrivate
                        (sshKey.getPrivateKey(), sshKey.getPassphrase());
            }
            publicKey = publicKey.replace("\n", "").replace("\r", "");
            if (TextUtils.isEmpty(publicKey)) {
                showPassphraseError();
                return false;
            }
        }
        return true;
    }

    private void showPassphraseError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        new ConnectionsDialogBuilder(builder).withPrivateKeyParseError().setNegativeButton(R.string.alert_parse_private_key_negative,
                (dialog, which) -> dismissDialog(dialog, which)).create().show();
    }

    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.title_progressdialog_key_exp));
        progressDialog.setMessage(getResources().getString(R.string.progressdialog_key_exp));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener((di) -> onAuthCanceled(di));
    }

    /**
     * Reloads the host from the database by its host id instead of using the picker's object, then
     * adds an SSH config if none exists. The key becomes the identity when there is none. When the
     * existing identity is not visible, only its key is replaced. A visible identity is left as it
     * is and nothing is saved.
     */
    private void saveKeyToHost() {
        Host host = AppComponent.getInstance()
                .getHostsDBAdapter().getApplicationModel(this.host.getHostId());
        if (host.getSshProperties() == null)
            host.setConfig(ConnectionType.ssh, new SshProperties());

        if (host.getSshProperties().getIdentity() == null) {
            host.getSshProperties().setIdentity(new Identity(null, null, readSshKeyFromIntent(getIntent()), true));
            saveHost(host);
        } else if (!host.getSshProperties().getIdentity().isVisible()) {
            host.getSshProperties().getIdentity().setSshKey(readSshKeyFromIntent(getIntent()));
            saveHost(host);
        }
    }

    private void onExportClicked() {
        if (host != null) {
            if (validateInputs()) {
                startExport(host);
            }
        } else {
            Toast.makeText(SshKeyExpActivity.this, R.string.toast_choose_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks folder, then file, then script, and shows a toast only for the first empty one. For
     * example, folder "keys" with an empty file shows the choose-file toast and returns false
     * without checking the script.
     */
    private boolean validateInputs() {
        boolean hasEmptyFields = TextUtils.isEmpty(folderInput.getText().toString());
        if (hasEmptyFields) {
            Toast.makeText(this, R.string.toast_choose_folder, Toast.LENGTH_SHORT).show();
        } else {
            hasEmptyFields = TextUtils.isEmpty(fileInput.getText().toString());
            if (hasEmptyFields) {
                Toast.makeText(this, R.string.toast_choose_file, Toast.LENGTH_SHORT).show();
            } else {
                hasEmptyFields = TextUtils.isEmpty(scriptInput.getText().toString());
                if (hasEmptyFields) {
                    Toast.makeText(this, R.string.toast_choose_script, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return !hasEmptyFields;
    }

    /**
     * A back-stack count of zero means the export form is showing: it gets the key's title and
     * visible menu items. Any pushed entry means the host list is showing: it gets the choose-host
     * title and all items hidden.
     */
    private void updateActionBar() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getSupportActionBar().setTitle(exportTitle);
        } else {
            getSupportActionBar().setTitle(getString(R.string.choose_host));
        }

        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(getSupportFragmentManager().getBackStackEntryCount() == 0);
        }
    }
}
