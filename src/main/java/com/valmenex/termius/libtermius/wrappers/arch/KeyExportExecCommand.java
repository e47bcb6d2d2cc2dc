/*
 * Builds a command from a template by filling its $1, $2 and $3 placeholders, and treats any exit
 * code except 127 as success.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

public class KeyExportExecCommand extends ExecCommand {

    private String mCommand;

    public KeyExportExecCommand() {

    }

    public KeyExportExecCommand(String command, String direction,
                                String filename, String data,
                                boolean closeAfterExecute) {
        super(closeAfterExecute);
        // Each replace swaps every occurrence in sequence. For example, "cp $1 $2" with "a" and
        // "b" gives "cp a b". Because the replacements are chained, a direction value that
        // contains "$2" is itself replaced by the filename.
        mCommand = command
                .replace("$1", direction)
                .replace("$2", filename)
                .replace("$3", data);
    }

    @Override
    public String getCommand() {
        return mCommand;
    }

    @Override
    public boolean closeAfterExecute() {
        // Always reports true, ignoring the flag passed to the constructor.
        super.closeAfterExecute();
        return true;
    }

    @Override
    public boolean onResponse(int exitCode, String buffer) {
        // 127 is the shell's command-not-found status, so only that code counts as failure.
        return (exitCode != 127) ? true : false;
    }

    @Override
    public ExecCommand getAlternativeExecCommand() {
        return null;
    }
}
