/*
 * Adapts a list of history entries for a RecyclerView, where each HistoryItem is either a used
 * host row or a text header, plus an optional trailing loading row. The loading flag adds one
 * extra position past the end of the list, and that position is resolved as the loading view type
 * before the list is consulted. getItemViewType picks which of the three holders
 * onCreateViewHolder inflates, and onBindViewHolder routes every position through
 * bindHistoryViewHolder. Stable ids come from the host's remote or local id, the header label's
 * hash, or a fixed value for the loading row.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.fragments.holders.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.fragments.holders.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.NetworkUtils;

import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * Stable ids are enabled so getItemId's values must stay constant per entry across data changes.
 */
public class HistoryAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Negative like the header type so it can never collide with HistoryItemViewHolder.TYPE.
     */
    private static final int LOADING_VIEW_TYPE = -2;

    /**
     * Backing list held by reference, so changes made by the caller show up once the adapter is
     * notified.
     */
    private final List<HistoryItem> items;
    private ItemActionListener itemClickListener;
    private boolean loading;
    /**
     * Stored here only; nothing in this class reads it besides getSelectedId.
     */
    private long selectedId;

    public HistoryAdapter(List<HistoryItem> items, ItemActionListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        setHasStableIds(true);
    }

    /**
     * Any view type other than header or loading falls through to a host row, including
     * HistoryItemViewHolder.TYPE.
     */
    public BaseViewHolder<HistoryItem> createHistoryViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == HeaderViewHolder.VIEW_TYPE) {
            return new HeaderViewHolder(inflater.inflate(R.layout.header, parent, false));
        } else if (viewType == LOADING_VIEW_TYPE) {
            return new LoadingViewHolder(inflater.inflate(R.layout.layout_loading_item, parent, false));
        } else  {
            return new HistoryItemViewHolder(inflater.inflate(R.layout.history_item, parent, false),
                    itemClickListener);
        }
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * Positions at or beyond items.size() can only be the loading row, which ignores its item, so
     * it is bound with null and unchecked.
     */
    public void bindHistoryViewHolder(BaseViewHolder<HistoryItem> viewHolder, int position) {
        if (position < items.size()) {
            final boolean checked = isSelected(position);
            viewHolder.bind(items.get(position), checked);
        } else {
            viewHolder.bind(null, false);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public long getSelectedId() {
        return selectedId;
    }

    @Override
    public int getItemCount() {
        // With 5 items and loading true this reports 6, and position 5 becomes the loading row.
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // getItemViewType is checked first so the extra loading position never reaches items.get,
        // which would be out of range.
        if (getItemViewType(position) == HistoryItemViewHolder.TYPE) {
            // The remote id is preferred when present; a local-only host falls back to its local
            // id.
            if (items.get(position).host.getRemoteId() != null) {
                return items.get(position).host.getRemoteId();
            } else {
                return items.get(position).host.getId();
            }
        } else if (getItemViewType(position) == LOADING_VIEW_TYPE) {
            // A fixed id keeps the single loading row stable while it is shown and hidden.
            return Long.MAX_VALUE;
        } else {
            // Headers are identified by label, so two headers with the same text share an id.
            return items.get(position).label.hashCode();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must precede the list lookup because this position only exists while loading is true.
        if (position == items.size()) {
            return LOADING_VIEW_TYPE;
        }
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The raw cast works because every holder created here extends BaseViewHolder of
        // HistoryItem.
        bindHistoryViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHistoryViewHolder(parent, viewType);
    }


    private class LoadingViewHolder extends BaseViewHolder<HistoryItem> {
        View progressBar;
        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }

        @Override
        public void bind(HistoryItem item, boolean checked) {
            // Reads the adapter's current flag at bind time, so the spinner reflects loading even
            // though the item argument is null.
            if (isLoading()) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    static class HeaderViewHolder extends TextViewHolder<HistoryItem> {
        static final int VIEW_TYPE = -1;
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(HistoryItem item, boolean checked) {
            // Only header items carry a label; item is assumed non-null here.
            getTextView().setText(item.label);
        }
    }

    private static class HistoryItemViewHolder extends CheckableHolder {
        static final int TYPE = 1;
        TextView dateView;
        TextView timeView;

        HistoryItemViewHolder(View itemView, ItemActionListener itemClickListener) {
            super(itemView, itemClickListener);
            dateView = (TextView) itemView.findViewById(R.id.text_date);
            timeView = (TextView) itemView.findViewById(R.id.text_time);
        }

        @Override
        protected void bindContent(Object object, boolean checked) {
            // The base holder passes an untyped object, so it is cast back to a HistoryItem before
            // binding.
            bind((HistoryItem) object, checked);
        }

        protected void bind(HistoryItem item, boolean checked) {
            UsedHost host = item.host;
            String label = "";
            // Label stays empty when the host has no URI.
            URI uri = host.getUri();
            if (uri != null) {
                label = NetworkUtils.getHostFromUri(uri);
            }
            // A non-empty alias wins over the address taken from the URI.
            if (TextUtils.isEmpty(host.getAlias())) {
                getHeader().setText(label);
            } else {
                getHeader().setText(host.getAlias());
            }
            // Remote connections get an icon for their OS model; local sessions always use the
            // local icon.
            if (host.getType() != ConnectionType.local) {
                OsIconDrawableFactory factory = OsIconDrawableFactory
                        .fromOsModelType(host.getOsModelType());
                getIcon().setImageDrawable(factory.getDrawable(getIcon().getContext()));
            } else {
                getIcon().setImageDrawable(OsIconDrawableFactory.LOCAL
                        .getDrawable(getIcon().getContext()));
            }
            // The creation timestamp feeds both the locale date format and the time-only string.
            Date date = DateUtils2.parseDate(host.getCreatedAt());
            String dateString = DateFormat.getDateFormat(getIcon().getContext()).format(date);
            String timeString = DateUtils
                    .formatDateTime(getIcon().getContext(), date.getTime(),
                            DateUtils.FORMAT_SHOW_TIME);
            dateView.setText(dateString);
            timeView.setText(timeString);

            // Hides the progress view a reused holder may have shown and makes the date visible
            // again.
            getProgressView().setVisibility(View.GONE);
            dateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of host or label is set by the two constructors, and getViewType relies on that.
     */
    static class HistoryItem {

        UsedHost host;
        String label;

        HistoryItem(UsedHost host) {
            this.host = host;
        }

        HistoryItem(String label) {
            this.label = label;
        }

        public int getViewType() {
            // A host wins; a null host with a null or empty label is classed as loading, otherwise
            // it is a header.
            if (host != null) {
                return HistoryItemViewHolder.TYPE;
            } else if (TextUtils.isEmpty(label)) {
                return LOADING_VIEW_TYPE;
            } else {
                return HeaderViewHolder.VIEW_TYPE;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HistoryItem that = (HistoryItem) o;

            // Null-safe comparison of both fields, consistent with hashCode below.
            if (host != null ? !host.equals(that.host) : that.host != null) return false;
            return !(label != null ? !label.equals(that.label) : that.label != null);

        }

        @Override
        public int hashCode() {
            int result = host != null ? host.hashCode() : 0;
            // Standard 31 multiplier combine: a header with no host hashes to just its label's
            // hash.
            result = 31 * result + (label != null ? label.hashCode() : 0);
            return result;
        }
    }
}
