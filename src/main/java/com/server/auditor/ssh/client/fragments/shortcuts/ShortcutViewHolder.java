/*
 * Plain RecyclerView holder that only wraps an item view, with no extra views or binding.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ShortcutViewHolder extends RecyclerView.ViewHolder {
    public ShortcutViewHolder(View itemView) {
        super(itemView);
    }
}
