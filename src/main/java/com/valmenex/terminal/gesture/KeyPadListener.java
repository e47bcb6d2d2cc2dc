package com.valmenex.terminal.gesture;

/**
 * Receives the keys and view changes produced by touch gestures.
 */
public interface KeyPadListener {

    void sendUpArrow();

    void sendDownArrow();

    void sendLeftArrow();

    void sendRightArrow();

    void sendPageUp();

    void sendPageDown();

    void sendHome();

    void sendEnd();

    /**
     * A pinch: a factor above 1 enlarges the font, below 1 shrinks it.
     */
    void onPinchScale(float scale);

    /**
     * A vertical drag of rows lines: positive rows move back into the scrollback, negative rows
     * towards the live screen.
     */
    void onSelectionScroll(int rows, boolean down);
}
