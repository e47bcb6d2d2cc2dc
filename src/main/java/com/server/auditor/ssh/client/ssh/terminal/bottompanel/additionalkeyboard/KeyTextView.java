/*
 * A key view that keeps a pressed or released state in a field and mirrors it into the view's
 * selected state, so a selector background can draw held keys differently.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A key of the extra keyboard. Modifier and popup keys stay pressed (shown selected) until they
 * are released.
 */
public class KeyTextView extends AppCompatTextView {

    public enum KeyTextViewState {
        Initial, Pressed
    }

    private KeyTextViewState state = KeyTextViewState.Initial;

    public KeyTextView(Context context) {
        super(context);
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setState(KeyTextViewState state) {
        // Null is read as Initial, so the field is never null and the selected state always
        // matches it.
        this.state = state == null ? KeyTextViewState.Initial : state;
        setSelected(this.state == KeyTextViewState.Pressed);
    }

    public KeyTextViewState getState() {
        return state;
    }

    public void setDefaultInitial() {
        setState(KeyTextViewState.Initial);
    }
}
