/*
 * Adapts the native SshClient to the app's client interface and holds the option objects that
 * decide what a connection does once it is up. On connect, the SSH options passed at construction
 * are used. onConnected then opens a shell or port forwarding, then SFTP, or else drains a queue
 * of exec commands. Exec commands run one at a time: each command's response callback chooses an
 * alternative command, the next queued one, or finishing and closing. SFTP operations are
 * forwarded to the Sftp object delivered by onSftpReady, and each does nothing, or returns null,
 * until that has succeeded.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.ssh.hosts.cli.CliType;
import com.valmenex.terminal.transport.ssh.callbacks.ResultCallback;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.sftp.Sftp;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ExecOptions;
import com.valmenex.termius.libtermius.wrappers.options.PortForwardingOptions;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.OnSftpStateChanged;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class LibTermiusSshClient extends SshClient implements ISshClientWrapper {
    private SshOptions mSshOptions;
    private ShellOptions mShellOptions;
    private PortForwardingOptions mPortForwardingOptions;
    private SftpOptions mSftpOptions;
    private com.valmenex.terminal.transport.ssh.callbacks.FinishedCallback mOnExecCommandFinished;
    private Sftp mSftp;

    private List<String> mHistoryCommands = new ArrayList<>();
    private Map<String, String> mEnvVariables;

    private CliType mCliType = CliType.unknown;
    private OsType mOSType = OsType.Unknown;
    private com.valmenex.terminal.transport.ssh.hosts.logger.SshLogger mSshLogger = new com.valmenex.terminal.transport.ssh.hosts.logger.SshLogger();

    private OnSftpStateChanged mOnSftpStateChanged = null;

    private ResultCallback mOnExecCommandResultListener = null;

    /**
     * Pending exec commands in run order. poll on an empty queue yields null, and runExecCommand
     * treats null as the end of the chain.
     */
    private LinkedBlockingQueue<ExecCommand> mExecCommandsQueue = new LinkedBlockingQueue<>();

    // rwxrwxrwx
    private final int DIRECTORY_PERMISSIONS = 511;

    /**
     * Registers this client as the options' listener so the options object can call back into it.
     */
    public LibTermiusSshClient(SshOptions sshOptions) {
        mSshOptions = sshOptions;
        mSshOptions.setOptionsListener(this);
    }

    /**
     * Runs one command and, from its response callback, picks the next step, so commands execute
     * strictly one after another rather than in parallel.
     */
    private void runExecCommand(final ExecCommand command) {
        if (command != null){
            // Gives the command a back-reference to this client before it is run.
            command.setLibTermiusSshClient(this);
        }
        // A null command (queue exhausted) or one without text ends the chain: the finished
        // callback fires and the result listener gets null.
        if (command == null || command.getCommand() == null) {
            if (mOnExecCommandFinished != null) {
                mOnExecCommandFinished.onFinished();
            }
            if (mOnExecCommandResultListener != null) {
                mOnExecCommandResultListener.onResult(null);
            }
            return;
        }

        // Read once before exec and captured by the callback, so it reflects the command as it was
        // when started.
        final boolean closeAfterExecute = command.closeAfterExecute();

        ExecOptions options = new ExecOptions(command.getCommand());
        options.setExecDataChanged((resultCode, data) -> {
            // data is copied into a new String. If onResponse reports false and an alternative
            // exists, that alternative goes through this same method, and its own
            // closeAfterExecute then governs.
            if (!command.onResponse(resultCode, String.copyValueOf(data)) && command.getAlternativeExecCommand() != null) {
                runExecCommand(command.getAlternativeExecCommand());
            } else {
                if (!closeAfterExecute) {
                    // Continues with the next queued command; once the queue is empty, poll
                    // returns null and the chain ends through the null branch above.
                    runExecCommand(mExecCommandsQueue.poll());
                } else {
                    if (mOnExecCommandFinished != null) {
                        mOnExecCommandFinished.onFinished();
                    }
                    // Closing skips the remaining queue and the result listener; only the finished
                    // callback is notified.
                    close();
                }
            }
        });
        exec(options);
    }

    @Override
    public void changeMode(String path, int mode, IGeneralCallback generalCallback) {
        if (mSftp != null) {
            mSftp.chmod(path, mode, generalCallback);
        }
    }

    @Override
    public void connect() {
        connect(mSshOptions);
    }

    @Override
    public CliType getCliType() {
        return mCliType;
    }

    @Override
    public List<String> getHistoryCommands() {
        return mHistoryCommands;
    }

    @Override
    public com.valmenex.terminal.transport.base.TransportLogger getLogger() {
        return mSshLogger;
    }

    @Override
    public OsType getOSType() {
        return mOSType;
    }

    @Override
    public PortForwardingOptions getPortForwardingOptions() {
        return mPortForwardingOptions;
    }

    /**
     * Returns null until SFTP has been reported ready, so callers must handle a missing
     * controller.
     */
    public IFileStreamController getSftpFileReader(String path, IReadFileCallback callback) {
        if (mSftp != null) {
            return mSftp.getFileReader(path, callback);
        } else {
            return null;
        }
    }

    public IFileStreamController getSftpFileWriter(String path, int mode, IWriteFileCallback callback) {
        if (mSftp != null) {
            return mSftp.getFileWriter(path, mode, callback);
        } else {
            return null;
        }
    }

    public SftpOptions getSftpOptions() {
        return mSftpOptions;
    }

    public ShellOptions getShellOptions() {
        return mShellOptions;
    }

    @Override
    public boolean isConnected() {
        return mSshOptions.isConnected();
    }

    @Override
    public void listPath(String path, IListDirCallback listDirCallback) {
        if (mSftp != null) {
            mSftp.listDir(path, listDirCallback);
        }
    }

    @Override
    public void makeSftpDirectory(String path, IGeneralCallback callback) {
        Logger.log("--- makeSftpDirectory path %s", path);
        if (mSftp != null) {
            // 511 decimal equals octal 0777, the mode named in the field's comment.
            mSftp.makeDir(path, DIRECTORY_PERMISSIONS, callback);
        }
    }

    /**
     * Shell takes precedence over port forwarding; only one of the two starts. SFTP starts
     * independently of both. Example: shell and SFTP options set gives a shell plus SFTP and no
     * port forwarding.
     */
    @Override
    public void onConnected() {
        if (mShellOptions != null) {
            shell(mShellOptions);
        } else if (mPortForwardingOptions != null) {
            portForwarding(mPortForwardingOptions.getRuleType(), mPortForwardingOptions);
        }
        if (mSftpOptions != null) {
            sftp(mSftpOptions);
        }

        // Queued exec commands start automatically only on a connection with no shell, forwarding
        // or SFTP options; otherwise they wait for runExecCommands.
        if(mShellOptions == null && mPortForwardingOptions == null && mSftpOptions == null && mExecCommandsQueue.size() >0) {
            runExecCommand(mExecCommandsQueue.poll());
        }
    }

    @Override
    public void onDisconnected() {
        if (mSftp != null) {
            mSftp.dispose();
        }
        dispose();
    }

    @Override
    public void onSftpReady(int error, Sftp sftp) {
        Logger.log("--- Sftp is ready. Error: %s", SftpOptions.getErrorByCode(error));
        // Zero means success; only then is the Sftp stored. The state listener is dereferenced
        // without a check, so setOnSftpStateChanged must be called before SFTP is started.
        if (error == 0) {
            mSftp = sftp;
            mOnSftpStateChanged.onReady();
        } else {
            mOnSftpStateChanged.onFailed();
        }
    }

    @Override
    public void removeFileOrDirectory(boolean isSelectedFileDir, String selectedPath, IGeneralCallback callback) {
        Logger.log("--- removeFileOrDirectory path %s isDir: %s", selectedPath, isSelectedFileDir);
        if (mSftp != null) {
            if (isSelectedFileDir) {
                mSftp.removeDir(selectedPath, callback);
            } else {
                mSftp.removeFile(selectedPath, callback);
            }
        }
    }

    public void rename(String oldPath, String newPath, IGeneralCallback callback) {
        if (mSftp != null) {
            mSftp.rename(oldPath, newPath, callback);
        }
    }

    public void requestMetaData(com.valmenex.terminal.transport.ssh.callbacks.FinishedCallback onMetaDataFinishedCallback) {
        // Stores the callback that fires when the exec-command chain ends, whether by running out
        // of commands or by a close-after-execute command.
        mOnExecCommandFinished = onMetaDataFinishedCallback;
    }

    public void requestRealPath(String path, IReadLinkCallback callback) {
        Logger.log("--- requestSftpHomePath");
        if (mSftp != null) {
            mSftp.realPath(path, callback);
        } else {
            Logger.log("------ error requestSftpHomePath: SFTP is not ready");
        }
    }

    public void requestStat(String path, IStatCallback callback) {
        Logger.log("--- mSftp RequestStat for path: %s", path);
        if (mSftp != null) {
            mSftp.stat(path, callback);
        }
    }

    @Override
    public void resizeTerminal(int columns, int rows) {
        if (mShellOptions != null) {
            mShellOptions.resizeTerminal(columns, rows);
        }
    }

    @Override
    public void runExecCommands() {
        runExecCommand(mExecCommandsQueue.poll());
    }

    @Override
    public void setCliType(CliType cliType) {
        mCliType = cliType;
    }

    @Override
    public void setEnvVariables(Map<String, String> envVariables) {
        mEnvVariables = envVariables;
    }

    public Map<String, String> getEnvVariables() {
        return mEnvVariables;
    }

    @Override
    public void setExecCommandsQueue(List<ExecCommand> execCommandsQueue) {
        // Replaces any pending commands and keeps the list's iteration order; a command already
        // running is unaffected.
        mExecCommandsQueue.clear();

        for (ExecCommand command : execCommandsQueue) {
            mExecCommandsQueue.offer(command);
        }
    }

    @Override
    public void setOSType(OsType osType) {
        mOSType = osType;
    }

    @Override
    public void setOnClientDataChanged(com.valmenex.terminal.transport.ssh.listeners.DataListener dataListener) {
        // Requires setShellOptions to have been called first, as mShellOptions is used without a
        // null check.
        mShellOptions.setOnClientDataChanged(dataListener);
    }

    @Override
    public void setOnClientStateChangedListener(com
            .valmenex
            .terminal
            .transport
            .ssh
            .listeners.ConnectionListener listener) {

        mSshOptions.setOnClientStateChangedListener(listener);
    }

    @Override
    public void setOnExecCommandResultListener(ResultCallback onExecResultListener) {
        mOnExecCommandResultListener = onExecResultListener;
    }

    @Override
    public void setOnSftpStateChanged(OnSftpStateChanged onSftpStateChanged) {
        mOnSftpStateChanged = onSftpStateChanged;
    }

    public void setPortForwardingOptions(PortForwardingOptions portForwardingOptions) {
        mPortForwardingOptions = portForwardingOptions;
    }

    @Override
    public void setSftpOptions(SftpOptions sftpOptions) {
        mSftpOptions = sftpOptions;
        // Links the options back to this client before they are used in onConnected.
        mSftpOptions.setSftpClient(this);
    }

    @Override
    public void setShellOptions(ShellOptions shellOptions) {
        mShellOptions = shellOptions;
    }

    @Override
    public void updateHistoryCommands(List<String> historyList) {
        // Refills the same list instance, so a list previously returned by getHistoryCommands sees
        // the new contents.
        mHistoryCommands.clear();
        mHistoryCommands.addAll(historyList);
    }

    @Override
    public void write(byte[] data) {
        if (mShellOptions != null) {
            mShellOptions.write(data);
        }
    }
}
