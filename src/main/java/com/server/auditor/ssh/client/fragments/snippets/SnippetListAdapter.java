/*
 * Adapts a list of entries, each a snippet, a knock sequence or a header, to header rows and card
 * rows. The view type comes from each entry's type: headers get the header layout, and both item
 * kinds share the card layout, where CardHolder picks the fields by type. Selection is kept apart
 * from the entries in a SparseBooleanArray keyed by position and is passed to each holder when it
 * is bound. Because it is keyed by position, it stays as it was when the list is refilled, until
 * clearSelection is called.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holders.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.fragments.holders.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of snippets and knock sequences under their headers, with a selection by position. The
 * list is shared with the fragment, which refills it and notifies.
 */
public class SnippetListAdapter extends RecyclerView.Adapter<BaseViewHolder<SnippetListAdapter.ListEntry>> {

    /**
     * These values are the entries' types and also serve as view types. The header type is -1.
     */
    private static final int TYPE_SNIPPET = 0;
    private static final int TYPE_PORT_KNOCKING = 1;
    private static final int TYPE_HEADER = -1;

    /**
     * The caller's list is held as it is. Changes the fragment makes to it show after a notify.
     */
    private final List<ListEntry> items;
    private final ItemActionListener listener;
    /**
     * Only true values are stored, because deselected positions are deleted, so size() is the
     * number of selected rows.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * This value is not read within this adapter; it is only stored and returned through the
     * getter.
     */
    private long animationDuration;

    public SnippetListAdapter(List<ListEntry> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The result is 0, 1 or -1, which onCreateViewHolder turns into a layout.
        return items.get(position).getType();
    }

    @Override
    public BaseViewHolder<ListEntry> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every type other than the header, that is both snippets and knock sequences, gets a
        // card.
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.header, parent, false));
        }
        return new CardHolder(inflater.inflate(R.layout.hosts_recycler_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<ListEntry> holder, int position) {
        // The selection state is passed as the second argument, which HeaderHolder ignores.
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Headers are never selected.
     */
    public void toggleSelection(int position) {
        // This check keeps headers out of the selection, so getSelectedCount counts items only.
        if (items.get(position).getType() == TYPE_HEADER) {
            return;
        }
        // A selected position is deleted rather than set to false, so the array holds only true
        // entries. This method does not notify; the caller redraws the row.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Selected positions in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps its keys in ascending order. Toggling position 5 and then
        // position 2 therefore yields [2, 5].
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Length of the check animation of the next selection change.
     */
    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    /**
     * One row: a snippet (type 0), a knock sequence (type 1) or a header (type -1, spanning the
     * whole grid).
     */
    public static class ListEntry {
        private final int type;
        /**
         * CardHolder reads these fields directly. Each one is null unless the entry's type matches
         * it.
         */
        public final SnippetItem snippetItem;
        public final PortKnockingItem portKnockingItem;
        private final String header;

        public ListEntry(SnippetItem snippetItem) {
            this.type = TYPE_SNIPPET;
            this.snippetItem = snippetItem;
            this.portKnockingItem = null;
            this.header = null;
        }

        public ListEntry(PortKnockingItem portKnockingItem) {
            this.type = TYPE_PORT_KNOCKING;
            this.snippetItem = null;
            this.portKnockingItem = portKnockingItem;
            this.header = null;
        }

        public ListEntry(String header) {
            this.type = TYPE_HEADER;
            this.snippetItem = null;
            this.portKnockingItem = null;
            this.header = header;
        }

        public int getType() {
            return type;
        }
    }

    private static class HeaderHolder extends TextViewHolder<ListEntry> {
        HeaderHolder(View view) {
            super(view);
        }

        @Override
        public void bind(ListEntry item, boolean enabled) {
            // The header text comes from the entry's header field, and the enabled flag is not
            // used.
            getTextView().setText(item.header);
        }
    }

    /**
     * Snippet cards show title and script, knock cards show title and the port sequence.
     */
    private static class CardHolder extends CheckableHolder<ListEntry> {
        CardHolder(View view, ItemActionListener listener) {
            super(view, listener);
        }

        @Override
        protected void bindContent(ListEntry item, boolean enabled) {
            String title;
            String details;
            // Any entry that is not a snippet is treated as a knock sequence. Headers never reach
            // this method, because they get a HeaderHolder.
            if (item.getType() == TYPE_SNIPPET) {
                title = item.snippetItem.getTitle();
                details = item.snippetItem.getScript();
                getIcon().setImageResource(R.drawable.ic_snippet);
            } else {
                title = item.portKnockingItem.getTitle();
                details = item.portKnockingItem.getExpression();
                getIcon().setImageResource(R.drawable.ic_port_knocking);
            }
            // Without a title, the details become the header and the footer is hidden. An untitled
            // snippet whose script is "ls -la" shows only "ls -la".
            if (TextUtils.isEmpty(title)) {
                getHeader().setText(details);
                getFooter().setVisibility(View.GONE);
            } else {
                getHeader().setText(title);
                getFooter().setText(details);
                // The footer is made visible again because a recycled holder may have hidden it
                // for an untitled entry.
                getFooter().setVisibility(View.VISIBLE);
            }
        }
    }
}
