package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar under the password field showing a zxcvbn score (0 = weakest, 4 = strongest): the
 * filled part grows with the score and goes from red to green.
 */
public class PasswordStrengthBar extends View {

    private static final int MAX_SCORE = 4;
    private static final int[] COLORS = {
            Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0xFB, 0x8C, 0x00), Color.rgb(0xFD, 0xD8, 0x35),
            Color.rgb(0x7C, 0xB3, 0x42), Color.rgb(0x43, 0xA0, 0x47)
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strength = -1;

    public PasswordStrengthBar(Context context) {
        super(context);
    }

    public PasswordStrengthBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordStrengthBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scores outside 0..4 are clamped; null clears the bar.
     */
    public void setStrength(Integer score) {
        strength = score == null ? -1 : Math.max(0, Math.min(MAX_SCORE, score));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strength < 0) {
            return;
        }
        paint.setColor(COLORS[strength]);
        float right = getWidth() * (strength + 1) / (float) (MAX_SCORE + 1);
        canvas.drawRect(0, 0, right, getHeight(), paint);
    }
}
