/*
 * Works out a pinch or a one-finger drag from the raw touch events and then hands every event to
 * the view unchanged. An ACTION_DOWN fixes an anchor point that later moves forward as each row or
 * arrow key is used, so each step is measured from the last action. The dragging and scaling flags
 * are cleared on every down, up and cancel event, and isLongPressEnabled reads them. When
 * scrolling is on it takes priority over selection scrolling.
 */
package com.valmenex.terminal.gesture;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.valmenex.terminal.view.TerminalStatusListener;
import com.valmenex.terminal.view.TerminalView;

/**
 * Touch listener of the terminal view. A pinch changes the font size. A one-finger drag either
 * sends arrow keys (gesture mode, scroll enabled) or scrolls through the scrollback (selection
 * enabled). Every event is then passed on to the view's onTouchEvent, so taps, long presses and
 * copy-mode touches still reach its gesture detector and selection.
 */
public class TouchHandler implements View.OnTouchListener {

    /**
     * The combined pinch factor has to leave the range 0.9 to 1.1 before the view is told.
     */
    private static final float PINCH_STEP = 0.1f;
    /**
     * Converted to pixels in the constructor; at density 2 the slop is 16 px.
     */
    private static final float TOUCH_SLOP_DP = 8f;

    private final TerminalView view;
    private final ScaleGestureDetector scaleDetector;
    private final float touchSlop;
    private final float rowHeight;
    private TerminalStatusListener statusListener;

    private boolean longPressGranted = true;
    private boolean scrollEnabled;
    private boolean selectionEnabled = true;
    private int swipeTimerTick;

    private float anchorX;
    private float anchorY;
    private boolean dragging;
    private boolean scaling;
    /**
     * Multiplied on each onScale call, and reset to 1 when a pinch starts and after each report.
     */
    private float scaleFactor = 1f;
    /**
     * Uptime in milliseconds of the last arrow key a swipe sent; it is compared with
     * swipeTimerTick.
     */
    private long lastKeyTime;

    public TouchHandler(TerminalView view, Context context, TerminalStatusListener statusListener,
                        float density, float charHeightPx) {
        this.view = view;
        this.statusListener = statusListener;
        this.touchSlop = TOUCH_SLOP_DP * density;
        // When the character height is not yet known (0 or less), the touch slop is used instead,
        // which keeps the row division in onDrag from dividing by zero.
        this.rowHeight = charHeightPx > 0 ? charHeightPx : touchSlop;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                scaleFactor = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleFactor *= detector.getScaleFactor();
                // For example, factors of 1.05 and then 1.06 multiply to 1.113, which passes 1.1;
                // the view gets 1.113 and the product starts again at 1.
                if (scaleFactor > 1f + PINCH_STEP || scaleFactor < 1f - PINCH_STEP) {
                    TouchHandler.this.view.onPinchScale(scaleFactor);
                    scaleFactor = 1f;
                }
                return true;
            }
        });
    }

    public boolean isLongPressEnabled() {
        // A long press is refused while a drag or a pinch is in progress.
        return longPressGranted && selectionEnabled && !dragging && !scaling;
    }

    public void setLongPressGranted(boolean granted) {
        longPressGranted = granted;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setSelectionEnabled(boolean enabled) {
        selectionEnabled = enabled;
    }

    public void setStatusListener(TerminalStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Minimum time in milliseconds between two arrow keys sent by one swipe.
     */
    public void setSwipeTimerTick(int ms) {
        // A negative value is clamped to 0, which turns off throttling.
        swipeTimerTick = Math.max(0, ms);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector is fed first, so onScaleBegin can set scaling before the MOVE case
        // checks it.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                anchorX = event.getX();
                anchorY = event.getY();
                dragging = false;
                scaling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with two or more fingers, and moves after a pinch started, are not treated
                // as drags.
                if (!scaling && event.getPointerCount() == 1) {
                    onDrag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                scaling = false;
                break;
            default:
                break;
        }
        // The event is always passed on and always consumed, whatever the drag handling did.
        v.onTouchEvent(event);
        return true;
    }

    private void onDrag(MotionEvent event) {
        float dx = event.getX() - anchorX;
        float dy = event.getY() - anchorY;
        // Small movements within the slop are ignored until the first larger one; after that every
        // move is handled.
        if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
            return;
        }
        // While a selection is being made, drags belong to it.
        if (view.getTerminalSelectionManager() != null && view.getTerminalSelectionManager().isActive()) {
            return;
        }
        if (scrollEnabled) {
            dragging = true;
            sendSwipeKey(dx, dy, event);
        } else if (selectionEnabled) {
            dragging = true;
            // The cast cuts toward zero: dy = 50 with rowHeight = 20 gives 2 rows, and anchorY
            // moves 40 px, so the leftover 10 px count toward the next row. A dy of -50 gives -2.
            int rows = (int) (dy / rowHeight);
            if (rows != 0) {
                view.onSelectionScroll(rows, false);
                anchorY += rows * rowHeight;
            }
            // Only vertical travel is used in this mode, so the horizontal anchor just follows the
            // finger.
            anchorX = event.getX();
        }
    }

    private void sendSwipeKey(float dx, float dy, MotionEvent event) {
        // A key needs at least one row height of travel; with a 16 px slop and 40 px rows, that is
        // 40 px.
        float step = Math.max(touchSlop, rowHeight);
        if (Math.abs(dx) < step && Math.abs(dy) < step) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Uptime is monotonic, so wall-clock changes do not affect this delay.
        if (now - lastKeyTime < swipeTimerTick) {
            return;
        }
        lastKeyTime = now;
        String key;
        // The larger axis wins, and a tie goes to the vertical branch; dx = 30 with dy = -30 sends
        // Up.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                view.sendRightArrow();
                key = "Right";
            } else {
                view.sendLeftArrow();
                key = "Left";
            }
        } else if (dy > 0) {
            view.sendDownArrow();
            key = "Down";
        } else {
            view.sendUpArrow();
            key = "Up";
        }
        // Moving the anchor means the next key needs another full step of travel from this point.
        anchorX = event.getX();
        anchorY = event.getY();
        // The listener is optional, and the key is still sent without one.
        if (statusListener != null) {
            statusListener.onKeyPressed(key);
        }
    }
}
