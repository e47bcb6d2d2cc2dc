/*
 * Terminal types paired with their terminal-name strings. fromValue matches a name
 * case-insensitively, so "XTERM-256COLOR" gives XTERM256.
 */
package com.valmenex.terminal.transport.stub.types;

public enum TerminalType {
	VANILLA("vanilla"),
    VT100("vt100"),
    XTERM("xterm"),
    XTERM256("xterm-256color");

    private String value;

    private TerminalType(String type) {
        this.value = type;
    }

    public static TerminalType fromValue(String type) {
        for (TerminalType terminalType : TerminalType.values()) {
            if (terminalType.getValue().equalsIgnoreCase(type)) {
                return terminalType;
            }
        }
        // Any unmatched name, including null, falls back to VT100 rather than failing.
        return VT100;
    }

    public String getValue() {
        return value;
    }
}
