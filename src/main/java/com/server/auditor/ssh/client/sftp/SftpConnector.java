/*
 * Builds a file-system manager for a connection and hands it to an SftpConnectListener. connect
 * dispatches on connection type. Ssh, telnet and combined types reuse or open a SessionManager
 * SFTP session; the local type wraps a LocalFileSystemSessionTransport on the UI thread. connectS3
 * builds an S3SftpManager over an S3-backed session. The Activity posts callbacks to the UI thread
 * and supplies error strings, and terminalSession is shared state that connectTerminalSession sets
 * and each SftpManager it creates receives.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Activity;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.termius.libtermius.wrappers.LocalFileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.sftp.aws.s3.S3SftpManager;
import com.server.auditor.ssh.client.utils.UriUtils;

import java.net.URI;

public class SftpConnector {
    public static final URI localUri = UriUtils.getLocalUri();
    /**
     * Pseudo-host for the device's own shell, using the host part of the local URI and
     * /system/bin/sh.
     */
    public static final Connection localConnection = new Host(localUri.getHost(), "Local", new LocalProperties("/system/bin/sh"));

    /**
     * The asynchronous connect callback reads this field when it fires, not when connect was
     * called.
     */
    private com.valmenex.terminal.session.TerminalSession terminalSession;

    private Activity activity;

    /**
     * The log line runs before the null check; a null activity then throws NullPointerException.
     */
    public SftpConnector(Activity activity) {
        logging.core.Logger.log("create new SFTP manager");
        this.activity = activity;
        if (this.activity == null) {
            throw new NullPointerException();
        }
    }

    private FileSystemSession createLocalSession() {
        LocalFileSystemSessionTransport transport = new LocalFileSystemSessionTransport();
        FileSystemSession session = new FileSystemSession(transport);
        return session;
    }

    private FileSystemSession createS3Session(AmazonS3Client s3Client, Bucket bucket) {
        com.valmenex.terminal.transport.s3.S3SessionTransport sessionTransport = new com.valmenex.terminal.transport.s3.S3SessionTransport(s3Client, bucket);
        FileSystemSession session = new FileSystemSession(sessionTransport);
        return session;
    }

    /**
     * Called from connect on the UI thread; the manager's id is the connection id.
     */
    private void connectLocalManager(Connection connection, final SftpConnectListener listener){
        FileSystemSession session = createLocalSession();
        SftpManager manager = new SftpManager(session, connection.getId(), connection);
        listener.onSessionReady(manager);
    }

    private void connectTerminalSession(final SftpConnectListener listener, final Connection connection, long terminalSessionId) {
        // Sessions are keyed by the connection id narrowed to int.
        FileSystemSession session = SessionManager.getInstance().getLibTermiusSftpSession((int) connection.getId());
        try {
            // Cleared first so that a throwing lookup leaves null instead of an earlier session;
            // the exception is only printed and connecting continues.
            terminalSession = null;
            terminalSession = SessionManager.getInstance().getTerminalSession((int)terminalSessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a connected session is reused; otherwise a new one is opened and the manager
        // arrives asynchronously.
        if (session == null || !session.isConnected()) {
            SessionManager.getInstance().connectSftpSession(connection, (int) connection.getId(), new SessionCallback() {
                @Override
                public void onSessionConnected(final BaseSession session) {
                    final SftpManager manager = new SftpManager((FileSystemSession) session, connection.getId(), connection, terminalSession);
                    // Only the ready callback is posted to the UI thread; the failure and
                    // disconnect callbacks call the listener directly.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSessionReady(manager);
                        }
                    });
                }

                @Override
                public void onSessionConnectFailed(int err) {
                    // The error code is ignored and the listener gets a fixed localized message.
                    listener.onSessionError(activity.getString(R.string.toast_wireless_connecint_failed));
                }

                @Override
                public void onSessionDisconnected(BaseSession session) {
                    // A disconnect is reported through onUiStart, not as an error.
                    listener.onUiStart();
                }
            });
        } else {
            // With a reused session the listener is called synchronously on the caller's thread.
            listener.onSessionReady(new SftpManager(session, connection.getId(), connection, terminalSession));
        }
    }

    public void connectS3(BasicAWSCredentials credentials, Bucket bucket, SftpConnectListener listener) {
        // A null or empty key or secret fails at once with a fixed message, and no client is
        // built.
        if (TextUtils.isEmpty(credentials.getAWSAccessKeyId()) || TextUtils.isEmpty(credentials.getAWSSecretKey())) {
            listener.onSessionError("Sorry, connection failed");
            return;
        }

        AmazonS3Client s3Client = com.server.auditor.ssh.client.sftp.aws.S3Endpoint.apply(new AmazonS3Client(credentials));
        FileSystemSession session = createS3Session(s3Client, bucket);
        // The manager is tied to the bucket by name, and onSessionReady is called synchronously.
        S3SftpManager manager = new S3SftpManager(session, bucket.getName());
        listener.onSessionReady(manager);
    }

    public void connect(final Connection connection, long terminalSessionId, final SftpConnectListener listener) {
        if (connection == null) {
            throw new IllegalArgumentException("URI cannot be null");
        }

        if (listener == null) {
            throw new IllegalArgumentException("SftpConnectionListener cannot be null");
        }
        // Only these four types reach the listener; any other type returns without a callback.
        switch (connection.getType()) {
            case telnet:
            case ssh:
            case both_ssh_telnet:
                connectTerminalSession(listener, connection, terminalSessionId);
                break;
            case local:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectLocalManager(connection, listener);
                    }
                });
                break;
            default:
                break;
        }
    }
}
