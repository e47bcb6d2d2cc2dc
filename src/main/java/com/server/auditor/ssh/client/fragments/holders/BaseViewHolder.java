/*
 * Abstract RecyclerView holder whose subclasses fill their item view from an item and an enabled
 * flag.
 */
package com.server.auditor.ssh.client.fragments.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);

    }

    public abstract void bind(T item, boolean enabled);

}
