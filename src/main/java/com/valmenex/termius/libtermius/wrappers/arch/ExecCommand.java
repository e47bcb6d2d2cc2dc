/*
 * Base for remote commands run over an exec channel. A subclass supplies the command text, judges
 * the exit code and output in onResponse, and may offer a fallback command. The client is injected
 * after construction and stays null until setLibTermiusSshClient is called.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;

public abstract class ExecCommand {

    private boolean mCloseAfterExecute = false;
    protected LibTermiusSshClient mLibTermiusSshClient = null;

    /**
     * Constructors are package-private, so only classes in this package can subclass it. The
     * no-arg form leaves close-after-execute false.
     */
    ExecCommand() {
        this(false);
    }

    ExecCommand(boolean closeAfterExecute) {
        mCloseAfterExecute = closeAfterExecute;
    }

    public abstract String getCommand();

    public boolean closeAfterExecute() {
        return mCloseAfterExecute;
    }

    public abstract boolean onResponse(int exitCode, String response);

    public abstract ExecCommand getAlternativeExecCommand();

    public void setLibTermiusSshClient(LibTermiusSshClient libTermiusSshClient) {
        mLibTermiusSshClient = libTermiusSshClient;
    }
}
