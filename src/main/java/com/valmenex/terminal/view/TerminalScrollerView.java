/*
 * Draws a thin, fading scrollbar for a terminal session. Track and thumb sizes come from the
 * emulator's visible rows, history rows and scroll counter. Each onDraw lowers both alphas and,
 * until both reach zero, schedules another redraw 100 ms later. reset restores full opacity and
 * starts the fade again.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valmenex.terminal.render.Emulator;
import com.valmenex.terminal.session.TerminalSession;

/**
 * Simple self-hiding scrollbar.
 */
public class TerminalScrollerView extends View {

    private int color = Color.GRAY;
    /**
     * Track and thumb start at 51 and 153 out of 255. The thumb fades 3 per step and the track 1,
     * so both reach 0 together after 51 draws, about 5.1 s.
     */
    private int trackAlpha = 51;
    private int thumbAlpha = 153;
    private int thumbFadeSpeed = 3;
    private int fadeStep = 1;
    /**
     * Margin in pixels, applied at the right edge and at both the top and bottom of the track.
     */
    private float margin = 10;
    private float density;
    private Paint thumbPaint = new Paint();
    private Paint trackPaint = new Paint();
    private TerminalSession terminalSession;

    public TerminalScrollerView(Context context) {
        super(context);
        loadDensity();
    }

    public TerminalScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDensity();
    }

    /*
     * Constructor
     */

    public TerminalScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDensity();
    }

    /*
     * Draws the ScrollBar track. Called from {@link #onDraw}
     */

    private void drawTrack(Canvas canvas, float trackWidth, float trackHeight) {
        int trackColor = Color.argb(trackAlpha, Color.red(color), Color.green(color), Color.blue(color));
        trackPaint.setColor(trackColor);
        // Moves the canvas origin to the track's top-left corner. drawThumb draws in this
        // translated space, so it must be called after drawTrack.
        canvas.translate(getWidth() - trackWidth - margin, margin);
        canvas.drawRect(0, 0, trackWidth, trackHeight - 2 * margin, trackPaint);
    }

    /*
     * Draws the ScrollBar thumb. Called from {@link #onDraw}
     */

    private void drawThumb(Canvas canvas, float trackWidth, float thumbTop, float thumbHeight) {
        int thumbColor = Color.argb(thumbAlpha, Color.red(color), Color.green(color), Color.blue(color));
        thumbPaint.setColor(thumbColor);
        // The thumb is shortened by two margins, the same as the track.
        canvas.drawRect(0, thumbTop, trackWidth, thumbTop + thumbHeight - 2 * margin, thumbPaint);
    }

    /*
     * Loads the screen's density. Called at creation.
     */

    private void loadDensity() {
        density = getResources().getDisplayMetrics().density;
    }

    /*
     * Updates the fading properties. Called from {@link #onDraw}.
     */

    private boolean updateFade() {
        // The alphas here fall exactly to 0, because 51 and 153 are multiples of their steps; the
        // else branches then hold them at 0.
        if (trackAlpha > 0) {
            trackAlpha-=fadeStep;
        } else {
            trackAlpha = 0;
        }

        if (thumbAlpha > 0) {
            thumbAlpha-=fadeStep * thumbFadeSpeed;
        } else {
            thumbAlpha = 0;
        }

        return (thumbAlpha == 0 && trackAlpha == 0);
    }

    /*
     * Restores full opacity and redraws the scrollbar
     */
    public void reset() {
        trackAlpha = 51;
        thumbAlpha = 153;
        postInvalidate();
    }

    /*
     * Draws the scrollbar
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a session with an emulator is set.
        if (terminalSession == null || terminalSession.getEmulator() == null) {
            return;
        }

        Emulator emulator = terminalSession.getEmulator();

        float scrollableAreaHeight = emulator.getVisibleRows();
        float totalHeight = scrollableAreaHeight + emulator.getHistoryRows();

        float topBorder = (float) emulator.getScrollCounter();

        float trackHeight = getMeasuredHeight();

        // Example: 24 visible rows plus 76 history rows give a total of 100. With a scroll counter
        // of 38 and a 500 px track, thumbTop is 190 and thumbHeight is 120.
        float thumbTop = topBorder * trackHeight / totalHeight;

        float thumbHeight = scrollableAreaHeight * trackHeight / totalHeight;

        // Both branches draw the same frame. Only an unfinished fade schedules another redraw, so
        // once faded the bar stays hidden until reset or another invalidation.
        if (updateFade()) {
            drawTrack(canvas, 5, trackHeight);
            drawThumb(canvas, 5, thumbTop, thumbHeight);
        } else {
            drawTrack(canvas, 5, trackHeight);
            drawThumb(canvas, 5, thumbTop, thumbHeight);

            postInvalidateDelayed(100);
        }
    }

    /**
     * Only stores the session; the next draw picks it up.
     */
    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
    }
}
