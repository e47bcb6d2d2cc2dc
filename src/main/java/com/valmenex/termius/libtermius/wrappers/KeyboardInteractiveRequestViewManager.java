/*
 * Drives the one dialog shown while a connection is set up, using a single inflated root view
 * whose ViewFlipper holds a page for each step: connection type, username, password or
 * keyboard-interactive, passphrase, host message, logs and an empty connected page. Each public
 * show method sets the state title, flips to its page, fills the fields, calls showDialog to
 * display the dialog and pick up its buttons, and then calls prepareButtons to route OK and cancel
 * clicks to the caller's ButtonClickListener. setDialogInfo must run before any show method,
 * because nearly every method reads mConnectionDialogInfo. Button setup depends on showDialog
 * having run at least once, since that is where mPositiveButton and mNegativeButton are assigned.
 * The manager also observes the activity lifecycle so that it can add a keyboard-height layout
 * listener on resume and remove it on pause.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.LockSettingsHelper;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.connection.ConnectionCredentials;
import com.server.auditor.ssh.client.connection.ConnectionFormViews;
import com.server.auditor.ssh.client.connection.IdentityListAdapter;
import com.server.auditor.ssh.client.connection.KeyboardUtils;
import com.server.auditor.ssh.client.yubikey.YubiKeyCode;
import com.server.auditor.ssh.client.yubikey.YubiKeyCodeClickListener;
import com.server.auditor.ssh.client.yubikey.YubiKeyCodesAdapter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;

import java.util.ArrayList;

public class KeyboardInteractiveRequestViewManager implements LifecycleObserver {

    /**
     * Holds the full log history. Every chunk is appended with a leading newline, so the text
     * always begins with a newline. The history grows even while the log page is hidden, so
     * showConnectionLogs can show everything received so far.
     */
    private String mConnectionLogs = "";

    /**
     * Built once in initDialog and reused for every page. Only promptConnectionType and
     * dismissCancelListener change how it responds to cancelling.
     */
    private AlertDialog mDialog;
    private TextView mStateTitle;
    /**
     * Not the AlertDialog's own positive button, which showDialog hides. This is a custom button
     * that showDialog adds to the button bar. It stays null until showDialog first runs.
     */
    private Button mPositiveButton;
    /**
     * The AlertDialog's own negative button, fetched in showDialog. prepareButtons gives it a new
     * click listener, which replaces the dialog's built-in handler, so pressing it does not
     * dismiss the dialog by itself.
     */
    private Button mNegativeButton;

    /**
     * Code checks which page is showing by comparing getDisplayedChild with indexOfChild of that
     * page's view.
     */
    private ViewFlipper mRequestTypeViewFlipper;
    private IdentityListAdapter mIdentityAdapter;
    private RecyclerView mIdentityRecyclerView;
    private AppCompatActivity mAppCompatActivity;
    private ProgressBar mConnectionProgressBar;

    /**
     * Assigned in setDialogInfo and read by nearly every other method, so it must be set before
     * any show or prompt method is called.
     */
    private ConnectionDialogInfo mConnectionDialogInfo;
    private View mRootView;
    /**
     * Records which page's lock toggle opened the PIN or pattern screen, so that showRealLetters
     * can reveal that page's field afterwards. stayPointsInsteadLetters clears it back to null.
     */
    private View mLayoutWithToggleLockButton;
    /**
     * Stored only by showKeyboardInteractive. applyCodeFromYubiKey needs it to submit a code
     * without the OK button.
     */
    private KeyboardInteractiveRequestActivity.ButtonClickListener<String> mKeyboardInteractiveListener;

    /**
     * This field, mYubiKeyLayout and mVerificationEditText are assigned only in
     * preparePromptKeyboardInteractive. They stay null until the keyboard-interactive page has
     * been built, and the YubiKey methods check for that.
     */
    private RecyclerView mVerificationKeysFromYubiKey;
    private LinearLayout mYubiKeyLayout;
    private MaterialEditText mVerificationEditText;

    /**
     * Non-null only between resume and pause. pause resets it so that the next resume registers a
     * fresh listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardStateListener = null;
    /**
     * Made visible only while a large soft keyboard is open on the passphrase or username page
     * (see resume), and hidden in every other case.
     */
    private View mInvisibleView;

    /**
     * Set by each initEditText method so that hideKeyboard knows which field to take the keyboard
     * from.
     */
    private View mLastEditFocused;

    /**
     * Kept so that a repeat username prompt can remove the earlier watcher from the reused field,
     * instead of adding a second one.
     */
    private TextWatcher mUsernameTextWatcher;

    /**
     * Both YubiKey flags are set only by preparePromptKeyboardInteractive and are never reset, so
     * a prompt that matches neither case keeps the values left by the previous prompt.
     */
    private boolean mIsReadyForYubiKey = false;

    private boolean mIsPAMAuth = false;

    /**
     * Any editor action from a field, such as Done or Enter, behaves like pressing the custom OK
     * button. Returning true consumes the action so the IME does nothing more.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            mPositiveButton.performClick();
            return true;
        }
    };

    /**
     * Inflates the root view with no parent because initDialog later hands it to the dialog
     * through setView. Lookups of the progress bar, flipper, title and spacer are done once here
     * and reused by every page.
     */
    public KeyboardInteractiveRequestViewManager(AppCompatActivity activity,
                                                 LayoutInflater layoutInflater) {

        mAppCompatActivity = activity;
        mRootView = layoutInflater.inflate(R.layout.connection_flow_dialog, null);
        // The lifecycle registry brings a new observer up to the current state, so if the activity
        // is already resumed, resume() runs right away and registers the keyboard listener.
        mAppCompatActivity.getLifecycle().addObserver(this);

        // Must come after inflation, because initDialog passes mRootView to setView.
        initDialog();

        mConnectionProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress);
        // Before Lollipop, both the determinate and the indeterminate drawables are tinted with
        // the accent colour. SRC_IN keeps each drawable's shape and swaps in that colour.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mConnectionProgressBar
                    .getProgressDrawable()
                    .setColorFilter(ContextCompat.getColor(mAppCompatActivity, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
            mConnectionProgressBar
                    .getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(mAppCompatActivity, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
        }
        mRequestTypeViewFlipper = (ViewFlipper) mRootView.findViewById(R.id.flipper);
        mStateTitle = (TextView) mRootView.findViewById(R.id.state);
        mInvisibleView = mRootView.findViewById(R.id.invisible_view);
    }

    /**
     * The title and host icon are refreshed from the new info, and any running spinner is stopped,
     * so each step begins without indeterminate progress.
     */
    void setDialogInfo(ConnectionDialogInfo dialogInfo) {
        mConnectionDialogInfo = dialogInfo;
        updateTitle();
        dismissProgress();
    }

    void closeDialog() {
        mDialog.dismiss();
    }

    /**
     * The logs are always appended, but the text view is updated only while the log page is on
     * screen. Otherwise the chunk waits in mConnectionLogs until showConnectionLogs displays it.
     */
    public void updateConnectionLogs(String logsFromSSHLib){
        mConnectionLogs += "\n" + logsFromSSHLib;

        View logLayout = mRootView.findViewById(R.id.log_layout);
        if (mRequestTypeViewFlipper.getDisplayedChild() == mRequestTypeViewFlipper.indexOfChild(logLayout)) {
            final ScrollView logScrollView = (ScrollView) logLayout.findViewById(R.id.log_scroll_view);
            final TextView logTextView = (TextView) logLayout.findViewById(R.id.log_text_view);
            logTextView.setText(mConnectionLogs);
            // The scroll is posted so that it runs after the text view has laid out the new text;
            // scrolling straight away would stop at the old bottom.
            logScrollView.post(new Runnable() {
                @Override
                public void run() {
                    logScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    private void dismissProgress() {
        // Only turns off indeterminate mode. showProgress is the one place that turns it back on.
        mConnectionProgressBar.setIndeterminate(false);
    }

    /**
     * Prefers the chaining host's address and user over the connection's own. An empty or null
     * username is shown as "[user]": with no user and host "h", the host_format string gets
     * "[user]" and "h".
     */
    private void fillHostName(TextView hostNameTextView) {
        String hostName;
        String username;
        if (mConnectionDialogInfo.chainingHost != null) {
            hostName = mConnectionDialogInfo.chainingHost.getHost();
            username = mConnectionDialogInfo.chainingHost.getUsername();
        } else {
            hostName = mConnectionDialogInfo.connection.getHost();
            username = mConnectionDialogInfo.connection.getSafeSshProperties().getUser();
        }
        if (TextUtils.isEmpty(username)) {
            username = "[user]";
        }
        hostNameTextView.setText(String.format(mAppCompatActivity.getString(R.string.host_format), username, hostName));
    }

    private void initDialog() {
        // The negative button is declared with a null listener only so that the dialog creates
        // one; showDialog then fetches it and prepareButtons wires it up.
        mDialog = new AlertDialog.Builder(mAppCompatActivity)
                .setNegativeButton(R.string.no, null)
                .create();

        mDialog.setView(mRootView);
        // The dialog starts non-cancelable, so the back key and taps outside do nothing. Only
        // promptConnectionType opens it up for cancelling.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The password and passphrase pages reuse the same field, so its text is cleared each time, so
     * a reused page never shows an earlier entry. A password input type masks what is typed.
     */
    private MaterialEditText initEditTextForPassword(View layout) {
        MaterialEditText materialEditText = (MaterialEditText) layout.findViewById(R.id.authPromptEditText);
        materialEditText.setOnEditorActionListener(mOnEditorActionListener);
        materialEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        materialEditText.setText("");
        materialEditText.setShowClearButton(false);
        mLastEditFocused = materialEditText;
        return materialEditText;
    }

    /**
     * Sets the username field to plain text with no suggestions, and adds a watcher that switches
     * between the identity list and the save checkbox.
     */
    private MaterialEditText initEditTextForUserName(final View layout) {
        MaterialEditText materialEditText = (MaterialEditText) layout.findViewById(R.id.authPromptEditText);
        materialEditText.setOnEditorActionListener(mOnEditorActionListener);
        materialEditText.setShowClearButton(true);
        final LinearLayout checkboxLayout = (LinearLayout) layout.findViewById(R.id.checkbox_layout);
        materialEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The same field is reused on every username prompt, so the earlier watcher is removed
        // first to avoid running two handlers.
        if (mUsernameTextWatcher != null) {
            materialEditText.removeTextChangedListener(mUsernameTextWatcher);
        }
        mUsernameTextWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Once the field is empty again, the save checkbox is hidden and the identity list
                // is shown again.
                if (TextUtils.isEmpty(s)) {
                    checkboxLayout.setVisibility(View.GONE);
                    mIdentityRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Reacts only when exactly one character is inserted in a single change, such as one
            // keystroke. A multi-character paste (count > 1) or a deletion leaves both views as
            // they are.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    mIdentityRecyclerView.setVisibility(View.GONE);
                    checkboxLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        materialEditText.addTextChangedListener(mUsernameTextWatcher);
        mLastEditFocused = materialEditText;
        return materialEditText;
    }

    /**
     * The lock toggle is hidden on the username page because usernames are never masked.
     */
    private ToggleButton initToggleButtonForUsername(View layout) {
        ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.pass_lock_button);
        toggleButton.setVisibility(View.GONE);
        return toggleButton;
    }

    /**
     * A new adapter is created on every username prompt, so any earlier selection is thrown away.
     */
    private void initIdentityListView(View view) {
        mIdentityRecyclerView = (RecyclerView) view.findViewById(R.id.identity_list_view);
        mIdentityAdapter = new IdentityListAdapter(mAppCompatActivity, new IdentityListAdapter.ItemSelectionListener() {
            @Override
            public void onItemSelected(int position) {
                // Focus moves to the list and away from the text field. Any existing selection is
                // cleared before the tapped position is toggled, so only one identity is selected
                // at a time.
                mIdentityRecyclerView.requestFocus();
                if (mIdentityAdapter.getSelectedItemCount() > 0) {
                    mIdentityAdapter.clearSelections();
                }
                mIdentityAdapter.toggleSelection(position);
                mIdentityAdapter.notifyDataSetChanged();
            }
        });

        mIdentityRecyclerView.setAdapter(mIdentityAdapter);
        mIdentityRecyclerView.setLayoutManager(new LinearLayoutManager(mAppCompatActivity, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * May return null if the layout has no toggle, and callers check for this. The passphrase
     * version below works the same way.
     */
    private ToggleButton initToggleButtonForPassword(View layout) {
        ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.pass_lock_button);
        return toggleButton;
    }

    private TextInputLayout initTextInputLayoutForPassword(View layout) {
        TextInputLayout textInputLayout = (TextInputLayout) layout.findViewById(R.id.authPromptEditTextLayout);
        // The layout's built-in eye toggle is turned off. Showing and hiding the text is handled
        // by the separate lock ToggleButton in setOnClickListenerForUnlockButton.
        textInputLayout.setPasswordVisibilityToggleEnabled(false);
        return textInputLayout;
    }

    private ToggleButton initToggleButtonForPassphrase(View layout) {
        ToggleButton toggleButton = (ToggleButton) layout.findViewById(R.id.pass_lock_button);
        return toggleButton;
    }

    /**
     * A value is saved only when the checkbox row is visible and the box is ticked. A tick left
     * over in a hidden row never causes a save.
     */
    private boolean isNeedSave(View layout) {
        LinearLayout checkboxLayout = (LinearLayout) layout.findViewById(R.id.checkbox_layout);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkbox);
        return (checkboxLayout.getVisibility() == View.VISIBLE) && checkBox.isChecked();
    }

    /**
     * A null title hides the chosen button. Otherwise the button is shown and the Integer is
     * unboxed as a string resource id for setText.
     */
    private void prepareButton(int whichButton, Integer buttonTitle) {
        if (buttonTitle == null) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                mPositiveButton.setVisibility(View.GONE);
            } else {
                mNegativeButton.setVisibility(View.GONE);
            }
        } else {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setText(buttonTitle);
            } else {
                mNegativeButton.setVisibility(View.VISIBLE);
                mNegativeButton.setText(buttonTitle);
            }
        }
    }

    /**
     * A null listener leaves a button that does nothing when clicked. Titles are applied before
     * listeners, with the same order for both buttons.
     */
    private void prepareButtons(@Nullable Integer okButtonTitle, @Nullable Integer cancelButtonTitle,
                                View.OnClickListener okButtonListener, View.OnClickListener cancelButtonListener) {

        prepareButton(DialogInterface.BUTTON_POSITIVE, okButtonTitle);
        prepareButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonTitle);
        mPositiveButton.setOnClickListener(okButtonListener);
        mNegativeButton.setOnClickListener(cancelButtonListener);

        // A Retry title still hides the negative button, so a page that passes it shows only OK;
        // showErrorLogs uses this case. equals works here because the int resource id is autoboxed
        // to an Integer.
        if (cancelButtonTitle != null && cancelButtonTitle.equals(R.string.retry_dialog_button_text)) {
            mNegativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the SSH and Telnet rows with command-like summaries. For example, user "root", an
     * empty alias, host "h" and port 2222 give the ssh_ string followed by "root@h -p 2222"; with
     * no SSH properties the result is the ssh_ string followed by "h -p 22".
     */
    private void prepareConnectionTypeView(View layout) {
        TextView sshTextView = (TextView) layout.findViewById(R.id.ssh_info_text_view);
        TextView telnetTextView = (TextView) layout.findViewById(R.id.telnet_info_text_view);

        String alias = mConnectionDialogInfo.connection.getAlias();
        // An empty alias falls back to the host, and both summaries use that value.
        if (TextUtils.isEmpty(alias)) {
            alias = mConnectionDialogInfo.connection.getHost();
        }

        String sshInfo = mAppCompatActivity.getString(R.string.ssh_);
        SshProperties sshProperties = mConnectionDialogInfo.connection.getSshProperties();
        if (sshProperties != null) {
            // When mosh is enabled, the mosh_ prefix replaces the ssh_ prefix, but the user, host
            // and port are formatted the same way.
            if (sshProperties.isUseMosh()) {
                sshInfo = mAppCompatActivity.getString(R.string.mosh_);
            }
            String user = sshProperties.getUser();
            if (!TextUtils.isEmpty(user)) {
                sshInfo = sshInfo.concat(String.format("%s@", user));
            }
            int port = sshProperties.getPortOrDefaultValue();
            sshInfo = sshInfo.concat(alias).concat(" -p ").concat(String.valueOf(port));
        } else {
            sshInfo = sshInfo.concat(String.format("%s -p 22", alias));
        }

        String telnetInfo = mAppCompatActivity.getString(R.string.telnet_);
        TelnetProperties telnetProperties = mConnectionDialogInfo.connection.getTelnetProperties();

        if (telnetProperties != null) {
            // Telnet gets a " -l name " part only when its identity has a non-empty username. With
            // username "admin" the result is the telnet_ string, then " -l admin ", then the
            // alias.
            if (telnetProperties.getIdentity() != null && !TextUtils.isEmpty(telnetProperties.getIdentity().getUsername())) {
                telnetInfo = telnetInfo + String.format(" -l %s ", telnetProperties.getIdentity().getUsername());
            }
        }
        telnetInfo = telnetInfo + alias;

        if (telnetProperties != null) {
            // Object holds either the string "23" or the Integer port so that one %s format covers
            // both. A null or zero port shows as 23. Without Telnet properties no port is added at
            // all.
            Object port = (telnetProperties.getPort() == null || telnetProperties.getPort() == 0) ? "23" : telnetProperties.getPort();
            telnetInfo = telnetInfo + String.format(" %s", port);
        }

        sshTextView.setText(sshInfo);
        telnetTextView.setText(telnetInfo);
    }

    /**
     * Builds the keyboard-interactive page and sets the YubiKey flags from the server's prompt
     * text.
     */
    private View preparePromptKeyboardInteractive(String message) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.keyboard_interactive_request));

        View passwordLayout = mRootView.findViewById(R.id.password_layout);
        // Reuses the password page, with the keyboard-interactive message turned on, so
        // promptPassword can drive it like a normal password prompt.
        View layout = new ConnectionFormViews(passwordLayout)
                .setHostnameVisible(true).setKeyboardInteractiveVisible(true).setEditVisible(true).getRootView();

        mVerificationEditText = (MaterialEditText) layout.findViewById(R.id.authPromptEditText);
        mVerificationKeysFromYubiKey = (RecyclerView) layout.findViewById(R.id.yubikey_codes_recycler_view);
        mYubiKeyLayout = (LinearLayout)layout.findViewById(R.id.yubikey_layout);

        TextView instructionsTextView = (TextView) layout.findViewById(R.id.keyboard_interactive_message);

        // Only an exact match, including the trailing space, takes this branch. It shows the app's
        // own NFC instructions and leaves PAM off, so showYubiKeysRecyclerView will list codes.
        if (message.equals("Verification code: ")) {
            mIsReadyForYubiKey = true;
            mIsPAMAuth = false;
            instructionsTextView.setText(R.string.nfc_verification_message);
        } else if (message.contains("YubiKey")) {
            mIsReadyForYubiKey = true;
            mIsPAMAuth = true;
            instructionsTextView.setText(message);
        } else {
            instructionsTextView.setText(message);
        }

        fillHostName((TextView) layout.findViewById(R.id.hostname_text_view));

        return layout;
    }

    /**
     * The key label is filled in only when there is a chaining host. Otherwise the key view keeps
     * whatever text it already had.
     */
    private void preparePromptPassphraseView(View layout) {
        View view = new ConnectionFormViews(layout)
                .setHostnameVisible(true).setKeyVisible(true).setEditVisible(true).setCheckboxVisible(true).getRootView();

        TextView hostNameView = (TextView) view.findViewById(R.id.hostname_text_view);
        TextView keyTextView = (TextView) view.findViewById(R.id.keyTextView);
        CheckBox saveCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

        fillHostName(hostNameView);
        if (mConnectionDialogInfo.chainingHost != null) {
            keyTextView.setText(mConnectionDialogInfo.chainingHost.getSshKeyLabel());
        }
        saveCheckBox.setHint(mAppCompatActivity.getString(R.string.save_passphrase));
    }

    private View preparePromptPasswordView() {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_password));

        View passwordLayout = mRootView.findViewById(R.id.password_layout);
        // The save checkbox appears only when the connection has a host id greater than zero. A
        // null or zero id hides it, so isNeedSave never saves.
        View view = new ConnectionFormViews(passwordLayout)
                .setHostnameVisible(true).setEditVisible(true).setCheckboxVisible(mConnectionDialogInfo.connection.getHostId() != null && mConnectionDialogInfo.connection.getHostId() > 0).getRootView();

        TextView hostNameView = (TextView) view.findViewById(R.id.hostname_text_view);
        CheckBox saveCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

        fillHostName(hostNameView);
        saveCheckBox.setHint(mAppCompatActivity.getString(R.string.save_password));

        return view;
    }

    private void preparePromptUsernameView(View layout) {
        View view = new ConnectionFormViews(layout)
                .setHostnameVisible(true).setEditVisible(true).setIdentityListVisible(true).getRootView();

        TextView hostNameView = (TextView) view.findViewById(R.id.hostname_text_view);
        CheckBox saveCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

        fillHostName(hostNameView);
        // The checkbox is shown or hidden directly here. After that, the username text watcher
        // controls the visibility of its surrounding row.
        if (mConnectionDialogInfo.connection.getHostId() != null && mConnectionDialogInfo.connection.getHostId() > 0) {
            saveCheckBox.setVisibility(View.VISIBLE);
            saveCheckBox.setHint(mAppCompatActivity.getString(R.string.save_username));
        } else {
            saveCheckBox.setVisibility(View.GONE);
        }
    }

    private void promptConnectionType(final View.OnClickListener listener) {
        // This is the only page that can be cancelled by tapping outside. Cancelling hides the
        // keyboard, closes the dialog, finishes the activity with no transition, and sends result
        // code 9 with no bundle.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideKeyboard(true, mConnectionDialogInfo.isTerminalSession);
                closeDialog();
                mAppCompatActivity.finish();
                mAppCompatActivity.overridePendingTransition(0, 0);
                mConnectionDialogInfo.resultReceiver.send(9, null);
            }
        });

        mStateTitle.setText(mAppCompatActivity.getString(R.string.determining_connection_type));

        View connectionTypeLayout = mRootView.findViewById(R.id.connection_type_layout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper
                .indexOfChild(connectionTypeLayout));

        ViewGroup sshLayout = (ViewGroup) connectionTypeLayout.findViewById(R.id.ssh_layout);
        ViewGroup telnetLayout = (ViewGroup) connectionTypeLayout.findViewById(R.id.telnet_layout);
        ViewGroup moshLayout = (ViewGroup) connectionTypeLayout.findViewById(R.id.mosh_layout);

        // With mosh enabled, the SSH row's title is relabelled for mosh, while the summary text is
        // still built by prepareConnectionTypeView.
        if (mConnectionDialogInfo.connection.getSafeSshProperties().isUseMosh()) {
            TextView sshTitle = (TextView) sshLayout.findViewById(R.id.ssh_mosh_text_view);
            sshTitle.setText(R.string.mosh_dialog_title);
        }

        prepareConnectionTypeView(connectionTypeLayout);

        // Choices are made by tapping one of the three rows, each with the same listener, which is
        // why both dialog buttons are hidden below.
        sshLayout.setOnClickListener(listener);
        telnetLayout.setOnClickListener(listener);
        moshLayout.setOnClickListener(listener);

        // showDialog has to come first, because it assigns the button fields that prepareButtons
        // uses.
        showDialog(null);

        prepareButtons(null, null, null, null);
    }

    private void promptPassphrase(final KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_passphrase));

        View passphraseLayout = mRootView.findViewById(R.id.passphrase_layout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper
                .indexOfChild(passphraseLayout));

        final MaterialEditText editForPassphrase = initEditTextForPassword(passphraseLayout);
        final TextInputLayout textInputLayout = initTextInputLayoutForPassword(passphraseLayout);
        final ToggleButton unlockButton = initToggleButtonForPassphrase(passphraseLayout);
        if (unlockButton != null) {
            setOnClickListenerForUnlockButton(unlockButton, passphraseLayout, editForPassphrase);
        }
        // Turns the field back on, because a previous successful OK disabled it.
        editForPassphrase.setEnabled(true);

        preparePromptPassphraseView(passphraseLayout);

        editForPassphrase.setHint(mAppCompatActivity.getString(R.string.pass_phrase));
        editForPassphrase.setFloatingLabelText(mAppCompatActivity.getString(R.string.pass_phrase));

        showDialog(editForPassphrase);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty passphrase shows a required-field error and nothing is sent. A
                // non-empty one disables the field and the visibility toggle, is passed to the
                // listener, and is saved afterwards only if the save row is visible and ticked.
                String passphrase = editForPassphrase.getText().toString();
                if (!TextUtils.isEmpty(passphrase)) {
                    editForPassphrase.setEnabled(false);
                    textInputLayout.setPasswordVisibilityToggleEnabled(false);
                    listener.onPositiveClick(passphrase);

                    if (isNeedSave(passphraseLayout)) {
                        ConnectionCredentials.updatePassphrase(mConnectionDialogInfo.connection, passphrase);
                    }
                } else {
                    editForPassphrase.setError(mAppCompatActivity.getString(R.string.required_field));
                }
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick();
            }
        };

        prepareButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * The layout is either the plain password page from preparePromptPasswordView or the
     * keyboard-interactive page. Both share the password_layout views, so the same field and
     * buttons are used.
     */
    private void promptPassword(View layout, final KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper
                .indexOfChild(layout));

        final MaterialEditText editForPassword = initEditTextForPassword(layout);
        final TextInputLayout textInputLayout = initTextInputLayoutForPassword(layout);
        final ToggleButton unlockButton = initToggleButtonForPassword(layout);
        if (unlockButton != null) {
            setOnClickListenerForUnlockButton(unlockButton, layout, editForPassword);
        }
        editForPassword.setEnabled(true);

        editForPassword.setHint(mAppCompatActivity.getString(R.string.prompt_password));
        editForPassword.setFloatingLabelText(mAppCompatActivity.getString(R.string.prompt_password));

        showDialog(editForPassword);

        View.OnClickListener okListener = new View.OnClickListener() {
            public void onClick(View v) {
                // As with the passphrase, an empty value shows an error. A non-empty password is
                // sent first and then saved against this session id when the save row is visible
                // and ticked.
                String password = editForPassword.getText().toString();
                if (!TextUtils.isEmpty(password)) {
                    editForPassword.setEnabled(false);
                    textInputLayout.setPasswordVisibilityToggleEnabled(false);
                    listener.onPositiveClick(password);

                    if (isNeedSave(layout)) {
                        ConnectionCredentials.updateSessionCredentials(mConnectionDialogInfo.connection, mConnectionDialogInfo.sessionId, password);
                    }
                } else {
                    editForPassword.setError(mAppCompatActivity.getString(R.string.required_field));
                }
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick();
            }
        };

        prepareButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    private void promptRequestFingerprint(final String message, final KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_fingerprint));

        View messageLayout = mRootView.findViewById(R.id.messageLayout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper
                .indexOfChild(messageLayout));

        ((TextView) messageLayout.findViewById(R.id.message)).setText(message.replaceAll("\n", "\n\n"));

        showDialog(null);

        // Connect sends a null value and Cancel calls onNegativeClick, using the listener as a raw
        // type.
        prepareButtons(R.string.connect, R.string.cancel,
                view -> listener.onPositiveClick(null),
                v -> listener.onNegativeClick());
    }

    private void promptUsername(final KeyboardInteractiveRequestActivity.ButtonClickListener<Parcelable> listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.requesting_username));

        final View usernameLayout = mRootView.findViewById(R.id.username_layout);
        initToggleButtonForUsername(usernameLayout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper
                .indexOfChild(usernameLayout));

        // The page is prepared before the field is set up. initIdentityListView runs afterwards,
        // so the watcher's list reference only matters once typing starts.
        preparePromptUsernameView(usernameLayout);

        final MaterialEditText editForUsername = initEditTextForUserName(usernameLayout);
        editForUsername.setEnabled(true);

        editForUsername.setHint(mAppCompatActivity.getString(R.string.username));
        editForUsername.setFloatingLabelText(mAppCompatActivity.getString(R.string.username));

        initIdentityListView(usernameLayout);

        showDialog(editForUsername);

        View.OnClickListener okListener = new View.OnClickListener() {
            public void onClick(View v) {
                // A selected identity from the visible list takes priority, and the first selected
                // position is used. When the list is hidden or nothing is selected, the typed
                // username is used instead.
                if (mIdentityRecyclerView.getVisibility() == View.VISIBLE
                        && mIdentityAdapter.getSelectedItemCount() != 0) {
                    editForUsername.setEnabled(false);
                    editForUsername.setShowClearButton(false);
                    Identity identity = mIdentityAdapter.getItem(((Integer) mIdentityAdapter.getSelectedItems().get(0)).intValue());
                    listener.onPositiveClick(identity);
                } else {
                    String username = editForUsername.getText().toString();
                    if (!TextUtils.isEmpty(username)) {
                        editForUsername.setEnabled(false);
                        editForUsername.setShowClearButton(false);

                        // A typed name is wrapped in a new Identity whose other three arguments
                        // are null, null and false. Unlike the password flow, it is saved before
                        // the listener is called.
                        final Identity identity = new Identity(username,
                                null,
                                null,
                                false
                        );

                        if (isNeedSave(usernameLayout)) {
                            ConnectionCredentials.updateUsername(mConnectionDialogInfo.connection, username);
                        }

                        listener.onPositiveClick(identity);
                    } else {
                        editForUsername.setError(mAppCompatActivity.getString(R.string.required_field));
                    }
                }
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick();
            }
        };

        prepareButtons(R.string.ok, R.string.cancel, okListener, cancelListener);
    }

    /**
     * Checking the toggle reveals the text, and unchecking it masks the text again with a
     * PasswordTransformationMethod.
     */
    private void setOnClickListenerForUnlockButton(final ToggleButton unlockButton, final View layout, final EditText editTextForLock) {
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleButton button = (ToggleButton) view;
                if (button.isChecked()) {
                    // When a screen lock is set, revealing needs confirmation first. The toggle is
                    // set back to unchecked, the page is remembered for showRealLetters, and the
                    // keyboard is hidden. The lock screen is then started for result with request
                    // code 100.
                    if (LockSettingsHelper.isScreenLockEnabled(mAppCompatActivity)) {
                        mLayoutWithToggleLockButton = layout;
                        KeyboardUtils.hideKeyboard(mAppCompatActivity, editTextForLock);
                        Intent launchIntent = new Intent(mAppCompatActivity, PinScreenActivity.class);
                        launchIntent.setAction("pin_screen_action_confirm");
                        // The pattern screen replaces the PIN screen when a pattern lock is
                        // enabled. The PIN intent is built first and then discarded in that case.
                        if (LockSettingsHelper.isPatternLockEnabled(mAppCompatActivity)) {
                            launchIntent = new Intent(mAppCompatActivity, LockPatternActivity.class);
                            launchIntent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                        }
                        button.setChecked(false);
                        mAppCompatActivity.startActivityForResult(launchIntent, 100);
                    } else {
                        unlockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
                        editTextForLock.setTransformationMethod(null);
                    }
                } else {
                    unlockButton.setBackgroundResource(R.drawable.btn_pass_lock);
                    editTextForLock.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
    }

    private void showDialog(@Nullable final EditText focusedEditText) {
        // The dialog must be shown before getButton is called, because an AlertDialog creates its
        // buttons only when it is first shown.
        mDialog.show();

        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        mNegativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        mNegativeButton.setTextColor(ContextCompat.getColor(mAppCompatActivity, R.color.accent));

        ViewGroup container = (ViewGroup) mNegativeButton.getParent();
        // The button id is the hash of a fixed tag string, so later calls find the button that is
        // already in the container rather than adding another. The tag's hash is the same on every
        // run, so the lookup stays consistent.
        String customPositiveButtonTag = "custom_positive_button";
        Button customPositiveButton =
                (Button) container.findViewById(customPositiveButtonTag.hashCode());
        if (customPositiveButton == null) {
            customPositiveButton = new AppCompatButton(
                    new ContextThemeWrapper(mAppCompatActivity, R.style.buttonAccent)
            );
            customPositiveButton.setId(customPositiveButtonTag.hashCode());
            container.addView(customPositiveButton);
        }
        mPositiveButton = customPositiveButton;

        // With a field given, the keyboard is opened and focus is requested. The accessibility
        // events are posted so that they fire after the focus change is applied.
        if (focusedEditText != null) {
            KeyboardUtils.showKeyboard(mAppCompatActivity);

            final EditText editText = focusedEditText;
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            editText.requestFocus();
        }
    }

    /**
     * Replaces the log text entirely. It is used for both the running log and the final error
     * message, and the scroll to the bottom is posted until after layout.
     */
    private void showLogs(final String logs) {
        View logLayout = mRootView.findViewById(R.id.log_layout);
        mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper
                .indexOfChild(logLayout));

        final ScrollView logScrollView = (ScrollView) logLayout.findViewById(R.id.log_scroll_view);
        final TextView logTextView = (TextView) logLayout.findViewById(R.id.log_text_view);
        logTextView.setText(logs);
        logTextView.post(new Runnable() {
            @Override
            public void run() {
                logScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        showDialog(null);
    }

    private void updateTitle() {
        // A Host shows the inactive icon for its OS model type. showConnected later changes it to
        // the active icon.
        if (mConnectionDialogInfo.connection instanceof Host) {
            final ImageView hostIconView = (ImageView) mRootView.findViewById(R.id.host_icon);
            hostIconView.setImageDrawable(
                    OsIconDrawableFactory.fromOsModelType(mConnectionDialogInfo.connection.getOsModelType()).getInactiveIcon(mAppCompatActivity)
            );
        }

        if (mConnectionDialogInfo.connection != null) {
            String host = mConnectionDialogInfo.connection.getHost();
            // An empty alias falls back to the host, the same rule used in
            // prepareConnectionTypeView.
            String alias = !TextUtils.isEmpty(mConnectionDialogInfo.connection.getAlias()) ?
                    mConnectionDialogInfo.connection.getAlias() : host;

            ((TextView) mRootView.findViewById(R.id.alias)).setText(alias);
        }  else {
            new NullPointerException("DialogInfo = " + mConnectionDialogInfo);
            mAppCompatActivity.finish();
        }
    }

    public void showConnected() {
        // Does nothing unless the dialog is on screen. Only showDialog shows the dialog, so both
        // button fields are already set whenever this branch runs.
        if (mDialog.isShowing()) {
            if (mConnectionDialogInfo.connection instanceof Host) {
                final ImageView hostIconView = (ImageView) mRootView.findViewById(R.id.host_icon);
                hostIconView.setImageDrawable(
                        OsIconDrawableFactory.fromOsModelType(mConnectionDialogInfo.connection.getOsModelType()).getActiveIcon(mAppCompatActivity)
                );
            }
            mStateTitle.setText(mAppCompatActivity.getString(R.string.connected));

            // Flips to the empty page and hides both buttons, so nothing in the dialog can be
            // pressed once connected.
            mRequestTypeViewFlipper.setDisplayedChild(mRequestTypeViewFlipper
                    .indexOfChild(mRootView.findViewById(R.id.empty_layout)));
            mPositiveButton.setVisibility(View.GONE);
            mNegativeButton.setVisibility(View.GONE);
        }
    }

    public void showConnectionType(View.OnClickListener listener) {
        promptConnectionType(listener);
    }

    /**
     * The prompt text comes from the current dialog info, not from a parameter.
     */
    public void showPromptYesNo(KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        promptRequestFingerprint(mConnectionDialogInfo.message, listener);
    }

    public void showPromptPassword(final KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        // The password page is prepared first because promptPassword needs the layout it returns.
        promptPassword(preparePromptPasswordView(), listener);
    }

    /**
     * The listener is kept so a code chosen from the YubiKey list can be submitted without
     * pressing OK. It casts the activity to KeyboardInteractiveRequestActivity, so this manager
     * must be created by that activity.
     */
    public void showKeyboardInteractive(final KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        mKeyboardInteractiveListener = listener;
        View layout = preparePromptKeyboardInteractive(mConnectionDialogInfo.message);
        promptPassword(layout, listener);
        // A key already plugged in is read once the dialog and its buttons exist.
        ((KeyboardInteractiveRequestActivity) mAppCompatActivity).tryGetCodesAgain();
    }

    public void showPromptPassphrase(final KeyboardInteractiveRequestActivity.ButtonClickListener<String> listener) {
        promptPassphrase(listener);
    }

    public void showPromptUsername(final KeyboardInteractiveRequestActivity.ButtonClickListener<Parcelable> listener) {
        promptUsername(listener);
    }

    public void showErrorLogs(final KeyboardInteractiveRequestActivity.ButtonClickListener<Void> listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.connection_failed));
        showLogs(mConnectionDialogInfo.message);
        // The Retry title in the cancel slot makes prepareButtons hide that button, so only OK is
        // shown. OK sends null to the listener.
        prepareButtons(R.string.ok, R.string.retry_dialog_button_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositiveClick(null);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick();
            }
        });
    }

    /**
     * Shows the history collected so far. Later chunks show up live through updateConnectionLogs
     * while this page stays displayed.
     */
    public void showConnectionLogs(final KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.connecting));
        showLogs(mConnectionLogs);
        prepareButtons(null, R.string.cancel, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick();
            }
        });
    }

    /**
     * Neither flips the page nor calls showDialog. It relies on both button fields having been set
     * by an earlier show method, and only the cancel button is shown.
     */
    public void showProgress(final KeyboardInteractiveRequestActivity.ButtonClickListener listener) {
        mStateTitle.setText(mAppCompatActivity.getString(R.string.connecting));
        mConnectionProgressBar.setIndeterminate(true);
        prepareButtons(null, R.string.cancel, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeClick();
            }
        });
    }

    public void showYubiKeysRecyclerView(final ArrayList<YubiKeyCode> codesFromYubiKey) {
        // The code list is shown only on the keyboard-interactive page, only after the exact
        // verification prompt, and never for PAM. Tapping a code submits it through
        // applyCodeFromYubiKey, and the keyboard is hidden aggressively so the list is visible.
        if (mVerificationKeysFromYubiKey != null && mIsReadyForYubiKey && !mIsPAMAuth) {
            YubiKeyCodesAdapter yubiKeyCodesAdapter = new YubiKeyCodesAdapter(mAppCompatActivity, codesFromYubiKey);
            yubiKeyCodesAdapter.setOnItemClickListener(new YubiKeyCodeClickListener() {
                @Override
                public void onItemClick(YubiKeyCode code) {
                    applyCodeFromYubiKey(code.getCode());
                }
            });
            mVerificationKeysFromYubiKey.setLayoutManager(new LinearLayoutManager(mAppCompatActivity));
            mVerificationKeysFromYubiKey.setAdapter(yubiKeyCodesAdapter);
            mYubiKeyLayout.setVisibility(View.VISIBLE);
            hideKeyboard(true, mConnectionDialogInfo.isTerminalSession);        }
    }

    public void applyCodeFromYubiKey(String code) {
        // Both references exist only after showKeyboardInteractive has run. The code is copied
        // into the field, sent straight to the listener, and the list is hidden; unlike the OK
        // button, the field is not disabled.
        if (mVerificationEditText != null && mKeyboardInteractiveListener != null) {
            mVerificationEditText.setText(code);
            mKeyboardInteractiveListener.onPositiveClick(code);
            if (mYubiKeyLayout != null) {
                mYubiKeyLayout.setVisibility(View.GONE);
            }
        }
    }

    public boolean isConnectionLogsShown() {
        View logLayout = mRootView.findViewById(R.id.log_layout);
        // True only when logs are enabled for this connection and the log page is the one
        // currently displayed.
        return mConnectionDialogInfo.isShowLogs
                && (mRequestTypeViewFlipper
                .getDisplayedChild() == mRequestTypeViewFlipper.indexOfChild(logLayout));
    }

    public boolean isPAMYubikey() {
        return mIsPAMAuth;
    }

    public void dismissCancelListener() {
        // Undoes promptConnectionType's cancel setup. The empty listener replaces the one that
        // finished the activity, so a cancel that still gets through does nothing.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    public void showRealLetters() {
        // Acts only when a lock-screen reveal is pending. The toggle is checked, the unlock
        // drawable is set, and the page's field, found through its TextInputLayout, is unmasked.
        // The remembered layout is not cleared.
        if (mLayoutWithToggleLockButton != null) {
            ToggleButton unlockButton = initToggleButtonForPassword(mLayoutWithToggleLockButton);
            unlockButton.setChecked(true);
            unlockButton.setBackgroundResource(R.drawable.btn_pass_unlock);
            TextInputLayout textInputLayout = initTextInputLayoutForPassword(mLayoutWithToggleLockButton);
            textInputLayout.getEditText().setTransformationMethod(null);
            KeyboardUtils.showKeyboard(mAppCompatActivity);
        }
    }

    public void stayPointsInsteadLetters() {
        // Drops the pending reveal so the field stays masked, and reopens the keyboard that was
        // hidden before the lock screen.
        mLayoutWithToggleLockButton = null;
        KeyboardUtils.showKeyboard(mAppCompatActivity);
    }

    public void hideKeyboard(boolean aggresive, boolean isTerminal) {
        // Always uses the most recently set up field, which may belong to a page that is no longer
        // displayed.
        KeyboardUtils.hideSoftKeyboard(mAppCompatActivity, mLastEditFocused, aggresive, isTerminal);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void resume() {
        // The null check stops the same listener from being added twice when resume runs more than
        // once.
        if (mKeyboardStateListener == null && mRootView != null) {
            mKeyboardStateListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    mRootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = mRootView.getRootView().getHeight();
                    // The keyboard height is estimated as screen height minus the bottom of the
                    // visible frame. For example, a height of 2000 with a visible bottom of 1200
                    // gives 800, which is above 300 (15%), so the spacer is shown while the
                    // passphrase or username page is displayed.
                    int keypadHeight = screenHeight - r.bottom;
                    View passphraseLayout = mRootView.findViewById(R.id.passphrase_layout);
                    View usernameLayout = mRootView.findViewById(R.id.username_layout);
                    if (keypadHeight > screenHeight * 0.15 && (mRequestTypeViewFlipper
                            .getDisplayedChild() == mRequestTypeViewFlipper.indexOfChild(passphraseLayout)
                            ||
                            mRequestTypeViewFlipper
                                    .getDisplayedChild() == mRequestTypeViewFlipper.indexOfChild(usernameLayout)
                    )) {
                        mInvisibleView.setVisibility(View.VISIBLE);
                    } else {
                        mInvisibleView.setVisibility(View.GONE);
                    }
                }
            };
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardStateListener);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void pause() {
        if (mRootView != null && mKeyboardStateListener != null) {
            // API 16 introduced removeOnGlobalLayoutListener; older versions have only the older
            // method name. The field is then cleared so that the next resume adds a listener
            // again.
            if (Build.VERSION.SDK_INT >= 16) {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardStateListener);
            } else {
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardStateListener);
            }
            mKeyboardStateListener = null;
        }
    }
}
