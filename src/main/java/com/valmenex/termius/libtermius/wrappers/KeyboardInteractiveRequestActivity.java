/*
 * Shows the dialogs a terminal connection needs while it is set up: connection type choice,
 * username, password, passphrase, keyboard-interactive answer, yes/no confirmation, progress or
 * logs, and failure. Which one appears depends on the action and extras of each incoming intent.
 * getParams turns the intent into a ConnectionDialogInfo and picks the screen. Each screen's
 * listener reports the user's answer through the ResultReceiver carried in the intent, using
 * integer result codes, then shows progress or finishes through closeDialog. One-time codes can be
 * read from an OATH key over NFC (TagDispatcher calling tagDiscovered) or USB (onNewIntent,
 * tryGetCodesAgain), and log text arrives as TextHolder events on the event bus.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.connection.events.TextHolder;
import com.server.auditor.ssh.client.yubikey.NeoSession;
import com.server.auditor.ssh.client.yubikey.NfcDisabledDialog;
import com.server.auditor.ssh.client.yubikey.NfcEnabledDialog;
import com.server.auditor.ssh.client.yubikey.NfcUnavailableDialog;
import com.server.auditor.ssh.client.yubikey.YubiKeyCode;
import com.server.auditor.ssh.client.yubikey.YubiKeyListener;
import com.server.auditor.ssh.client.yubikey.KeyManager;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.yubikey.apdu.OathSession;
import com.server.auditor.ssh.client.yubikey.apdu.UsbTransport;
import com.server.auditor.ssh.client.yubikey.error.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.error.YubikeyDataException;
import com.server.auditor.ssh.client.yubikey.error.YubikeyException;
import com.server.auditor.ssh.client.yubikey.error.YubikeyGenericException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.core.Logger;
import nordpol.android.AndroidCard;
import nordpol.android.OnDiscoveredTagListener;
import nordpol.android.TagDispatcher;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own YubiKeyListener and tag listener, so codes read from NFC or USB end in the
 * onYubiKeyNeo overloads below and then in the view manager.
 */
public class KeyboardInteractiveRequestActivity extends AppCompatActivity implements YubiKeyListener, OnDiscoveredTagListener {
    /**
     * Intent actions that getParams maps to a screen; any action not matched in its delayed branch
     * leaves the current view unchanged.
     */
    public static final String ACTION_PROMPT_CONNECTION_TYPE = "action_prompt_connection_type";
    public static final String ACTION_PROMPT_USERNAME = "action_prompt_username";
    public static final String ACTION_PROMPT_PASSWORD = "action_prompt_password";
    public static final String ACTION_PROMPT_YES_NO = "action_prompt_yes_no";
    public static final String ACTION_PROMPT_PASSPHRASE = "action_prompt_passphrase";
    public static final String ACTION_PROMPT_KEYBOARD_INTERACTIVE = "action_prompt_keyboard_interactive";
    public static final String ACTION_SUCCESS = "action_success";
    public static final String ACTION_FAILED = "action_failed";
    public static final String ACTION_SHOW_CONNECTION_LOGS = "show_connection_logs";
    public static final String ACTION_PROMPT_HOST_CHAIN = "action_prompt_host_chain";
    public static final String ACTION_SIMPLY_BRING_TO_FRONT = "action_simply_bring_to_front";
    /**
     * Bundle keys read by getParams; missing keys fall back to the defaults given there, such as
     * -1 for both session ids.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String IS_TERMINAL_SESSION = "isTerminalSession";
    public static final String IS_SHOW_LOGS = "isShowLogs";
    public static final String HOST_CHAIN_SESSION_ID = "hostChainSessionId";
    public static final String EXTRA_CONNECTION = "extra_host_id";
    public static final String EXTRA_SESSION_ID = "extra_session_id";
    public static final String EXTRA_RESULT_HANDLER = "handler";
    public static final String CHAINING_HOST = "chaining_host";

    /**
     * Request code checked in onActivityResult to decide whether the password field shows real
     * letters or dots.
     */
    public static final int SHOW_PASS_REQUEST_CODE = 100;
    /**
     * State for the screen now shown; every listener reads its resultReceiver, so it must be set
     * by getParams before any prompt is shown.
     */
    private ConnectionDialogInfo mConnectionDialogInfo;
    /**
     * Set together with mIsNfcAvailable in onResume from the TagDispatcher status;
     * showEnableNFCDialog reads both.
     */
    private boolean mIsNfcEnabled = false;
    private boolean mIsNfcAvailable = false;

