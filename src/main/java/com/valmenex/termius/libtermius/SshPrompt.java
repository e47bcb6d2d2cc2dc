package com.valmenex.termius.libtermius;

/**
 * One prompt of a keyboard-interactive round.
 */
public final class SshPrompt {

    private final String mText;
    private final boolean mEcho;

    public SshPrompt(String text, boolean echo) {
        mText = text;
        mEcho = echo;
    }

    public String getText() {
        return mText;
    }

    /**
     * Whether the server allows the answer to be shown while typed.
     */
    public boolean isEcho() {
        return mEcho;
    }
}
