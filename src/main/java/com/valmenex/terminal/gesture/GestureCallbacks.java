package com.valmenex.terminal.gesture;

import android.view.MotionEvent;

/**
 * Taps and long presses recognised on the terminal view.
 */
public interface GestureCallbacks {

    void notifyDoubleTap();

    void notifySingleTapConfirmed(MotionEvent e);

    void notifyLongPress(MotionEvent e);
}