    private TagDispatcher mTagDispatcher;
    /**
     * True until the first onResume, so the launching intent is passed to the TagDispatcher only
     * once.
     */
    private boolean mReadOnResume = true;

    private UsbManager mUsbManager;

    /**
     * Action of the broadcast PendingIntent used when USB permission has to be requested.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Device the codes are read from; set on attach or by tryGetCodesAgain, and cleared by the
     * detach receiver.
     */
    private UsbDevice mConnectedUsbDevice;
    private KeyboardInteractiveRequestViewManager mViewManager;
    private BroadcastReceiver mUsbDetachReciever;

    /**
     * Fallback dialog state, used by getParams when the intent carries no Connection extra.
     */
    public static ConnectionDialogInfo sDialogInfo;
    private KeyManager mKeyManager;
    /**
     * Name of the private SharedPreferences file the KeyManager is built on.
     */
    private static final String NEO_STORE = "NEO_STORE";
    /**
     * Listener that receives opened key sessions; set to this activity in onCreate and used by
     * useOath and tagDiscovered.
     */
    private YubiKeyListener mTotpListener;
    private long mStartTimestamp;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view manager must exist before getParams, which hands it the dialog info and may
        // show a screen at once.
        initViewManager();
        getParams(getIntent());
        // Registration lets onUpdateConnectionLogs receive TextHolder events; onDestroy undoes it.
        BusProvider.getInstance().register(this);
        mStartTimestamp = System.currentTimeMillis();
        mTotpListener = this;

        SharedPreferences prefs = getSharedPreferences(NEO_STORE, Context.MODE_PRIVATE);
        mKeyManager = new KeyManager(prefs);

