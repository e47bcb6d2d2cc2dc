package com.server.auditor.ssh.client.ssh.terminal.history;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Row of the command history list; the adapter fills the views after inflating.
 */
class CommandViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    CheckBox checkbox;

    CommandViewHolder(View itemView) {
        super(itemView);
    }
}
