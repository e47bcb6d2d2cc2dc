package com.valmenex.terminal.input;

/**
 * Observes what the user types into a session and what the host prints (the autocomplete side).
 */
public interface InputListener {

    void setPositionProvider(CursorProvider provider);

    /**
     * The host printed output.
     */
    void onOutput();

    /**
     * One typed character at the linear cursor position; true consumes it so it is not sent.
     */
    boolean onKeyChar(char c, int position);

    void onKeys(char[] chars, int position);

    /**
     * The view changed (scroll, font size) and any hint must be recomputed.
     */
    void onInput();
}
