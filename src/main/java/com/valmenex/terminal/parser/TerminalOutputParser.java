package com.valmenex.terminal.parser;

import com.valmenex.terminal.transport.ssh.hosts.cli.CliType;
import com.valmenex.terminal.transport.stub.types.OsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Reads the output of the host detection commands run over exec channels.
 */
public final class TerminalOutputParser {

    private TerminalOutputParser() {
    }

    /**
     * The shell from the output of "echo $SHELL", e.g. "/bin/bash".
     */
    public static CliType parseCliType(String output) {
        if (output == null) {
            return CliType.unknown;
        }
        String path = output.trim();
        int slash = path.lastIndexOf('/');
        String name = path.substring(slash + 1).toLowerCase(Locale.US);
        for (CliType type : CliType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return CliType.unknown;
    }

    /**
     * The operating system from the output of uname (followed by the /etc/*release text on
     * Linux), or from the RouterOS platform name.
     */
    public static OsType parseOsType(String output) {
        if (output == null || output.trim().isEmpty()) {
            return OsType.Unknown;
        }
        String text = output.trim().toLowerCase(Locale.US);
        if (text.contains("mikrotik")) {
            return OsType.RouterOS;
        }
        String kernel = text.split("\\s+", 2)[0];
        if (kernel.equals("darwin")) {
            return OsType.Darwin;
        }
        if (kernel.equals("freebsd")) {
            return OsType.FreeBSD;
        }
        if (kernel.equals("openbsd")) {
            return OsType.OpenBSD;
        }
        if (kernel.equals("netbsd")) {
            return OsType.NetBSD;
        }
        if (kernel.equals("sunos")) {
            return OsType.SunOS;
        }
        if (kernel.startsWith("cygwin")) {
            return OsType.Cygwin;
        }
        if (!kernel.equals("linux")) {
            return OsType.Unknown;
        }
        // Derived distributions name their parent in ID_LIKE, so the more specific names come
        // first.
        if (text.contains("amazon linux") || text.contains("amzn")) {
            return OsType.Amazon;
        }
        if (text.contains("centos")) {
            return OsType.CentOS;
        }
        if (text.contains("red hat") || text.contains("rhel")) {
            return OsType.RedHat;
        }
        if (text.contains("fedora")) {
            return OsType.Fedora;
        }
        if (text.contains("ubuntu")) {
            return OsType.Ubuntu;
        }
        if (text.contains("raspbian")) {
            return OsType.Raspbian;
        }
        if (text.contains("debian")) {
            return OsType.Debian;
        }
        if (text.contains("suse")) {
            return OsType.SUSE;
        }
        if (text.contains("arch linux") || text.contains("id=arch")) {
            return OsType.Arch;
        }
        if (text.contains("gentoo")) {
            return OsType.Gentoo;
        }
        if (text.contains("alpine")) {
            return OsType.Alpine;
        }
        return OsType.Linux;
    }

    /**
     * Commands of a .bash_history or .zsh_history file, in file order. Zsh extended entries
     * (": start:elapsed;command") are reduced to the command; blank lines and bash timestamp
     * comments are skipped.
     */
    public static Collection<String> parseHistoryCommands(String output) {
        List<String> commands = new ArrayList<>();
        if (output == null) {
            return commands;
        }
        for (String line : output.split("\r?\n")) {
            String command = line;
            if (command.startsWith(": ")) {
                int separator = command.indexOf(';');
                if (separator < 0) {
                    continue;
                }
                command = command.substring(separator + 1);
            } else if (command.matches("#\\d+")) {
                continue;
            }
            command = command.trim();
            if (!command.isEmpty()) {
                commands.add(command);
            }
        }
        return commands;
    }
}
