/*
 * Runs a caller-supplied command and hands its output to a ResultCallback, whose boolean becomes
 * the onResponse result. The exit code is ignored, and with no callback the result is false.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.transport.ssh.callbacks.ResultCallback;

public class StartMoshExecCommand extends ExecCommand {

    private String mCommand;
    private ResultCallback mMoshCommandResultListener;

    public StartMoshExecCommand(String command, boolean closeAfterExecute, ResultCallback mMoshCommandResultListener) {
        super(closeAfterExecute);
        mCommand = command;
        this.mMoshCommandResultListener = mMoshCommandResultListener;
    }

    @Override
    public String getCommand() {
        return mCommand;
    }

    @Override
    public boolean onResponse(int exitCode, String buffer) {
        if (mMoshCommandResultListener != null) {
            return mMoshCommandResultListener.onResult(buffer);
        }

        return false;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }
}
