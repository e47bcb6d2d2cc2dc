package com.valmenex.terminal;

/**
 * The action chosen for a gesture or a volume key, as stored in preferences ("Disabled" when
 * none).
 */
public class TerminalAction {

    private static final String DISABLED = "Disabled";

    private final String value;

    public TerminalAction(String prefValue) {
        this.value = prefValue == null ? DISABLED : prefValue;
    }

    public String getValue() {
        return value;
    }
}
