/*
 * Carries the settings for one SSH connection and acts as the callback object the native SSH
 * client queries and notifies. The constructor copies host, port, user, password, key and
 * passphrase out of the Connection, converting a PuTTY-format key first. When the client needs
 * input, such as a host key decision, a password or a keyboard-interactive answer, the class
 * stores an Acceptor in its nested ResultReceiver and asks the activity controller to show a
 * request. The receiver later gets a result code, updates the shared credential fields or the
 * cancel flag, and calls that Acceptor or the result listener. setOnClientStateChangedListener
 * must be called before onConnect, onDisconnect or onError, which use that listener without a null
 * check.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.hosts.acceptors.Acceptor;
import com.valmenex.terminal.transport.ssh.listeners.ConnectionListener;
import com.valmenex.termius.libtermius.KeyboardInteractiveRequest;
import com.valmenex.termius.libtermius.KnownhostsRequest;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.SshPrompt;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.LibTermiusKeygen;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager;
import logging.core.Logger;

import java.util.Map;

public class SshOptions implements SshClient.ISshOptions {
    /**
     * Result codes that the receiver's onReceiveResult switches on; a sender must use these exact
     * values, and each code maps to one case there.
     */
    public static final int RESULT_CODE_ACCEPT_CONNECTION = 1;
    public static final int RESULT_CODE_DECLINE_CONNECTION = 2;
    public static final int RESULT_CODE_SET_PASSWORD = 3;
    public static final int RESULT_CODE_SET_PASSPHRASE = 4;
    public static final int RESULT_CODE_SET_USERNAME = 5;
    public static final int RESULT_CODE_CLOSE_DIALOG = 7;
    public static final int RESULT_CODE_SET_KEYBOARD_INTERACTIVE = 8;
    public static final int RESULT_CODE_CLOSE_CANCELED_DIALOG = 9;
    public static final int RESULT_CODE_RETRY_CONNECTION = 6;
    /**
     * Bundle keys the receiver reads from result data; password and keyboard-interactive results
     * both arrive under the password key.
     */
    public static final String EXTRA_IDENTITY = "identity";
    public static final String EXTRA_PASSPHRASE = "passphrase";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_FAILED_SESSION_ID = "failed_session_id";
    public static final String EXTRA_CONNECTION_TYPE = "connection_type";
    public static final String EXTRA_SSH_USE_MOSH = "use_mosh";
    public static final int RESULT_CODE_CONNECTION_TYPE_SELECTED = 10;
    public static final int RESULT_CODE_HOST_CHAIN_CONNECTED = 11;
    public static final String EXTRA_HOST_CHAIN_LAST_PORT = "host_chain_last_port";
    public static final String EXTRA_HOST_CHAIN_SESSION_ID = "host_chain_session_id";
    /**
     * PROMPT_PASSWORD and PROMPT_VERIFICATION_CODE are prefixes that showRequest matches with
     * startsWith; the match is case-sensitive, so "password:" in lower case takes the generic
     * branch.
     */
    private static final String PROMPT_PASSWORD = "Password";
    private static final String PROMPT_VERIFICATION_CODE = "Verification code";
    private static final String PROMPT_YUBIKEY_PAM = "YubiKey";
    /**
     * Host key check results reported by a KnownhostsRequest; in this class only a result other
     * than MATCH leads to the yes/no prompt.
     */
    static final int KNOWNHOST_CHECK_MATCH = 0;
    static final int KNOWNHOST_CHECK_MISMATCH = 1;
    static final int KNOWNHOST_CHECK_NOTFOUND = 2;
    static final int KNOWNHOST_CHECK_FAILURE = 3;
    private Connection mConnection;
    private int mSessionId;
    private LibTermiusInfoReceiver mInfoReceiver;
    private LibTermiusSshClient mOptionsListener;
    private String mUsername;
    /**
     * Emptied after each keyboard-interactive password answer, so the next Password prompt opens
     * the dialog again; the receiver may set it to null on cancel.
     */
    private String mPassword = "";
    private String mPrivateKey;
    private String mPassphrase = "";
    private String mHostAddress;
    /**
     * Volatile: written by the receiver on the main thread and read inside Acceptor callbacks and
     * by any thread calling getKeyboardInteractive.
     */
    private volatile String mKeyboardInteractive;
    private boolean mIgnorExecChannelOpenErrors;
    /**
     * Volatile and set to true by either cancel result code; once true, onFailed reports nothing
     * and onKnownhostsRequest cancels the request straight away.
     */
    private volatile boolean mIsCanceled = false;
    private boolean mIsConnected = false;
    private boolean mIsAuthenticated = false;
    private int mKeepAliveInterval;
    private int mKeepAliveWantReply;
    private int mPort;
    private Acceptor mConnectionAcceptor;
    /**
     * Reset to false each time a prompt with an Acceptor is opened; this class never sets it to
     * true itself.
     */
    private volatile boolean mIsAccepted;
    private LibTermiusInfoActivityController mInfoActivityController;
    private ConnectionListener mOnClientStateChanged;
    private SessionCallback mOnSessionCreatedListener;
    private BaseSession mSession;
    private boolean mIsTerminalSession;
    private boolean mIsShowLogs;
    private LibTermiusConnectListener mConnectListener;
    private ProxyOptions mProxyOptions;
    private HostAppModel mCurrentHost;
    /**
     * Non-null when this connection is part of a host chain; then a close-dialog result does not
     * close the activity controller.
     */
    private Integer mHostChainSessionId;
    private String mHostChainKnownHost;

    /**
     * Fields get defaults first (empty strings, port 22, no proxy or chain) and are then
     * overwritten from the Connection's SSH properties when present; with null properties the
     * username, key and password stay empty and the port stays 22. The info receiver is created
     * here, so it exists before any prompt can register an Acceptor.
     */
    public SshOptions(Connection connection, final LibTermiusResultListener libTermiusResultListener,
                      LibTermiusInfoActivityController activityController,
                      final int sessionId, boolean isTerminalSession, boolean isShowLogs) {
        this.mUsername = "";
        this.mPrivateKey = "";
        this.mHostAddress = "";
        this.mKeyboardInteractive = "";
        this.mIgnorExecChannelOpenErrors = false;
        this.mKeepAliveInterval = 0;
        this.mKeepAliveWantReply = 0;
        this.mPort = 22;
        this.mConnectionAcceptor = null;
        this.mOnSessionCreatedListener = null;
        this.mSession = null;
        this.mProxyOptions = null;
        this.mHostChainSessionId = null;
        this.mHostChainKnownHost = null;
        this.mConnection = connection;
        this.mSessionId = sessionId;
        this.mInfoReceiver = new LibTermiusInfoReceiver(this, libTermiusResultListener);
        this.mInfoActivityController = activityController;
        this.mIsTerminalSession = isTerminalSession;
        this.mIsShowLogs = isShowLogs;
        final String hostAddress = this.mConnection.getHost();
        this.mHostAddress = hostAddress;
        final SshProperties sshProperties = connection.getSshProperties();
        if (sshProperties != null) {
            final SshKeyDBModel sshKey = sshProperties.getSshKey();
            this.mUsername = sshProperties.getUser();
            this.mPassword = sshProperties.getPassword();
            // A null port in the properties falls back to the SSH default: null gives 22, while
            // 2222 is kept.
            if (sshProperties.getPort() == null) {
                this.mPort = 22;
            } else {
                this.mPort = sshProperties.getPort();
            }

            if (sshKey != null) {
                // A PuTTY-format key is converted with its passphrase before it is stored, so
                // getPrivateKey hands the client the converted key text; other keys pass through
                // as they are. The passphrase is copied in both cases.
                if (LibTermiusKeygen.checkPrivateKeyIsPuttyKey(sshKey.getPrivateKey())) {
                    final SshKeyDBModel generateSshKeyFromPuttyKey = LibTermiusKeygen.generateSshKeyFromPuttyKey(sshKey.getPrivateKey(), sshKey.getPassphrase(), true);
                    this.mPrivateKey = generateSshKeyFromPuttyKey.getPrivateKey();
                } else {
                    this.mPrivateKey = sshKey.getPrivateKey();
                }
                this.mPassphrase = sshKey.getPassphrase();
            }
        }
    }

    /**
     * Stores the accepted key under a "[host]:port" name; for example, host srv on port 2222 gives
     * "[srv]:2222". Whitespace around the key is trimmed. The current host and port are used, so
     * an earlier setHostAddress or setPort changes the name written.
     */
    private void addPublicKeyToKnownHosts(String key) {
        final String formatted = String.format("[%s]:%s", this.getHost(), this.getPort());
        KnownHostsManager.save(new KnownHostsDBModel(formatted, key.trim()));
    }

    private String getMessageForFingerprintRequest(KnownhostsRequest knownhostsRequest) {
        return "The authenticity of host '" + this.getHost() + "' can't be established.\n" + knownhostsRequest.getKeyType() + " key fingerprint is " + knownhostsRequest.getFingerprint() + ".\nContinue to proceed with connection and add this host to Known Hosts.";
    }

    /**
     * Every dialog goes through this method. The boolean is whatever the controller's runOpener
     * returns, and onSuccess treats false as nothing having been opened.
     */
    private boolean openInfoActivity(String action, String extra) {
        final LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest = new LibTermiusInfoActivityController.InfoActivityRequest(action, extra, this.mIsTerminalSession, this.mIsShowLogs, this);
        Logger.debug("--- mInfoActivityController: %s", this.mInfoActivityController);
        return this.mInfoActivityController.runOpener(infoActivityRequest);
    }

    /**
     * Chooses the dialog by prompt-text prefix and resolves the whole request with a one-element
     * answer array. A Password prompt uses the stored password without any dialog if it is
     * non-empty; otherwise the dialog's Acceptor reads the password the receiver stored through
     * the set-password code. Either way mPassword is emptied afterwards, so a second Password
     * prompt asks the user. Verification-code and all other prompts read mKeyboardInteractive,
     * which must be set through the keyboard-interactive result code before the accept code
     * arrives. Declining cancels the request.
     */
    private void showRequest(String text, final KeyboardInteractiveRequest request) {
        if (text.startsWith(PROMPT_PASSWORD)) {
            if (TextUtils.isEmpty(getPassword())) {
                onPromptPassword("Password: ", new Acceptor() {

                    @Override
                    public void accept() {
                        request.resolve(new String[]{getPassword()});
                        mPassword = "";
                    }

                    @Override
                    public void decline() {
                        request.cancel();
                    }
                });
            } else {
                request.resolve(new String[]{getPassword()});
                this.mPassword = "";
            }
        } else if (text.startsWith(PROMPT_VERIFICATION_CODE)) {
            // Shows a fixed label here, while the else branch below shows the server's own prompt
            // text.
            onPromptKeyboardInteractive("Verification code: ", new Acceptor() {
                @Override
                public void accept() {
                    request.resolve(new String[]{SshOptions.this.mKeyboardInteractive});
                }

                @Override
                public void decline() {
                    request.cancel();
                }
            });
        }else{
            onPromptKeyboardInteractive(text, new Acceptor() {
                @Override
                public void accept() {
                    request.resolve(new String[]{SshOptions.this.mKeyboardInteractive});
                }

                @Override
                public void decline() {
                    request.cancel();
                }
            });
        }
    }

    public Connection getConnection() {
        return this.mConnection;
    }

    public HostAppModel getCurrentHost() {
        return this.mCurrentHost;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        // Null when no client wrapper has been attached with setOptionsListener.
        return this.mOptionsListener != null ? this.mOptionsListener.getEnvVariables() : null;
    }

    @Override
    public String getHost() {
        return this.mHostAddress;
    }

    public String getHostChainKnownHost() {
        return this.mHostChainKnownHost;
    }

    public Integer getHostChainSessionId() {
        return this.mHostChainSessionId;
    }

    public ResultReceiver getInfoReceiver() {
        return this.mInfoReceiver;
    }

    @Override
    public int getKeepaliveInterval() {
        return this.mKeepAliveInterval;
    }

    @Override
    public int getKeepaliveWantReply() {
        return this.mKeepAliveWantReply;
    }

    public final String getKeyboardInteractive() {
        return this.mKeyboardInteractive;
    }

    @Override
    public String[] getKnownhosts() {
        // Read from the app-wide component on each call rather than cached in this object.
        return AppComponent.getInstance().getKnownHosts();
    }

    public SessionCallback getOnSessionCreatedListener() {
        return this.mOnSessionCreatedListener;
    }

    @Override
    public String getPassphrase() {
        return this.mPassphrase;
    }

    @Override
    public String getPassword() {
        return this.mPassword;
    }

    @Override
    public int getPort() {
        return this.mPort;
    }

    @Override
    public String getPrivateKey() {
        return this.mPrivateKey;
    }

    @Override
    public ProxyOptions getProxyOptions() {
        return this.mProxyOptions;
    }

    public BaseSession getSession() {
        return this.mSession;
    }

    public int getSessionId() {
        return this.mSessionId;
    }

    @Override
    public String getUsername() {
        return this.mUsername;
    }

    public final boolean isAccepted() {
        return this.mIsAccepted;
    }

    public boolean isAuthenticated() {
        return this.mIsAuthenticated;
    }

    public boolean isCanceled() {
        return this.mIsCanceled;
    }

    public boolean isConnected() {
        return this.mIsConnected;
    }

    public boolean isIgnorExecChannelOpenErrors() {
        return this.mIgnorExecChannelOpenErrors;
    }

    /**
     * Sets both flags together; onDisconnect clears only mIsConnected, so isAuthenticated stays
     * true after a disconnect. Requires the client-state listener to be set.
     */
    @Override
    public void onConnect() {
        this.mIsConnected = true;
        this.mIsAuthenticated = true;
        this.mOnClientStateChanged.onConnected();
        if (this.mOptionsListener != null) {
            this.mOptionsListener.onConnected();
        }
    }

    @Override
    public void onDisconnect() {
        this.mIsConnected = false;
        this.mOnClientStateChanged.onDisconnected();
        if (this.mOptionsListener != null) {
            this.mOptionsListener.onDisconnected();
        }
    }

    @Override
    public void onError(int status, String error) {
        // With the ignore flag set, an error of status 4 whose text starts with "Channel open
        // failure" is dropped without notifying anyone. Any other error goes to the state listener
        // as an Exception, and the wrapper is told it disconnected.
        if (this.isIgnorExecChannelOpenErrors() && status == 4 && error.startsWith("Channel open failure")) {
            return;
        }
        this.mOnClientStateChanged.onFailed(new Exception(error));
        if (this.mOptionsListener != null) {
            this.mOptionsListener.onDisconnected();
        }
    }

    /**
     * Does nothing once the connection is canceled, so a user cancel is not reported as a failure.
     * Otherwise it picks an analytics label, sends the failure event and opens the failure dialog
     * with the message.
     */
    public void onFailed(@Nullable String message) {
        if (!this.isCanceled()) {
            final SshProperties safeSshProperties = mConnection.getSafeSshProperties();
            // Later checks override earlier ones, so the precedence is SFTP, then Snippet,
            // PortForwarding, Mosh, Telnet or Local, and finally SSH. For example, a telnet
            // connection with mosh set is reported as Mosh, and any session with SFTP options is
            // reported as SFTP.
            String analyticsSessionType = "SSH";
            final ConnectionType type = this.mConnection.getType();
            if (type == ConnectionType.telnet) {
                analyticsSessionType = "Telnet";
            } else if (type == ConnectionType.local) {
                analyticsSessionType = "Local";
            }
            if (safeSshProperties.isUseMosh()) {
                analyticsSessionType = "Mosh";
            }
            // The port-forwarding flag is a nullable Boolean, so it is checked for null before
            // unboxing.
            if (safeSshProperties.isIsPortForwarding() != null && safeSshProperties.isIsPortForwarding()) {
                analyticsSessionType = "PortForwarding";
            }
            if (safeSshProperties.getStartupSnippet() != null && safeSshProperties.getStartupSnippet().isCloseAfterRun()) {
                analyticsSessionType = "Snippet";
            }
            if (mOptionsListener != null && mOptionsListener.getSftpOptions() != null) {
                analyticsSessionType = "SFTP";
            }
            AnalyticsManager.getInstance().sendConnectionFailedEvent(this.mConnection, analyticsSessionType);
            openInfoActivity("action_failed", message);
        }
    }

    @Override
    public void onKeyboardInteractive(KeyboardInteractiveRequest prompts) {
        // Each prompt in the request goes through showRequest with the same request object, and
        // each answer path resolves that request on its own.
        for (SshPrompt sshPrompt : prompts.getPrompts()) {
            this.showRequest(sshPrompt.getText(), prompts);
        }
    }

    @Override
    public void onKnownhostsRequest(final KnownhostsRequest request) {
        Logger.debug("onKnownHostRequest %s", this.mHostAddress);
        // After a cancel, the controller is closed and the request canceled without prompting.
        if (this.mIsCanceled) {
            this.unlock();
            if (request != null) {
                request.cancel();
            }
            return;
        }
        final String publicKey = request.getPublicKey();
        final String fingerprint = request.getFingerprint();
        // Without a public key nothing can be saved, so the failure dialog shows the fingerprint
        // and the request is canceled.
        if (publicKey == null) {
            this.onFailed("Could not get host's public key.\n\nFingerprint is: " + request.getFingerprint());
            request.cancel();
            return;
        }
        // Only a result other than MATCH prompts. For MISMATCH, NOTFOUND or FAILURE the user must
        // confirm before the key is saved and the request resolved. A MATCH result leaves the
        // request untouched here.
        if (request.getCheckResult() != KNOWNHOST_CHECK_MATCH) {
            onPromptYesNo(getMessageForFingerprintRequest(request), new Acceptor() {
                @Override
                public void accept() {
                    String key = request.getPublicKey();
                    // Rechecked at accept time because the user may answer after the connection
                    // was canceled or the key became unavailable; in that case the request is
                    // canceled with a failure message instead.
                    if (key != null && !mIsCanceled) {
                        addPublicKeyToKnownHosts(key);
                        request.resolve();
                    } else {
                        onFailed("Could not get host's public key.\nIt seems that connection has already refused.\n\nFingerprint is: " + fingerprint);
                        request.cancel();
                    }
                }

                @Override
                public void decline() {
                    request.cancel();
                }
            });
        }
    }

    public void onPromptConnectionType() {
        this.openInfoActivity("action_prompt_connection_type", null);
    }

    public void onPromptHostChain(ChainingHost host) {
        // Unlike openInfoActivity, this request also carries the chaining host and passes an empty
        // extra.
        final LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest = new LibTermiusInfoActivityController.InfoActivityRequest("action_prompt_host_chain", "", this.mIsTerminalSession, this.mIsShowLogs, this, host);
        this.mInfoActivityController.runOpener(infoActivityRequest);
    }

    /**
     * The prompt methods that take an Acceptor reset mIsAccepted and register the Acceptor before
     * opening the dialog, because the receiver calls the registered Acceptor when the accept or
     * decline code arrives. The receiver holds only one Acceptor, so a new prompt replaces any
     * earlier unanswered one.
     */
    protected void onPromptKeyboardInteractive(String prompt, Acceptor acceptor) {
        this.setAccepted(false);
        this.mInfoReceiver.addAcceptor(acceptor);
        this.openInfoActivity("action_prompt_keyboard_interactive", prompt);
    }

    /**
     * Registers no Acceptor; the entered passphrase comes back to the result listener through the
     * set-passphrase result code.
     */
    public void onPromptPassphrase(String identity) {
        openInfoActivity("action_prompt_passphrase", identity);
    }

    public void onPromptPassword(String message, Acceptor acceptor) {
        this.setAccepted(false);
        this.mInfoReceiver.addAcceptor(acceptor);
        this.openInfoActivity("action_prompt_password", message);
    }

    public void onPromptUsername() {
        final String alias = this.mConnection.getAlias();
        String s;
        // Shows the alias if the connection has one, otherwise its host.
        if (TextUtils.isEmpty(alias)) {
            s = this.mConnection.getHost();
        } else {
            s = alias;
        }

        this.openInfoActivity("action_prompt_username", s);
    }

    public void onPromptYesNo(String message, Acceptor acceptor) {
        this.setAccepted(false);
        // Only this method checks the receiver for null; the other prompt methods rely on the
        // constructor having created it.
        if (this.mInfoReceiver != null) {
            this.mInfoReceiver.addAcceptor(acceptor);
        }

        this.openInfoActivity("action_prompt_yes_no", message);
    }

    public void onSuccess() {
        Logger.debug("--- Success! mConnectListener is %s", this.mConnectListener);
        // If the controller opened nothing, the connect listener is told directly; otherwise it is
        // told later, when the close-dialog code arrives.
        if (!this.openInfoActivity("action_success", "")) {
            if (this.mConnectListener != null) {
                this.mConnectListener.onConnect();
            }
        }
    }

    public final void setAccepted(boolean accepted) {
        this.mIsAccepted = accepted;
    }

    public void setCanceled(boolean isCanceled) {
        this.mIsCanceled = isCanceled;
    }

    public void setConnectListener(LibTermiusConnectListener l) {
        // Also passed to the receiver, which calls it on the close-dialog result.
        this.mConnectListener = l;
        this.mInfoReceiver.setConnectListener(l);
    }

    public void setConnectionAcceptor(Acceptor connectionAcceptor) {
        this.mConnectionAcceptor = connectionAcceptor;
    }

    public void setCurrentHost(HostAppModel currentHost) {
        this.mCurrentHost = currentHost;
    }

    public void setHostAddress(String host) {
        this.mHostAddress = host;
    }

    public void setHostChainKnownHost(String hostChainKnownHost) {
        this.mHostChainKnownHost = hostChainKnownHost;
    }

    public void setHostChainSessionId(Integer id) {
        this.mHostChainSessionId = id;
    }

    /**
     * Controls the filter in onError for channel-open failures.
     */
    public void setIgnorExecChannelOpenErrors(boolean ignorExecChannelOpenErrors) {
        this.mIgnorExecChannelOpenErrors = ignorExecChannelOpenErrors;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.mKeepAliveInterval = keepAliveInterval;
    }

    public void setKeepAliveWantReply(int keepAliveWantReply) {
        this.mKeepAliveWantReply = keepAliveWantReply;
    }

    public final void setKeyboardInteractive(String keyboardInteractive) {
        this.mKeyboardInteractive = keyboardInteractive;
    }

    public void setOnClientStateChangedListener(ConnectionListener onClientStateChanged) {
        this.mOnClientStateChanged = onClientStateChanged;
    }

    public void setOnSessionCreatedListener(SessionCallback onSessionCreatedListener) {
        this.mOnSessionCreatedListener = onSessionCreatedListener;
    }

    public void setOptionsListener(LibTermiusSshClient libTermiusSshClient) {
        this.mOptionsListener = libTermiusSshClient;
    }

    public void setPassphrase(String passphrase) {
        this.mPassphrase = passphrase;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public void setPrivateKey(String privateKey) {
        this.mPrivateKey = privateKey;
    }

    public void setProxyOptions(ProxyOptions proxyOptions) {
        this.mProxyOptions = proxyOptions;
    }

    public void setSession(BaseSession baseSession) {
        this.mSession = baseSession;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void showConnectionLogs() {
        this.openInfoActivity("show_connection_logs", null);
    }

    /**
     * Closes whatever the activity controller shows. It is called on a known-host cancel, on a
     * close-dialog result outside a host chain, and on a canceled-dialog result.
     */
    public void unlock() {
        Logger.debug("--- LibTermius KnownHostRequest unlock");
        this.mInfoActivityController.close();
    }

    public interface LibTermiusConnectListener {
        void onConnect();
    }

    /**
     * Callbacks the receiver forwards results to; all of them run on the main thread because the
     * receiver posts to the main looper.
     */
    public interface LibTermiusResultListener {
        void onConnectionTypeSelected(ConnectionType type, boolean useMosh);

        void onSetPassphrase(String passphrase);

        void onSetIdentity(Identity identity);

        void onRetry(Integer failedSessionId);

        void onCancel();

        void onChainConnected(Integer chainSessionId, int lastPort);
    }

    @SuppressLint("ParcelCreator")
    private final class LibTermiusInfoReceiver extends ResultReceiver {
        private Acceptor mAcceptor;
        private LibTermiusResultListener mResultListener;
        private SshOptions mParent;
        private LibTermiusConnectListener mConnectListener;

        public LibTermiusInfoReceiver(SshOptions parent, LibTermiusResultListener listener) {
            super(new Handler(Looper.getMainLooper()));
            this.mParent = parent;
            this.mResultListener = listener;
        }

        /**
         * Replaces any earlier Acceptor; accept and decline results go to the latest one.
         */
        public void addAcceptor(Acceptor acceptor) {
            this.mAcceptor = acceptor;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Logger.debug("--- ResultData: %s", resultData);
            final Bundle bundle;
            switch (resultCode) {
                case RESULT_CODE_ACCEPT_CONNECTION:
                    this.mAcceptor.accept();
                    break;
                // Credentials are cleared to null and the cancel flag is set before decline runs,
                // so anything the decline path triggers already sees the connection as canceled.
                case RESULT_CODE_DECLINE_CONNECTION:
                    mParent.setKeyboardInteractive(null);
                    mParent.setPassphrase(null);
                    mParent.setPassword(null);
                    mParent.setCanceled(true);
                    this.mAcceptor.decline();
                    break;
                // Only stores the password; the waiting Acceptor runs on a separate accept code,
                // which must come after this one for the new password to be used.
                case RESULT_CODE_SET_PASSWORD:
                    this.mParent.setPassword(resultData.getString(EXTRA_PASSWORD));
                    break;
                case RESULT_CODE_SET_PASSPHRASE:
                    this.mResultListener.onSetPassphrase(resultData.getString("passphrase"));
                    break;
                case RESULT_CODE_SET_USERNAME:
                    bundle = resultData;
                    this.mResultListener.onSetIdentity((Identity)bundle.getParcelable("identity"));
                    break;
                case RESULT_CODE_RETRY_CONNECTION:
                    bundle = resultData;
                    this.mResultListener.onRetry(bundle.getInt("failed_session_id"));
                    break;
                // Inside a host chain the controller stays open; the connect listener is then
                // notified if one is set.
                case RESULT_CODE_CLOSE_DIALOG:
                    if (SshOptions.this.getHostChainSessionId() == null) {
                        SshOptions.this.unlock();
                    }
                    if (mConnectListener != null) {
                        this.mConnectListener.onConnect();
                    }
                    break;
                case RESULT_CODE_SET_KEYBOARD_INTERACTIVE:
                    // The keyboard-interactive answer is read from the password extra key.
                    this.mParent.setKeyboardInteractive(resultData.getString(EXTRA_PASSWORD));
                    break;
                case RESULT_CODE_CONNECTION_TYPE_SELECTED:
                    final String typeName = resultData.getString(EXTRA_CONNECTION_TYPE);
                    // Any type name other than telnet, including a missing one, is reported as
                    // ssh; the mosh flag defaults to false.
                    boolean shouldUseMosh = resultData.getBoolean(EXTRA_SSH_USE_MOSH, false);
                    final ConnectionType type = ConnectionType.ssh;
                    if (ConnectionType.telnet.name().equals(typeName)) {
                        this.mResultListener.onConnectionTypeSelected(ConnectionType.telnet, shouldUseMosh);
                    } else {
                        this.mResultListener.onConnectionTypeSelected(type, shouldUseMosh);
                    }
                    break;
                case RESULT_CODE_HOST_CHAIN_CONNECTED:
                    // Missing extras read as 0 through Bundle.getInt.
                    this.mResultListener.onChainConnected(resultData.getInt(EXTRA_HOST_CHAIN_SESSION_ID), resultData.getInt(EXTRA_HOST_CHAIN_LAST_PORT));
                    break;
                // Like the decline code but with no Acceptor call: it notifies the result listener
                // of the cancel and closes the controller.
                case RESULT_CODE_CLOSE_CANCELED_DIALOG:
                    mParent.setCanceled(true);
                    mParent.setKeyboardInteractive(null);
                    mParent.setPassphrase(null);
                    mParent.setPassword(null);
                    mResultListener.onCancel();
                    SshOptions.this.unlock();
                    break;
            }
        }

        public void setConnectListener(LibTermiusConnectListener l) {
            this.mConnectListener = l;
        }
    }
}
