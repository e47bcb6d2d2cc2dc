/*
 * Draws a session's screen as a thumbnail. On each frame, onDraw calls prepareRender to recompute
 * the scale from the view width and the session's width in pixels. It then shifts past the
 * padding, scales the canvas and lets the emulator draw at the origin.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.valmenex.terminal.render.Emulator;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;

/**
 * Thumbnail of a running session: the session's screen drawn scaled down to the view width.
 */
public class TerminalPreviewView extends AbsTerminalView {

    private float scale = 1f;

    public TerminalPreviewView(Context context) {
        super(context);
    }

    public TerminalPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TerminalPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Computes the scale that fits the session's columns into the view width.
     */
    @Override
    protected void prepareRender() {
        // Resets the scale first so that any early return below draws at full size rather than
        // with a stale scale.
        scale = 1f;
        TerminalSession session = getCurrentTerminalSession();
        if (session == null || session.getEmulator() == null) {
            return;
        }
        Emulator emulator = session.getEmulator();
        TerminalSettings settings = emulator.getSettings();
        int width = getTerminalWidth();
        if (settings == null || width <= 0) {
            return;
        }
        // For example, 80 columns at 12 px per cell make 960 px, and a 240 px wide view gives a
        // scale of 0.25.
        int contentWidth = emulator.getColumns() * settings.getCellWidth();
        // Guards the division against zero columns or a zero cell width.
        if (contentWidth > 0) {
            scale = (float) width / contentWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || !hasTerminalSession()) {
            return;
        }
        prepareRender();
        // save and restore keep the translate and scale from leaking into later drawing on this
        // canvas.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.scale(scale, scale);
        getCurrentTerminalSession().getEmulator().draw(canvas, 0, 0);
        canvas.restore();
    }
}
