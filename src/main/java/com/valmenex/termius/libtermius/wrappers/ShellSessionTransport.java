/*
 * Adapts a LibTermiusSshClient to the TerminalTransport interface for interactive SSH shells. The
 * constructor sets up shell options, a queue of exec commands and two listeners that forward the
 * client's connection and data events to the transport's notify methods. connect, disconnect,
 * write and resize pass straight through to the client. isConnected is true only when the client
 * is connected and its shell options hold a remote terminal.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.util.logging.Logger;
import com.valmenex.terminal.transport.ssh.listeners.ConnectionListener;
import com.valmenex.terminal.transport.ssh.listeners.DataListener;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.arch.CliDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.FetchHistoryExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.OsDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShellSessionTransport extends TerminalTransport {

    LibTermiusSshClient mShellClient;

    /**
     * Without shell options or a remote terminal, the client is asked for metadata and only
     * notifyOnMetadata fires. With a remote terminal, the queued exec commands run and
     * notifyOnConnected fires.
     */
    private com.valmenex.terminal.transport.ssh.listeners.ConnectionListener mClientStateChanged = new ConnectionListener() {
        @Override
        public void onConnected() {
            ShellOptions shellOptions = mShellClient.getShellOptions();
            if (shellOptions == null || shellOptions.getRemoteTerminal() == null) {
                mShellClient.requestMetaData(() -> notifyOnMetadata());
            } else {
                mShellClient.runExecCommands();
                notifyOnConnected();
            }
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception e) {
            notifyOnFail(e);
        }

    };

    /**
     * Read and write failures both end in notifyOnFail, the same path as a failed connection, so
     * listeners cannot tell them apart.
     */
    private com.valmenex.terminal.transport.ssh.listeners.DataListener mClientDataChanged = new DataListener() {
        @Override
        public void onDataRead(char[] buf, int len) {
            notifyOnData(buf, len);
        }

        @Override
        public void onDataReadFailed(Exception e) {
            notifyOnFail(e);
        }

        @Override
        public void onDataWriteFailed(Exception e) {
            notifyOnFail(e);
        }
    };

    public ShellSessionTransport(SshOptions sshOptions, SshClient.IAgentOptions agentOptions, PtyOptions ptyOptions, boolean canGetOsType, boolean canParseHistory) {
        super(TransportType.SSH);
        mShellClient = new LibTermiusSshClient(sshOptions);
        // The shell-connected callback first makes sshOptions ignore exec channel open errors,
        // then re-enters onConnected, which picks its branch from the remote terminal state at
        // that moment. The charset passed here is whatever the transport holds at construction.
        mShellClient.setShellOptions(new ShellOptions(ptyOptions, agentOptions, getCharset(), () -> {
            sshOptions.setIgnorExecChannelOpenErrors(true);
            mClientStateChanged.onConnected();
        }));
        // Commands queue in this order: OS detection, then CLI detection and history fetch. With
        // both flags false the queue is empty.
        List<ExecCommand> commands = new ArrayList<>();
        if (canGetOsType) {
            commands.add(new OsDetectExecCommand());
        }
        if (canParseHistory) {
            commands.add(new CliDetectExecCommand());
            commands.add(new FetchHistoryExecCommand());
        }
        mShellClient.setExecCommandsQueue(commands);
        mShellClient.setOnClientStateChangedListener(mClientStateChanged);
        mShellClient.setOnClientDataChanged(mClientDataChanged);
    }

    @Override
    public void connect() throws Exception {
        mShellClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        timber.log.Timber.d("--- LibTermius Session Transport disconnect");
        mShellClient.close();
    }

    @Override
    public List<String> getHistoryCommands() {
        return mShellClient.getHistoryCommands();
    }

    @Override
    public TransportLogger getLogger() {
        return mShellClient.getLogger();
    }

    @Override
    public OsType getOSType() {
        return mShellClient.getOSType();
    }

    @Override
    public boolean isConnected() {
        return mShellClient.isConnected()
                && mShellClient.getShellOptions() != null
                && mShellClient.getShellOptions().getRemoteTerminal() != null;
    }

    @Override
    protected void notifyOnConnected() {
        super.notifyOnConnected();
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {

    }

    @Override
    protected boolean resizeImpl(int wt, int ht, int pw, int ph) {
        try {
            // The library takes columns then rows; pixel sizes are not passed on. A failure is
            // logged and reported as false instead of thrown.
            mShellClient.resizeTerminal(wt, ht);
            return true;
        } catch (Exception err) {
            Logger.getInstance().getSink().logException(err);
            err.printStackTrace();
            return false;
        }
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        mShellClient.setEnvVariables(envVariables);
    }

    /**
     * Updates both copies of the charset. Shell options are always present here because the
     * constructor sets them, and they otherwise keep the charset captured at construction.
     */
    @Override
    public void setCharset(String charset) {
        super.setCharset(charset);
        mShellClient.getShellOptions().setCharset(charset);
    }

    @Override
    public void write(byte[] buf) {
        mShellClient.write(buf);
    }

    public interface IOnShellConnected {
        void onShellConnected();
    }

}