        mTagDispatcher = TagDispatcher.get(this, this, false, false, true, false, true);
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Forgets the stored USB device when any device is detached, so tryGetCodesAgain scans the
        // device list again.
        mUsbDetachReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    if (mConnectedUsbDevice != null) {
                        mConnectedUsbDevice = null;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(mUsbDetachReciever, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregisters pair with the registrations in onCreate; leaving either out would keep
        // delivering to a destroyed activity.
        BusProvider.getInstance().unregister(this);
        unregisterReceiver(mUsbDetachReciever);
    }

    private void initViewManager() {
        mViewManager = new KeyboardInteractiveRequestViewManager(this, getLayoutInflater());
    }

    @Override
    protected void onStart() {
        super.onStart();
        //disable the default activity transition
        overridePendingTransition(0, 0);
    }

    /**
     * Reads one intent into mConnectionDialogInfo and chooses the screen. Success that is not
     * nested shows the connected view and closes after one second; every other action runs after a
     * delay, 2000 ms while connection logs are visible so the user can read them, otherwise 0 ms.
     */
    private void getParams(Intent intent) {
        Logger.debug("--- getParams: " + intent);
        if (intent == null) {
            new NullPointerException("Intent can't be null.");
            return;
        }

        // These actions only bring the activity forward or report a device; arriving as the
        // launching intent they close it straight away instead of showing a dialog.
        if (ACTION_SIMPLY_BRING_TO_FRONT.equals(intent.getAction()) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ||
                UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            new NullPointerException("Bundle can't be null. Action = " + getIntent().getAction());
            return;
        }

        String action = intent.getAction();
        String message = bundle.getString(EXTRA_MESSAGE, "");
        boolean isTermSession = bundle.getBoolean(IS_TERMINAL_SESSION, false);
        boolean isShowLogs = bundle.getBoolean(IS_SHOW_LOGS, false);

        // Any value other than -1 marks host chaining, e.g. 42 gives isChainingHosts true, while a
        // missing key gives -1 and false.
        int hostChainSessionId = bundle.getInt(HOST_CHAIN_SESSION_ID, -1);
        boolean isChainingHosts = (hostChainSessionId != -1);

        Connection connectionExtra = bundle.getParcelable(EXTRA_CONNECTION);
        int sessionId = bundle.getInt(EXTRA_SESSION_ID, -1);
        ResultReceiver resultReceiver = bundle.getParcelable(EXTRA_RESULT_HANDLER);
        HostAppModel host = bundle.getParcelable(CHAINING_HOST);

        mConnectionDialogInfo = new ConnectionDialogInfo(connectionExtra, sessionId, host, action, message, isTermSession, isShowLogs, isChainingHosts, resultReceiver);

        // Without a Connection the intent's values are replaced by the static sDialogInfo before
        // the view manager sees them.
        if (connectionExtra == null) {
            new NullPointerException("Bundle is corrupted; \nBundle = " + bundle + "\n DialogInfo = " + mConnectionDialogInfo);
            mConnectionDialogInfo = sDialogInfo;
        }

        mViewManager.setDialogInfo(mConnectionDialogInfo);

        if (ACTION_SHOW_CONNECTION_LOGS.equals(mConnectionDialogInfo.action)) {
            showProgressLayout();
        } else if (ACTION_SUCCESS.equals(mConnectionDialogInfo.action) && !mConnectionDialogInfo.isNested) {
            mViewManager.showConnected();
            // closeDialog(false) sends result 7 and finishes, so the connected view stays visible
            // for one second.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeDialog(false);
                }
            }, 1000);
        } else {
            int delay = mViewManager.isConnectionLogsShown() ? 2000 : 0; //delay the dialogs while connection logs are shown

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // If the activity finished during the delay, the caller still gets result 9,
                    // the same code a canceled dialog sends.
                    if (isFinishing()) {
                        mConnectionDialogInfo.resultReceiver.send(9, null);
                        return;
                    }

                    if (ACTION_PROMPT_CONNECTION_TYPE.equals(mConnectionDialogInfo.action)) {
                        Logger.debug("--- Show ConnectionType");
                        showConnectionType();

                    } else if (ACTION_PROMPT_USERNAME.equals(mConnectionDialogInfo.action)) {
                        Logger.debug("--- Show UsernameRequest");
                        showPromptUsername();

                    } else if (ACTION_PROMPT_PASSWORD.equals(mConnectionDialogInfo.action)) {
                        Logger.debug("--- Show PasswordRequest");
                        showPromptPassword();

                    } else if (ACTION_PROMPT_PASSPHRASE.equals(mConnectionDialogInfo.action)) {
                        Logger.debug("--- Show PassphraseRequest");
                        showPromptPassphrase();

                    } else if (ACTION_PROMPT_KEYBOARD_INTERACTIVE.equals(mConnectionDialogInfo.action)) {
                        Logger.debug("--- Show KeyboardInteractiveRequest");
                        showKeyboardInteractive();

                    } else if (ACTION_PROMPT_YES_NO.equals(mConnectionDialogInfo.action)) {
                        Logger.debug("--- Show FingerprintRequest");
                        showPromptYesNo();

                    } else if (ACTION_FAILED.equals(mConnectionDialogInfo.action)) {
                        Logger.debug("--- Show Failed");
                        onFailed();

                    } else if (ACTION_SUCCESS.equals(mConnectionDialogInfo.action)) {
                        if (mConnectionDialogInfo.isNested) {
                            closeDialog(false);
                        }
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK shows the secret in real letters; RESULT_CANCELED keeps dots; other result
        // codes change nothing.
        if (requestCode == SHOW_PASS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                mViewManager.showRealLetters();
            } else if (resultCode == RESULT_CANCELED) {
                mViewManager.stayPointsInsteadLetters();
            }
        }
    }

    /**
     * Unlocks the session first when it is locked, then passes it to the listener, which computes
     * and applies the codes; any exception is only printed.
     */
    private void useOath(OathSession session) {
        try {
            if (session.isLocked()) {
                session.unlock();
            }
            mTotpListener.onYubiKeyNeo(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * try-with-resources closes the USB transport once the codes are read, or when reading throws.
     */
    private void useUsbDevice(UsbDevice usbDevice) {
        try (UsbTransport transport = UsbTransport.UsbTransportFactory.create(mUsbManager, usbDevice)) {
            useOath(new OathSession(mKeyManager, transport));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * NFC and USB intents are handled here; bring-to-front is ignored, and any other intent
     * replaces the current screen through getParams.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("--- KeyboardInterRequestActivity: onNewIntent %s", intent);

        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            // In PAM mode the code is taken from the NDEF payload rather than from an OATH session
            // through the TagDispatcher.
            if (mViewManager.isPAMYubikey()) {
                Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (parcelables == null || parcelables.length == 0) {
                    return;
                }
                byte[] bytes = ((NdefMessage) parcelables[0]).toByteArray();
                // Each byte becomes one char, so only single-byte text keeps its meaning.
                char[] symbolsChars = new char[bytes.length];

                for (int i = 0; i < bytes.length; i++) {
                    symbolsChars[i] = (char) bytes[i];
                }

                String stringExtra = String.copyValueOf(symbolsChars);
                // The code is the text after the last slash, e.g. a payload ending in "/abc123"
                // gives "abc123"; with no slash the whole payload is used.
                String[] split = stringExtra.split("/");
                String secretCode = split[split.length - 1];
                mViewManager.applyCodeFromYubiKey(secretCode);
                return;
            }
            // The dispatcher inspects the tag and calls tagDiscovered when it finds one.
            mTagDispatcher.interceptIntent(intent);

        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            mConnectedUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (mConnectedUsbDevice != null) {
                // With permission the codes are read at once unless the view is in PAM mode;
                // without it the user is asked and nothing is read now.
                if (mUsbManager.hasPermission(mConnectedUsbDevice)) {
                    if (!mViewManager.isPAMYubikey()) {
                        useUsbDevice(mConnectedUsbDevice);
                    }
                } else {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    mUsbManager.requestPermission(mConnectedUsbDevice, permissionIntent);
                }
            }

        } else if (ACTION_SIMPLY_BRING_TO_FRONT.equals(intent.getAction()))

        {
            //do nothing
        } else {
            getParams(intent);
        }
    }

    @Override
    public void onPasswordMissing(KeyManager keyManager, byte[] data, boolean retryable) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Exclusive NFC is switched off whenever the activity pauses and on again in onResume, as
        // the platform requires foreground NFC dispatch to be disabled before pausing.
        mTagDispatcher.disableExclusiveNfc();
        // While paused the window is marked secure, which hides its contents from screenshots and
        // the recent-apps preview; onResume clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (mReadOnResume) {
            mTagDispatcher.interceptIntent(getIntent());
            mReadOnResume = false;
        }

        // Any status other than the two named ones counts as NFC available and enabled.
        switch (mTagDispatcher.enableExclusiveNfc()) {
            case AVAILABLE_DISABLED:
                mIsNfcEnabled = false;
                mIsNfcAvailable = true;
                break;
            case NOT_AVAILABLE:
                Logger.debug(getString(R.string.no_nfc));
                mIsNfcEnabled = false;
                mIsNfcAvailable = false;
                break;
            default:
                mIsNfcEnabled = true;
                mIsNfcAvailable = true;
                break;
        }
    }

    /**
     * Removes an existing "dialog" fragment in the same transaction so only one NFC dialog is
     * shown, then picks one of three dialogs from the flags set in onResume.
     */
    public void showEnableNFCDialog() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        android.support.v4.app.DialogFragment dialog;
        if (mIsNfcAvailable) {
            if (mIsNfcEnabled) {
                dialog = new NfcEnabledDialog();
            } else {
                dialog = new NfcDisabledDialog();
            }
        } else {
            dialog = new NfcUnavailableDialog();
        }
        dialog.show(transaction, "dialog");
    }

    @Subscribe
    public void onUpdateConnectionLogs(TextHolder holder) {
        mViewManager.updateConnectionLogs(holder.text);
    }

    /**
     * A non-empty message shows the error logs; a null or empty one closes with the non-canceled
     * result 7.
     */
    private void onFailed() {
        if (mConnectionDialogInfo.message != null && !mConnectionDialogInfo.message.isEmpty()) {
            showErrorLogs();
        } else {
            closeDialog(false);
        }
    }

    /**
     * Result 10 carries the chosen type's name under "connection_type"; mosh is sent as ssh plus
     * "use_mosh" true, and an unknown view id keeps ssh.
     */
    private void showConnectionType() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                // Detaches the cancel listener before the choice is reported.
                mViewManager.dismissCancelListener();
                ConnectionType connectionType = ConnectionType.ssh;

                switch (v.getId()) {
                    case R.id.ssh_layout:
                        connectionType = ConnectionType.ssh;
                        break;
                    case R.id.mosh_layout:
                        connectionType = ConnectionType.ssh;
                        result.putBoolean("use_mosh", true);
                        break;
                    case R.id.telnet_layout:
                        connectionType = ConnectionType.telnet;
                        break;
                }

                result.putString("connection_type", connectionType.name());
                mConnectionDialogInfo.resultReceiver.send(10, result);
                showProgressLayout();
            }
        };

        mViewManager.showConnectionType(clickListener);
    }

    /**
     * Positive sends the chosen identity, which may be null, as result 5; negative only cancels
     * with 9.
     */
    private void showPromptUsername() {
        ButtonClickListener<Parcelable> listener = new ButtonClickListener<Parcelable>() {
            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }

            @Override
            public void onPositiveClick(@Nullable Parcelable identity) {
                Bundle result = new Bundle();
                result.putParcelable("identity", identity);
                mConnectionDialogInfo.resultReceiver.send(5, result);
                showProgressLayout();
            }
        };
        mViewManager.showPromptUsername(listener);
    }

    private void showPromptPassword() {
        ButtonClickListener<String> listener = new ButtonClickListener<String>() {
            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }

            @Override
            public void onPositiveClick(@Nullable String password) {
                Bundle result = new Bundle();
                result.putString("password", password);
                // Result 3 with the password is sent before the plain result 1, so the receiver
                // has the password when the confirmation arrives.
                mConnectionDialogInfo.resultReceiver.send(3, result);
                mConnectionDialogInfo.resultReceiver.send(1, null);
                showProgressLayout();
            }
        };
        mViewManager.showPromptPassword(listener);
    }

    private void showPromptPassphrase() {
        ButtonClickListener<String> listener = new ButtonClickListener<String>() {
            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }

            @Override
            public void onPositiveClick(@Nullable String passphrase) {
                Bundle result = new Bundle();
                result.putString("passphrase", passphrase);
                mConnectionDialogInfo.resultReceiver.send(4, result);
                showProgressLayout();
            }
        };
        mViewManager.showPromptPassphrase(listener);
    }

    /**
     * Unlike the password prompts, declining first sends result 2 and then the cancel result 9
     * from closeDialog.
     */
    private void showPromptYesNo() {
        ButtonClickListener<Void> listener = new ButtonClickListener<Void>() {
            @Override
            public void onNegativeClick() {
                mConnectionDialogInfo.resultReceiver.send(2, null);
                closeDialog(true);
            }

            @Override
            public void onPositiveClick(@Nullable Void v) {
                mConnectionDialogInfo.resultReceiver.send(1, null);
                showProgressLayout();
            }
        };
        mViewManager.showPromptYesNo(listener);
    }

    /**
     * Same order as the password prompt, but the answer goes as result 8; declining sends 2 and
     * then 9.
     */
    private void showKeyboardInteractive() {
        ButtonClickListener<String> listener = new ButtonClickListener<String>() {
            @Override
            public void onNegativeClick() {
                mConnectionDialogInfo.resultReceiver.send(2, null);
                closeDialog(true);
            }

            @Override
            public void onPositiveClick(@Nullable String password) {
                Bundle result = new Bundle();
                result.putString("password", password);
                mConnectionDialogInfo.resultReceiver.send(8, result);
                mConnectionDialogInfo.resultReceiver.send(1, null);
                showProgressLayout();
            }
        };
        mViewManager.showKeyboardInteractive(listener);
    }

    /**
     * Cancel on the progress or logs view closes with result 9; the positive button does nothing
     * here. isShowLogs decides which of the two views appears.
     */
    private void showProgressLayout() {
        ButtonClickListener<Void> listener = new ButtonClickListener<Void>() {
            @Override
            public void onNegativeClick() {
                closeDialog(true);
            }

            @Override
            public void onPositiveClick(@Nullable Void aVoid) {
            }
        };
        if (mConnectionDialogInfo.isShowLogs) {
            mViewManager.showConnectionLogs(listener);
        } else {
            mViewManager.showProgress(listener);
        }

    }

    /**
     * Zero codes only logs; one code is applied at once; two or more are listed for the user to
     * choose, using the "code" and "label" map entries, and a missing entry becomes null.
     */
    private void useCodesFromYubiKey(List<Map<String, String>> list) {
        String secretCode;
        int keysSize = list.size();
        if (keysSize == 0) {
            Logger.debug("YubiKey is not contains auth data");
        } else if (keysSize == 1) {
            secretCode = list.get(0).get("code");
            mViewManager.applyCodeFromYubiKey(secretCode);

        } else {
            ArrayList<YubiKeyCode> codes = new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                String label;
                Map<String, String> stringStringMap = list.get(i);
                secretCode = stringStringMap.get("code");
                label = stringStringMap.get("label");
                codes.add(new YubiKeyCode(secretCode, label));
            }
            mViewManager.showYubiKeysRecyclerView(codes);
        }
    }

    /**
     * Every closing path ends here: the keyboard is hidden, the view closed and the activity
     * finished with no transition, then 9 is sent if canceled or 7 otherwise. finish() does not
     * stop this method, so the result is still sent.
     */
    private void closeDialog(boolean canceled) {
        mViewManager.hideKeyboard(canceled, mConnectionDialogInfo.isTerminalSession);
        mViewManager.closeDialog();
        finish();
        overridePendingTransition(0, 0);
        if (canceled) {
            mConnectionDialogInfo.resultReceiver.send(9, null);
        } else {
            mConnectionDialogInfo.resultReceiver.send(7, null);
        }
    }

    @Override
    public void tagDiscovered(Tag tag) {
        // Work is posted to the main looper because the session result and the toasts touch the
        // UI.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can close a session that opened
                // and then failed.
                NeoSession neo = null;
                try {
                    if (mTotpListener != null) {
                        try {
                            neo = new NeoSession(mKeyManager, AndroidCard.get(tag));
                            if (neo.isLocked()) {
                                neo.unlock();
                            }
                            mTotpListener.onYubiKeyNeo(neo);
                        } catch (YubikeyDataException e) {
                            // A data error goes to onPasswordMissing with the data and retry flag
                            // instead of a toast.
                            mTotpListener.onPasswordMissing(mKeyManager, e.getData(), e.isRetryable());
                        } catch (IOException e) {
                            Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.tag_error, Toast.LENGTH_SHORT).show();
                            Log.e("yubioath", "IOException in handler", e);
                        } catch (AppletMissingException e) {
                            Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.applet_missing, Toast.LENGTH_SHORT).show();
                            Log.e("yubioath", "AppletMissingException in handler", e);
                        } catch (YubikeyGenericException e) {
                            Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.unsupported_applet_version, Toast.LENGTH_SHORT).show();
                            Log.e("yubioath", "UnsupportedAppletException in handler", e);
                        } catch (YubikeyException e) {
                            Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.tag_error, Toast.LENGTH_SHORT).show();
                            Log.e("yubioath", "AppletSelectException in handler", e);
                        }
                    }
                } finally {
                    // Closing runs after success and after every caught error; a failing close
                    // shows the tag error toast.
                    if (neo != null)
                        try {
                            neo.close();
                        } catch (IOException e) {
                            Toast.makeText(KeyboardInteractiveRequestActivity.this, R.string.tag_error, Toast.LENGTH_SHORT).show();
                        }
                }
            }
        });
    }

    @Override
    public void onYubiKeyNeo(NeoSession neo) throws IOException {
        Date now = new Date();
        // 30-second TOTP time step
        List<Map<String, String>> data = neo.calculateCodes((now.getTime() / 1000 + 10) / 30);
        useCodesFromYubiKey(data);
    }

    @Override
    public void onYubiKeyNeo(OathSession session) throws IOException {
        Date now = new Date();
        // Same counter formula as the NFC overload, so USB and NFC keys give codes for the same
        // step.
        List<Map<String, String>> data = session.calculateCodes((now.getTime() / 1000 + 10) / 30);
        useCodesFromYubiKey(data);
    }

    /**
     * With no stored device it takes the first device in the list that already has permission,
     * reads it unless in PAM mode, remembers it and stops; with a stored device it reads that one
     * again, unless in PAM mode.
     */
    public void tryGetCodesAgain() {
        if (mConnectedUsbDevice == null) {
            HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
            Collection<UsbDevice> values = devices.values();
            ArrayList<UsbDevice> usbDevices = new ArrayList<>(values);
            for (UsbDevice usbDevice : usbDevices) {
                if (mUsbManager.hasPermission(usbDevice)) {
                    if (!mViewManager.isPAMYubikey()) {
                        useUsbDevice(usbDevice);
                    }
                    mConnectedUsbDevice = usbDevice;
                    return;
                }
            }
        } else if (!mViewManager.isPAMYubikey()) {
            useUsbDevice(mConnectedUsbDevice);
        }
    }

    /**
     * Negative sends result 6 with the failed session id and returns to the progress view;
     * positive closes with result 7.
     */
    private void showErrorLogs() {
        ButtonClickListener<Void> listener = new ButtonClickListener<Void>() {
            @Override
            public void onNegativeClick() {
                Bundle result = new Bundle();
                result.putInt("failed_session_id", mConnectionDialogInfo.sessionId);
                mConnectionDialogInfo.resultReceiver.send(6, result);
                showProgressLayout();
            }

            @Override
            public void onPositiveClick(@Nullable Void aVoid) {
                closeDialog(false);
            }
        };
        mViewManager.showErrorLogs(listener);
    }

    /**
     * Callback for every prompt; listeners typed Void receive null as the extra, and the other
     * prompts pass what the user entered, which may be null.
     */
    public interface ButtonClickListener<T> {
        void onNegativeClick();

        void onPositiveClick(@Nullable T extra);
    }
}
