package com.server.auditor.ssh.client.utils;

/**
 * A fingerprint swipe for the terminal screen, posted on the bus by FingerprintGestureService;
 * the gesture is one of FingerprintGestureController's FINGERPRINT_GESTURE_SWIPE_* values.
 */
public class TerminalEvent {
    private final int gesture;

    public TerminalEvent(int gesture) {
        this.gesture = gesture;
    }

    public int getGesture() {
        return gesture;
    }
}
