package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the terminal's extra keys. Each key is a KeyTextView whose tag is the key name and
 * whose id is the code passed to setKeys; touches go to the listener set here.
 */
public class KeysLayout extends LinearLayout {

    private final List<KeyTextView> keyViews = new ArrayList<>();
    private String buttonsStyle;
    private View.OnTouchListener keysListener;

    public KeysLayout(Context context) {
        super(context);
    }

    public KeysLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeysLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setButtonsStyle(String style) {
        buttonsStyle = style;
        for (KeyTextView view : keyViews) {
            KeyTextViewUtils.applyStyle(style, view);
        }
    }

    public void setOnAdditionalKeysClickListener(View.OnTouchListener listener) {
        keysListener = listener;
        for (KeyTextView view : keyViews) {
            view.setOnTouchListener(listener);
        }
    }

    /**
     * Shows one key per label; ids[i] becomes the id of the i-th key. Views are reused when the
     * row is rebound.
     */
    public void setKeys(String[] keys, int[] ids) {
        while (keyViews.size() < keys.length) {
            KeyTextView view = new KeyTextView(getContext());
            view.setGravity(Gravity.CENTER);
            keyViews.add(view);
            addView(view);
        }
        while (keyViews.size() > keys.length) {
            removeView(keyViews.remove(keyViews.size() - 1));
        }
        for (int i = 0; i < keys.length; i++) {
            KeyTextView view = keyViews.get(i);
            view.setId(ids[i]);
            view.setTag(keys[i]);
            view.setDefaultInitial();
            KeyTextViewUtils.applyStyle(buttonsStyle, view);
            KeyTextViewUtils.bindKey(buttonsStyle, view, keys[i], i);
            view.setOnTouchListener(keysListener);
        }
    }

    public void setKeysLayoutParams(LinearLayout.LayoutParams params) {
        for (KeyTextView view : keyViews) {
            view.setLayoutParams(new LinearLayout.LayoutParams(params));
        }
    }

    /**
     * Sets the pressed state of the key with this name, if the row holds it.
     */
    public void setButtonState(String key, KeyTextView.KeyTextViewState state) {
        for (KeyTextView view : keyViews) {
            if (key != null && key.equals(view.getTag())) {
                view.setState(state);
            }
        }
    }
}
