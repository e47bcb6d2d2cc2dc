/*
 * Carries one exec command string. When the exec finishes, it turns the stdout bytes into
 * characters and forwards them with the exit status to an OnExecDataChanged listener, which must
 * be set before onComplete runs.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.OnExecDataChanged;

import java.io.UnsupportedEncodingException;

public class ExecOptions implements SshClient.IExecOptions {

    private String mCommand;
    private OnExecDataChanged mExecDataChanged;

    public ExecOptions(String command) {
        mCommand = command;
    }

    @Override
    public String getCommand() {
        return mCommand;
    }

    @Override
    public void onComplete(int exitStatus, byte[] stdoutData) {
        String response = "";

        try {
            // Every Java platform must support UTF-8, so the catch should not trigger. If it did,
            // an empty response would be forwarded.
            response = new String(stdoutData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mExecDataChanged.onExecData(exitStatus, response.toCharArray());
    }

    public void setExecDataChanged(OnExecDataChanged execDataChanged) {
        mExecDataChanged = execDataChanged;
    }
}
