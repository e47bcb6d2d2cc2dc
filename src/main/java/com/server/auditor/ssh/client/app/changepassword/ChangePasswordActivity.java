/*
 * Screen for changing the master password. The toolbar action disconnects all sessions, checks
 * connectivity asynchronously, checks that both fields are non-empty, then passes the trimmed new
 * and old passwords to PasswordChanger while a progress dialog shows. The callback turns the
 * returned status into a toast, an old-password field error or nothing, finishes the screen on 200
 * or 201, and runs the last-connection cache removal for any 2xx status. While the activity is
 * paused, FLAG_SECURE keeps the window out of screenshots and the recents thumbnail.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.server.auditor.ssh.client.utils.ThemeHelper;
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ChangePasswordActivity extends SshBaseFragmentActivity {

    private FieldValidator oldPasswordValidator;
    private FieldValidator newPasswordValidator;
    private MaterialEditText oldPasswordField;
    private MaterialEditText newPasswordField;
    /**
     * Kept in a field so onDestroy can dismiss a dialog whose callback has not arrived yet; each
     * changePassword call replaces it.
     */
    private ProgressDialogHelper progressDialog;
    private PasswordChanger passwordChanger;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.change_master_password_title);
    }

    private void bindViews() {
        oldPasswordField = (MaterialEditText) findViewById(R.id.oldPassword);
        newPasswordField = (MaterialEditText) findViewById(R.id.newPassword);

        // Empty delegate: the password fields skip the default accessibility event initialization
        View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            }
        };
        // One delegate instance is shared by both password fields.
        oldPasswordField.setAccessibilityDelegate(accessibilityDelegate);
        newPasswordField.setAccessibilityDelegate(accessibilityDelegate);
    }

    private void createValidators() {
        oldPasswordValidator = new FieldValidator(oldPasswordField);
        newPasswordValidator = new FieldValidator(newPasswordField);
    }

    private void showConfirmation() {
        AsyncOnlineCheckerKt.asyncOnlineChecker(this, new Function1<Boolean, Unit>() {

            @Override
            public Unit invoke(Boolean result) {
                // The internet toast appears when offline and also when the activity is no longer
                // resumed, for example when the check returns after the user has left, so no
                // request starts from a screen in the background.
                if (result && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    String newPassword = newPasswordField.getText().toString().trim();
                    String oldPassword = oldPasswordField.getText().toString().trim();
                    if (validateFields()) {
                        changePassword(newPassword, oldPassword);
                    }
                } else {
                    Toast.makeText(ChangePasswordActivity.this,
                                   R.string.toast_internet_available, Toast.LENGTH_LONG).show();
                }
                return null;
            }
        });
    }

    private boolean validateFields() {
        Validator<String> validator = new Validator<String>() {
            @Override
            public boolean validate(String value) {
                return !TextUtils.isEmpty(value);
            }
        };

        // Both validators run before the results are combined, so if both fields are empty each
        // shows required_field at once instead of only the first.
        boolean oldPasswordValid = oldPasswordValidator.validate(R.string.required_field, validator);
        boolean newPasswordValid = newPasswordValidator.validate(R.string.required_field, validator);

        return newPasswordValid && oldPasswordValid;
    }

    private void changePassword(String newPassword, String oldPassword) {
        progressDialog = new ProgressDialogHelper(getString(R.string.dialog_changing_password_title), getString(R.string.dialog_changing_password_message));
        progressDialog.show(this);
        // The callback receives a status code and decides all user feedback from it.
        passwordChanger.changePassword(newPassword, oldPassword, new PasswordChanger.ChangeResultCallback() {
            @Override
            public void onResult(int status) {
                // Dismissed first for every status, including 0, so the dialog never stays on
                // screen after a result.
                progressDialog.dismiss();
                switch (status) {
                    case 200:
                    case 201: {
                        Toast.makeText(ChangePasswordActivity.this, R.string.password_changed_successfully,
                                Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    }
                    case 400: {
                        // This validator always returns false, so the call reports a failed check
                        // with error_old_password on the old field and moves focus there.
                        oldPasswordValidator.validate(R.string.error_old_password, new Validator<String>() {
                            @Override
                            public boolean validate(String value) {
                                oldPasswordField.requestFocus();
                                return false;
                            }
                        });
                        break;
                    }
                    // Status 0 closes the dialog without showing any message.
                    case 0:
                        break;
                    // Status -1 gets the same toast as a failed connectivity check.
                    case -1:
                        Toast.makeText(ChangePasswordActivity.this,
                                       R.string.toast_internet_available, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(ChangePasswordActivity.this, R.string.password_change_failed,
                                Toast.LENGTH_LONG).show();
                        break;
                }
                // Only statuses from 200 to 299 reach this.
                if (status >= 200 && status < 300) {
                    // Runs after the switch, so a 2xx status other than 200 or 201 shows the
                    // failure toast and still reaches this removal.
                    AppComponent.getInstance().getLastConnectionCacheDBAdapter().remove(null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.SemiTransparent);
        // Null when no change was ever attempted.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void setContentWithToolbar(int layoutResId) {
        // The container layout is set first, and the requested layout is then inflated into its
        // content_frame.
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        View.inflate(this, layoutResId, contentFrame);
        bindRootContent(findViewById(R.id.rootContentView), contentFrame);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.change_password_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change) {
            // Sessions are disconnected before the online check, so they end even if the device is
            // offline or a field is empty.
            SessionManager.getInstance().disconnectAllSessions();
            showConfirmation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before setupToolbar and bindViews call findViewById, and
        // createValidators needs the fields that bindViews binds.
        setContentWithToolbar(R.layout.logout_activity);
        setupToolbar();
        bindViews();
        createValidators();
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DefaultDark);
        passwordChanger = new PasswordChanger(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set when the activity leaves the foreground so the recents thumbnail does not show the
        // typed passwords.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again once the activity is back in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
