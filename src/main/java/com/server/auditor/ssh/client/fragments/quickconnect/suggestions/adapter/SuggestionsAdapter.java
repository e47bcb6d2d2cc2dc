/*
 * Shows the entries of a SuggestionsModel, reading each position straight from the model's live
 * list, so the adapter keeps no copy and model changes appear only after it is notified. Each
 * entry gets one of three view types: headers use the header layout, and actions and connections
 * use the hosts card layout. Card views get click and long-click listeners built with the adapter
 * and the holder. The handle methods map a holder's current position back to an entry and forward
 * it to ItemListener, and action and connection cards forward in the same way.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestions.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.SuggestionsModel;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.items.SuggestionItem;

/**
 * Shows the model's entries: group headers across the grid, action cards and connection cards.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Headers are -1; other entries are actions when they have no connection and items when they
     * have one.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_ACTION = 1;

    private final SuggestionsModel model;
    private final ItemListener listener;

    public SuggestionsAdapter(SuggestionsModel model, ItemListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        SuggestionItem item = model.getItems().get(position);
        // The header check comes first, so a header is never treated as an action even though it
        // has no connection.
        if (item.isHeader()) {
            return TYPE_HEADER;
        }
        return item.getConnection() == null ? TYPE_ACTION : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return model.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.header, parent, false));
        }
        View view = inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        if (viewType == TYPE_ACTION) {
            ActionHolder holder = new ActionHolder(view);
            // The listeners are made once per created view and keep the holder, so the entry is
            // looked up when the card is clicked, not when it is bound.
            view.setOnClickListener(new ActionClickListener(this, holder));
            view.setOnLongClickListener(new ActionLongClickListener(this, holder));
            return holder;
        }
        ItemHolder holder = new ItemHolder(view);
        view.setOnClickListener(new ItemClickListener(this, holder));
        view.setOnLongClickListener(new ItemLongClickListener(this, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SuggestionItem item = model.getItems().get(position);
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).title.setText(item.getGroupResId());
        } else {
            // Every non-header holder is a CardHolder, since ActionHolder and ItemHolder both
            // extend it.
            CardHolder card = (CardHolder) holder;
            card.title.setText(item.getTitle());
            card.subtitle.setText(item.getSubtitle());
            // A null or empty subtitle is hidden.
            card.subtitle.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
            // An icon id of 0 means the entry has no icon, and the host icon is shown in its
            // place.
            card.icon.setImageResource(item.getIconResId() != 0 ? item.getIconResId() : R.drawable.ic_host_active);
        }
    }

    private SuggestionItem itemAt(RecyclerView.ViewHolder holder) {
        // NO_POSITION comes back when the holder has no current adapter position, and the count
        // check covers a model that shrank before the adapter was notified; in both cases the
        // click is ignored.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= model.getCount()) {
            return null;
        }
        return model.getItems().get(position);
    }

    public void handleActionClick(ActionHolder holder, View view) {
        SuggestionItem item = itemAt(holder);
        if (item != null && listener != null) {
            listener.onItemClick(item);
        }
    }

    public boolean handleActionLongClick(ActionHolder holder, View view) {
        SuggestionItem item = itemAt(holder);
        // The press counts as consumed only when an entry is found, a listener is set and it
        // returns true; otherwise false is returned.
        return item != null && listener != null && listener.onItemLongClick(item);
    }

    public void handleItemClick(ItemHolder holder, View view) {
        SuggestionItem item = itemAt(holder);
        if (item != null && listener != null) {
            listener.onItemClick(item);
        }
    }

    public boolean handleItemLongClick(ItemHolder holder, View view) {
        SuggestionItem item = itemAt(holder);
        return item != null && listener != null && listener.onItemLongClick(item);
    }

    /**
     * Taps on entries; a long press returns true when it was consumed.
     */
    public interface ItemListener {
        void onItemClick(SuggestionItem item);

        boolean onItemLongClick(SuggestionItem item);
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(View view) {
            super(view);
            // The header layout holds its title under the platform id text1.
            title = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageView icon;

        CardHolder(View view) {
            super(view);
            // The card fields are looked up by id in the shared hosts card layout.
            title = (TextView) view.findViewById(R.id.header_text);
            subtitle = (TextView) view.findViewById(R.id.footer_text);
            icon = (ImageView) view.findViewById(R.id.icon_image);
        }
    }

    /**
     * Card of an action entry.
     */
    public static class ActionHolder extends CardHolder {
        ActionHolder(View view) {
            super(view);
        }
    }

    /**
     * Card of a connection entry.
     */
    public static class ItemHolder extends CardHolder {
        ItemHolder(View view) {
            super(view);
        }
    }
}
