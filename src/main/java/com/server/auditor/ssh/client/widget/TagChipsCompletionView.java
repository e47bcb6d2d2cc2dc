package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * The tags field of the host editor: each token is a TagDBModel, and typed text becomes a new tag
 * with that title.
 */
public class TagChipsCompletionView extends TokenCompleteTextView<Object> {

    public TagChipsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object defaultObject(String completionText) {
        return new TagDBModel(completionText);
    }

    @Override
    protected String tokenText(Object object) {
        return object instanceof TagDBModel ? ((TagDBModel) object).getTitle() : String.valueOf(object);
    }
}
