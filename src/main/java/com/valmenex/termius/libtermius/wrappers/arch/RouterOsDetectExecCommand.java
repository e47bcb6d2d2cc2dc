/*
 * Sends a single-line platform query as OsDetectExecCommand's fallback and runs its output through
 * the same OS-type parser. onResponse returns true even with no client attached, and there is no
 * further fallback.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import com.valmenex.terminal.parser.TerminalOutputParser;

public class RouterOsDetectExecCommand extends ExecCommand {
    private static final String ROUTER_OS_DETECT_SCRIPT = ":put [/system resource get platform]";

    public RouterOsDetectExecCommand() {}

    public RouterOsDetectExecCommand(boolean closeAfterExecute) {
        super(closeAfterExecute);
    }

    public ExecCommand getAlternativeExecCommand() {
        return null;
    }

    public String getCommand() {
        return ROUTER_OS_DETECT_SCRIPT;
    }

    public boolean onResponse(int exitCode, String response) {
        if (mLibTermiusSshClient != null) {
            mLibTermiusSshClient.setOSType(TerminalOutputParser.parseOsType(response));
        }
        return true;
    }
}
