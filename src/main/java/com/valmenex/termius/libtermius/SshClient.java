package com.valmenex.termius.libtermius;

import com.valmenex.termius.libtermius.sftp.Sftp;

import java.util.Map;

/**
 * Java handle to a native SSH client. connect opens the connection; shell, sftp, exec and
 * portForwarding open channels on it. Results come back through the callbacks in each options
 * interface. The family argument of portForwarding takes one of the PORT_FORWARDING constants.
 */
public class SshClient {

    /**
     * Error codes for the native client. ERROR_NONE (0) means success.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_DNS_FAILED = 1;
    public static final int ERROR_CONNECT_FAILED = 2;
    public static final int ERROR_AUTHENTICATION_FAILED = 3;
    public static final int ERROR_LIBSSH2_FAILED = 4;

    /** Local port forwarding */
    public static final int PORT_FORWARDING_LOCAL = 0;
    /** Remote port forwarding */
    public static final int PORT_FORWARDING_REMOTE = 1;
    /** Dynamic port forwarding */
    public static final int PORT_FORWARDING_DYNAMIC = 2;

    /**
     * Pointer to SshClient object.
     */
    private long mObj = 0;


    /**
     * init allocates native state in the constructor, and dispose is the call documented to free
     * it. This class does not load the native library, so the library must already be loaded, or
     * the native calls fail with UnsatisfiedLinkError.
     */
    public SshClient() {
        init();
    }

    private native void init();

    /**
     * Establishes SSH connection
     */
    public native void connect(ISshOptions sshOptions);

    /**
     * Allocates remote terminal and spawns process (runs shell on remote side)
     */
    public native void shell(IShellOptions shellOptions);

    /**
     * Allocates SFTP channel
     */
    public native void sftp(ISftpOptions sftpOptions);

    /**
     * Executes command on remote side
     */
    public native void exec(IExecOptions execOptions);

    /**
     * Forwards local port, remote port or dynamic port
     */
    public native void portForwarding(int family, IPortForwardingOptions portForwardingOptions);

    /**
     * Disconnects from remote server.
     */
    public native void close();

    /**
     * Free everything
     */
    public native void dispose();


    /**
     * Any object that wraps SSHClient should implements this interface.
     */
    public static interface ISshOptions {

        /** Connection endpoint host */
        String getHost();

        /** Connection endpoint port */
        int getPort();

        /** Username */
        String getUsername();

        /** Password */
        String getPassword();

        /** Private key */
        String getPrivateKey();

        /** Passphrase to encrypt/decrypt PrivateKey */
        String getPassphrase();

        /** Interval between sending keepalive packets */
        int getKeepaliveInterval();

        int getKeepaliveWantReply();

        /**
         * Entries from the "known_hosts" list.
         */
        String[] getKnownhosts();

        ProxyOptions getProxyOptions();

        /**
         * Environment variables for the remote session.
         */
        Map<String, String> getEnvironmentVariables();

        /**
         * Informs that connect was successful
         */
        void onConnect();

        /**
         * Informs that a disconnection has occurs.
         */
        void onDisconnect();

        /**
         * By given errorCodes now how to interpret errorMessage and process
         * it. This might be integration problems or SSH protocol problems (
         * login etc).
         */
        void onError(int error_code, String errorMessage);

        /**
         * When user wants to login to a server for first time or server host key
         * don't match to one that we have in known_hosts file. This request
         * should be passed to user. After this user should answer question.
         */
        void onKnownhostsRequest(KnownhostsRequest r);

        /**
         * Keyboard-interactive authentication request from the server.
         */
        void onKeyboardInteractive(KeyboardInteractiveRequest r);
    }

    /**
     * Any object that wraps SSHClient.RemoteTerminal should implements this interface.
     */
    public static interface IShellOptions {

        /**
         * Terminal settings requested for the shell channel.
         */
        PtyOptions getPtyOptions();

        IAgentOptions getAgentOptions();

        /**
         * Channel was successfully created.
         */
        void onReady(RemoteTerminal remoteTerminal);

        /**
         * Informs that a disconnection has occurs.
         */
        void onDisconnect();

        /**
         * Data received from the remote shell
         */
        void onData(byte[] bytes);
    }

    /**
     * Agent settings passed along with a shell channel through getAgentOptions. onPrompt forwards
     * a request, and onComplete reports whether the operation succeeded.
     */
    public static interface IAgentOptions {

        boolean isEnabled();

        SshAgentStorage getStorage();

        void onPrompt(SshAgentPromptRequest request);

        void onComplete(boolean success);
    }

    /**
     * Any object that wraps SSHClient.Sftp should implements this interface.
     */
    public static interface ISftpOptions {

        /**
         * Delivers the error code together with the channel.
         */
        void onReady(int error_code, Sftp sftp);
    }

    /**
     * Any object that wraps SSHClient.Command should implements this interface.
     */
    public static interface IExecOptions {

        String getCommand();

        /**
         * Delivers the command's error code and its output bytes.
         */
        void onComplete(int error_code, byte bytes[]);
    }

    /**
     * Any object that wraps SSHClient.PortForwarding should implements this interface.
     */
    public static interface IPortForwardingOptions {

        /**
         * Endpoint and bind settings for one forward. Which side each value refers to depends on
         * the family passed to portForwarding.
         */
        String getHost();

        int getPort();

        String getBindAddress();

        int getHostPort();

        void onReady(PortForwarding portForwarding);

        /**
         * Informs that a disconnection has occurs.
         */
        void onDisconnect();
    }

}
