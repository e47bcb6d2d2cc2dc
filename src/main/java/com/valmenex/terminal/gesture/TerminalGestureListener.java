/*
 * Forwards Android GestureDetector callbacks to an optional GestureCallbacks receiver, passing on
 * only double taps, confirmed single taps and long presses. Every other gesture is handled here by
 * its return value alone, which tells the detector whether the event was consumed.
 */
package com.valmenex.terminal.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TerminalGestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * Null until setListener is called; each notify helper checks it, so gestures before then are
     * dropped.
     */
    private GestureCallbacks listener;

    private void notifyDoubleTap() {
        if (listener != null) {
            listener.notifyDoubleTap();
        }
    }

    private void notifySingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
            listener.notifySingleTapConfirmed(e);
        }
    }

    private void notifyLongPress(MotionEvent e) {
        if (listener != null) {
            listener.notifyLongPress(e);
        }
    }

    public void setListener(GestureCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        notifyDoubleTap();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Consumes the events within a double tap without forwarding them.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Reports the down event as not consumed.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Flings are consumed but trigger no action.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        notifyLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The detector calls this only once no second tap follows, so a tap is never reported both
        // ways.
        notifySingleTapConfirmed(e);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
