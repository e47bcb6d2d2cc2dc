package com.valmenex.terminal;

/**
 * A key press from the extra key rows: either a special terminal key or one of the common
 * characters and control combinations.
 */
public class KeyEvent {

    public enum Type {
        Terminal_Key, Other_Key
    }

    public enum KeyCode {
        Tab, Colon, Dot, Slash, Space, Dollar, Minus, Question, CtrlC, CtrlL, CtrlX, CtrlZ
    }

    private final Type type;
    private final TerminalKey terminalKey;
    private final KeyCode keyCode;

    public KeyEvent(TerminalKey terminalKey) {
        this.type = Type.Terminal_Key;
        this.terminalKey = terminalKey;
        this.keyCode = null;
    }

    public KeyEvent(KeyCode keyCode) {
        this.type = Type.Other_Key;
        this.terminalKey = null;
        this.keyCode = keyCode;
    }

    public Type getType() {
        return type;
    }

    public TerminalKey getTerminalKey() {
        return terminalKey;
    }

    public KeyCode getKeyCode() {
        return keyCode;
    }
}
