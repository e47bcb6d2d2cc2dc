/*
 * Runs a one-shot script that prints the remote login shell, then stores the parsed shell type on
 * the attached client.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.parser.TerminalOutputParser;

public class CliDetectExecCommand extends ExecCommand {
    /**
     * Clearing HISTFILE keeps the probe out of the saved shell history, and the script exits right
     * after printing $SHELL.
     */
    private static final String SHELL_TYPE_DETECT_SCRIPT = "HISTFILE=;echo $SHELL;\nexit;\n";

    public CliDetectExecCommand() {}

    public CliDetectExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    @Override
    public String getCommand() {
        return SHELL_TYPE_DETECT_SCRIPT;
    }

    @Override
    public boolean onResponse(int exitCode, String buffer) {
        if (mLibTermiusSshClient != null) {
            mLibTermiusSshClient.setCliType(TerminalOutputParser.parseCliType(buffer));
        }

        // Always returns false, whether or not a client was attached to receive the parsed type.
        return false;
    }
}
