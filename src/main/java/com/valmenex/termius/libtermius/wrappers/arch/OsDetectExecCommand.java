/*
 * Probes the remote OS with a POSIX shell script and records the parsed OS type on the client. If
 * the exit code is 127, onResponse returns false and leaves the OS type unset. The alternative is
 * RouterOsDetectExecCommand, built to carry this command's close flag and client.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.parser.TerminalOutputParser;

public class OsDetectExecCommand extends ExecCommand {

    private static final String OS_DETECT_SCRIPT = "HISTFILE=;SA_OS_TYPE=\"Linux\"\n" +
            "REAL_OS_NAME=`uname`\n" +
            "if [ \"$REAL_OS_NAME\" != \"$SA_OS_TYPE\" ] ;\n" +
            "then\n" +
            "\techo `uname` \n" +
            "else\n" +
            "DISTRIB_ID=\\\"`cat /etc/*release`\\\"\n" +
            "\techo $REAL_OS_NAME;\n" +
            "\techo $DISTRIB_ID;\n" +
            "fi;\n" +
            "exit;\n";
    private static final String RESPONSE_BAD_COMMAND = "bad command";

    public OsDetectExecCommand() {

    }

    public OsDetectExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        // The fallback inherits this command's close flag and client, so its result is recorded on
        // the same client.
        RouterOsDetectExecCommand command = new RouterOsDetectExecCommand(closeAfterExecute());
        command.setLibTermiusSshClient(mLibTermiusSshClient);
        return command;
    }

    @Override
    public String getCommand() {
        return OS_DETECT_SCRIPT;
    }

    @Override
    public boolean onResponse(int exitCode, String buffer) {
        // Exit code 127 means the shell could not find the command, so the output is not parsed.
        if (exitCode == 127) {
            return false;
        }

        if (mLibTermiusSshClient != null) {
            mLibTermiusSshClient.setOSType(TerminalOutputParser.parseOsType(buffer));
        }
        return true;
    }

}
