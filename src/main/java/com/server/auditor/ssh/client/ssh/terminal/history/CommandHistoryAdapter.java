/*
 * Shows command-history snippets as RecyclerView rows. Each row renders the full command with a
 * bold prefix, plus a checkbox that appears only in selection mode. setItems sorts incoming data
 * by the sort type saved in shared preferences and then replaces the whole list. Row clicks and
 * long clicks pass through static dispatch methods to the listeners given at construction, with
 * the row's current adapter position. Row ids come from each snippet's id.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.snippets.DateComparator;
import com.server.auditor.ssh.client.fragments.snippets.NameComparator;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.ssh.terminal.panel.ItemClickListener;
import com.server.auditor.ssh.client.ssh.terminal.panel.SelectionModeListener;
import com.server.auditor.ssh.client.utils.sort.SortMenuHelper;
import com.server.auditor.ssh.client.utils.sort.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CommandHistoryAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    private NameComparator nameComparator = new NameComparator();
    private DateComparator dateComparator = new DateComparator();
    private List<SnippetItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    private SelectionModeListener longClickListener;

    CommandHistoryAdapter(ItemClickListener clickListener, SelectionModeListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        // Stable ids let RecyclerView keep row identity by snippet id across data changes;
        // getItemId supplies them.
        setHasStableIds(true);
    }

    private SortType getSortType() {
        // The stored name must match a SortType constant, because valueOf throws
        // IllegalArgumentException otherwise; with nothing saved, the sort menu's default type is
        // used.
        String key = AppComponent.getInstance().getPreferences().getString("history_sort_type", SortMenuHelper.DEFAULT_SORT_TYPE.name());
        return SortType.valueOf(key);
    }

    private boolean onItemLongClick(CommandViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        // getAdapterPosition is NO_POSITION while a row is being removed or waits for layout, so
        // such a long click is ignored and returns false to report it unhandled.
        if (longClickListener != null && position != RecyclerView.NO_POSITION) {
            return longClickListener.onItemLongClick(position);
        }
        return false;
    }

    public static boolean dispatchItemLongClick(CommandHistoryAdapter adapter, CommandViewHolder holder, View v) {
        return adapter.onItemLongClick(holder, v);
    }

    public static void dispatchItemClick(CommandHistoryAdapter adapter, CommandViewHolder holder, View v) {
        adapter.onItemClick(holder, v);
    }

    private void onItemClick(CommandViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        // Same position guard as the long click, so clicks on rows without a current position
        // never reach the listener.
        if (clickListener != null && position != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(position);
        }
    }

    public SnippetItem getItem(int position) {
        return items.get(position);
    }

    public CommandViewHolder createCommandViewHolder(ViewGroup parent, int viewType) {
        // The inflater is taken from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // attachToRoot is false because RecyclerView adds the row view itself.
        View itemView = inflater.inflate(R.layout.command_history_item, parent, false);
        CommandViewHolder holder = new CommandViewHolder(itemView);
        holder.title = itemView.findViewById(R.id.command_title);
        holder.checkbox = itemView.findViewById(R.id.command_checkbox);
        // The lambdas capture the holder rather than a position, so each click reads the row's
        // position at click time, after any reordering.
        itemView.setOnClickListener(x -> dispatchItemClick(this, holder, x));
        itemView.setOnLongClickListener(x -> dispatchItemLongClick(this, holder, x));
        return holder;
    }

    // The command's first word (its title) is shown in bold.
    public void bindCommandViewHolder(CommandViewHolder holder, int position) {
        SnippetItem item = items.get(position);
        SpannableString string = new SpannableString(item.getScript());
        string.setSpan(new StyleSpan(Typeface.BOLD), 0, item.getTitle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.title.setText(string);
        // Checked state and checkbox visibility come from the base adapter's selection state, so a
        // row shows selection changes only after it is rebound.
        holder.checkbox.setChecked(isSelected(position));
        if (isSelectionMode()) {
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommandViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast always holds because onCreateViewHolder only ever creates CommandViewHolder.
        CommandViewHolder commandHolder = (CommandViewHolder) holder;
        bindCommandViewHolder(commandHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        SnippetItem item = items.get(position);
        return item.getId();
    }

    public void setItems(List<SnippetItem> data) {
        // The caller's list is sorted in place before being copied; a sort type with no matching
        // case keeps the given order.
        switch (getSortType()) {
            case ByDate:
                Collections.sort(data, dateComparator);
                break;
            case ByName:
                Collections.sort(data, nameComparator);
                break;
            default:
                break;
        }
        // The previous contents are dropped, so each call replaces the list rather than merging
        // into it.
        items.clear();
        items.addAll(data);
    }
}
