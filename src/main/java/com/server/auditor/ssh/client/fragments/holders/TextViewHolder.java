package com.server.auditor.ssh.client.fragments.holders;

import android.view.View;
import android.widget.TextView;

/**
 * Base view holder suitable for using with Simple_list_item layouts
 */

public abstract class TextViewHolder<T> extends BaseViewHolder<T> {

    private TextView textView;

    public TextViewHolder(View v) {
        super(v);
        // The layout must contain android.R.id.text1, otherwise getTextView returns null.
        textView = v.findViewById(android.R.id.text1);
    }

    public TextView getTextView() {
        return textView;
    }
}
