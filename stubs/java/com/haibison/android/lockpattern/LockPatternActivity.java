package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibison.android.lockpattern.util.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

// Stand-in for the lock-pattern library's LockPatternActivity: draws a 3x3 grid and creates or compares an unlock pattern.
public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.compare_pattern";
    /** The pattern as a char[] (SHA-1 of the dot sequence, in hex). */
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.pattern";
    /** Result code when the pattern was wrong too many times. */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;

    private static final int MIN_DOTS = 4;
    private static final int MAX_RETRIES = 5;

    private static LockPatternActivity instance;

    private TextView messageView;
    private char[] firstPattern;
    private int retries;

    /**
     * The lock screen that is open at the moment, or null.
     */
    public static LockPatternActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, 32, 0, 32);
        layout.addView(messageView);
        PatternView patternView = new PatternView(this);
        layout.addView(patternView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        messageView.setText(isCreating() ? "Draw an unlock pattern" : "Draw your unlock pattern");
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    private void onPatternDrawn(List<Integer> dots) {
        if (dots.size() < MIN_DOTS) {
            // These messages are fixed English strings here, while the library takes its texts
            // from string resources.
            messageView.setText("Connect at least " + MIN_DOTS + " dots");
            return;
        }
        char[] pattern = encode(dots);
        if (isCreating()) {
            if (firstPattern == null) {
                firstPattern = pattern;
                // In this stub, drawing the same pattern a second time confirms it, while the
                // library's create screen moves on through Continue and Confirm buttons.
                messageView.setText("Draw the pattern again to confirm");
            } else if (new String(firstPattern).equals(new String(pattern))) {
                if (Settings.Security.isAutoSavePattern(this)) {
                    Settings.Security.setPattern(this, pattern);
                }
                finishWith(RESULT_OK, pattern);
            } else {
                firstPattern = null;
                messageView.setText("Patterns differ, draw a new pattern");
            }
            return;
        }
        char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        if (expected == null) {
            expected = Settings.Security.getPattern(this);
        }
        if (expected != null && new String(expected).equals(new String(pattern))) {
            finishWith(RESULT_OK, pattern);
        } else if (++retries >= MAX_RETRIES) {
            finishWith(RESULT_FAILED, null);
        } else {
            messageView.setText("Wrong pattern, try again");
        }
    }

    private void finishWith(int resultCode, char[] pattern) {
        Intent data = new Intent();
        if (pattern != null) {
            data.putExtra(EXTRA_PATTERN, pattern);
        }
        setResult(resultCode, data);
        finish();
    }

    private static char[] encode(List<Integer> dots) {
        StringBuilder sequence = new StringBuilder();
        for (int dot : dots) {
            sequence.append(dot);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sequence.toString().getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().toCharArray();
        } catch (NoSuchAlgorithmException e) {
            return sequence.toString().toCharArray();
        }
    }

    /**
     * 3x3 dots; a drag connects the dots it passes over.
     */
    private class PatternView extends View {
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<Integer> dots = new ArrayList<>();
        private float touchX;
        private float touchY;

        PatternView(Context context) {
            super(context);
            dotPaint.setColor(Color.GRAY);
            linePaint.setColor(Color.rgb(0x33, 0x99, 0xff));
            linePaint.setStrokeWidth(12f);
        }

        private float cellSize() {
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        private float centerX(int dot) {
            return (getWidth() - cellSize() * 3) / 2 + cellSize() * (dot % 3 + 0.5f);
        }

        private float centerY(int dot) {
            return (getHeight() - cellSize() * 3) / 2 + cellSize() * (dot / 3 + 0.5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = cellSize() / 8;
            for (int i = 0; i < 9; i++) {
                dotPaint.setColor(dots.contains(i) ? linePaint.getColor() : Color.GRAY);
                canvas.drawCircle(centerX(i), centerY(i), radius, dotPaint);
            }
            for (int i = 1; i < dots.size(); i++) {
                canvas.drawLine(centerX(dots.get(i - 1)), centerY(dots.get(i - 1)),
                        centerX(dots.get(i)), centerY(dots.get(i)), linePaint);
            }
            if (!dots.isEmpty()) {
                int last = dots.get(dots.size() - 1);
                canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dots.clear();
                    addDotAt(touchX, touchY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    addDotAt(touchX, touchY);
                    break;
                case MotionEvent.ACTION_UP:
                    List<Integer> drawn = new ArrayList<>(dots);
                    dots.clear();
                    onPatternDrawn(drawn);
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        }

        private void addDotAt(float x, float y) {
            float hitRadius = cellSize() / 3;
            for (int i = 0; i < 9; i++) {
                float dx = x - centerX(i);
                float dy = y - centerY(i);
                // Only a dot under the finger is added here, while the library's pattern view,
                // like the Android one it follows, also adds a dot that the path jumps over
                // between two chosen dots.
                if (dx * dx + dy * dy <= hitRadius * hitRadius && !dots.contains(i)) {
                    dots.add(i);
                    return;
                }
            }
        }
    }
}
