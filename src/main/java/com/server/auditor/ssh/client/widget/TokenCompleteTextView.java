/*
 * Keeps the objects list and the visible text in step. showTokens rewrites the whole text as each
 * token's text plus ", ", followed by the pending text. getPendingText recovers that pending text
 * by skipping the length of the token prefix. Adding, removing and completing all go through these
 * two, so the start of the text is expected to match the tokens in order.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field that holds a list of objects as tokens. The tokens are shown first, each followed by
 * ", "; text typed after them is turned into a token by performCompletion or by picking a
 * suggestion. With the Delete click style, a tap on a token removes it.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        None, Delete
    }

    private static final String SEPARATOR = ", ";

    private final List<T> objects = new ArrayList<>();
    private boolean allowDuplicates = true;
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The comma tokenizer tells the parent where the word being completed starts, so
        // suggestions match only the text after the last comma.
        setTokenizer(new CommaTokenizer());
    }

    /** The object a typed text stands for. */
    protected abstract T defaultObject(String completionText);

    /** The text a token is shown as. */
    protected String tokenText(T object) {
        return String.valueOf(object);
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        tokenClickStyle = style;
    }

    public List<T> getObjects() {
        return new ArrayList<>(objects);
    }

    public void addObject(T object) {
        // Null is dropped. With duplicates off, an object equal to one already listed is ignored.
        if (object == null || (!allowDuplicates && objects.contains(object))) {
            return;
        }
        // The pending text is read before the add, because afterwards tokensLength would count the
        // new token and cut into it.
        String pending = getPendingText();
        objects.add(object);
        showTokens(pending);
    }

    public void removeObject(T object) {
        if (objects.remove(object)) {
            showTokens(getPendingText());
        }
    }

    @Override
    public void performCompletion() {
        String pending = getPendingText().trim();
        if (!TextUtils.isEmpty(pending)) {
            // The pending text is cleared first, so it ends up only as a token and not also as
            // leftover text. Blank input adds nothing.
            showTokens("");
            addObject(defaultObject(pending));
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Picking a suggestion comes here: the typed fragment is dropped and the suggestion's text
        // becomes a new token.
        showTokens("");
        addObject(defaultObject(text.toString()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tokenClickStyle == TokenClickStyle.Delete && event.getAction() == MotionEvent.ACTION_UP
                && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            int start = 0;
            // Each token spans its text plus the separator. With tokens "a" and "bc", a tap at
            // offset 5 misses [0,3) and falls in [3,7), so "bc" is removed. A tap in the pending
            // text matches no token and goes to the parent.
            for (T object : new ArrayList<>(objects)) {
                int end = start + tokenText(object).length() + SEPARATOR.length();
                if (offset >= start && offset < end) {
                    removeObject(object);
                    return true;
                }
                start = end;
            }
        }
        return super.onTouchEvent(event);
    }

    private int tokensLength() {
        int length = 0;
        for (T object : objects) {
            length += tokenText(object).length() + SEPARATOR.length();
        }
        return length;
    }

    private String getPendingText() {
        Editable text = getText();
        // With tokens "a" and "bc" the prefix is 7 characters, so the text "a, bc, de" gives "de".
        // The min keeps a shorter text from making subSequence fail.
        int tokens = Math.min(tokensLength(), text.length());
        return text.subSequence(tokens, text.length()).toString();
    }

    private void showTokens(String pending) {
        StringBuilder builder = new StringBuilder();
        for (T object : objects) {
            builder.append(tokenText(object)).append(SEPARATOR);
        }
        builder.append(pending);
        setText(builder);
        setSelection(builder.length());
    }
}
