/*
 * Turns a list of TerminalItem wrappers, each holding one ActiveConnection, into RecyclerView rows
 * built from a single item layout. The list is held by reference, so the owning fragment changes
 * it and then calls the notify methods. Binding reads the row at a position together with its
 * selection state from the base adapter. Item ids come from connection ids, and the grid,
 * checkable and highlighted flags are handed to each holder when it is created.
 */
package com.server.auditor.ssh.client.fragments.terminals;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valmenex.terminal.colors.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.holders.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.hosts.SubtitleFormatter;

import java.util.List;

class TerminalsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Row callbacks: the base item actions plus a disconnect request that carries the row's
     * adapter position.
     */
    interface TerminalItemListener extends ItemActionListener {
        void onDisconnectAt(int position);
    }

    /**
     * Static, so every adapter instance shares it; each constructor call overwrites it with the
     * stored color_scheme_settings preference, or with the default scheme name when none is
     * stored.
     */
    static String colorScheme;
    private List<TerminalItem> connections;
    private TerminalItemListener listener;
    private SubtitleFormatter themeHelper;
    /**
     * Animation length in milliseconds, reported through getAnimationDuration; the fragment sets
     * it back to 300 before each selection toggle.
     */
    private long duration = 300;
    private boolean checkable = true;
    private boolean highlighted = false;
    private boolean gridMode;

    TerminalsAdapter(List<TerminalItem> connections, TerminalItemListener listener) {
        this.connections = connections;
        this.listener = listener;

        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        colorScheme = preferences.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());

        // Stable ids let RecyclerView match rows across notifyDataSetChanged by getItemId, which
        // needs each connection id to be unique within the list.
        setHasStableIds(true);
    }

    public long getAnimationDuration() {
        return duration;
    }

    public BaseViewHolder<TerminalItem> createHolder(ViewGroup parent, int viewType) {
        // The formatter is built once, from the first parent's context, and reused for every later
        // holder.
        if (themeHelper == null) themeHelper = new SubtitleFormatter(parent.getContext());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The flags are passed in at creation, so a later change reaches only holders created
        // afterwards. getItemViewType changes with gridMode, so RecyclerView will not reuse
        // list-mode holders for grid-mode rows.
        return new TerminalItemHolder(inflater.inflate(R.layout.terminals_recycler_item, parent, false),
                listener, gridMode, checkable, highlighted);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void bindViewHolder(BaseViewHolder<TerminalItem> holder, int position) {
        // Selection state is looked up by position, so it follows positions rather than
        // connections.
        holder.bind(connections.get(position), isSelected(position));
    }

    void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    @Override
    public long getItemId(int position) {
        TerminalItem item = connections.get(position);
        // A row without a connection falls back to the base adapter's id.
        if (item != null && item.connection != null){
            return item.connection.getId();
        }
        return super.getItemId(position);
    }

    // Grid mode items use a separate view type
    @Override
    public int getItemViewType(int position) {
        return gridMode ? 1 : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder<TerminalItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Wrapper for one row; connection may be null, and the fragment checks for that before using
     * it.
     */
    static class TerminalItem {
        ActiveConnection connection;

        TerminalItem(ActiveConnection connection) {
            this.connection = connection;
        }
    }
}
