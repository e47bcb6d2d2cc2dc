/*
 * Reads the remote history file that matches the client's shell type and hands the parsed commands
 * back to the client. The shell type must already be set on the client, for example by
 * CliDetectExecCommand. The client must be attached before getCommand is called.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.parser.TerminalOutputParser;
import com.valmenex.terminal.transport.ssh.hosts.cli.CliType;

import java.util.ArrayList;

public class FetchHistoryExecCommand extends ExecCommand {

    /**
     * The paths are relative, so the file is read from the remote session's working directory.
     */
    private static final String BASH_HISTORY_SCRIPT = "cat .bash_history;\n" +
            "sleep .3;\n";

    private static final String ZSH_HISTORY_SCRIPT = "cat .zsh_history;\n" +
            "sleep .3;\n";

    public FetchHistoryExecCommand() {

    }

    public FetchHistoryExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    @Override
    public String getCommand() {
        if (mLibTermiusSshClient != null) {
            // Any type other than CliType.bash, including null, falls back to the zsh history
            // file.
            return (mLibTermiusSshClient.getCliType() == CliType.bash) ? BASH_HISTORY_SCRIPT : ZSH_HISTORY_SCRIPT;
        }

        // With no client attached there is no command text to send.
        return null;
    }

    @Override
    public boolean onResponse(int exitCode, String buffer) {
        if (mLibTermiusSshClient != null) {
            ArrayList<String> commands = new ArrayList<>(TerminalOutputParser.parseHistoryCommands(buffer));
            mLibTermiusSshClient.updateHistoryCommands(commands);
        }
        // Always returns false, with or without a client.
        return false;
    }
}
