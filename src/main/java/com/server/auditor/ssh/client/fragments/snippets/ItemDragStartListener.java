/*
 * Callback an adapter uses to ask its owner to begin dragging a row.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;

interface ItemDragStartListener {
    void onDragStart(RecyclerView.ViewHolder viewHolder);
}
