/*
 * Turns a flat list of BucketItem entries into recycler rows of two kinds: region headers and
 * selectable bucket rows. getItemViewType asks each item for its type, -1 for a header and 1 for a
 * bucket, and createHolder picks the layout and holder from that type. The list is held by
 * reference, so the owning fragment changes it in place and calls notifyDataSetChanged. Every bind
 * passes false as the checked state.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holders.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.fragments.holders.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

import java.util.List;

public class BucketsAdapter extends RecyclerView.Adapter {
    /**
     * The caller's own list, stored as given and not copied; changes made by the owner show after
     * a notify call.
     */
    private List<BucketItem> items;
    /**
     * Handed only to bucket holders, so header rows are never wired to item clicks by this
     * adapter.
     */
    private ItemActionListener listener;

    public BucketsAdapter(List<BucketItem> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Binds only regionName; headers have no bucket to read.
     */
    private static class HeaderViewHolder extends TextViewHolder<BucketItem> {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(BucketItem item, boolean isChecked) {
            getTextView().setText(item.regionName);
        }
    }

    /**
     * Inflated from buckets_recycler_item; header_text shows the bucket's name.
     */
    private static class BucketViewHolder extends CheckableHolder {
        TextView headerText;

        BucketViewHolder(View itemView, ItemActionListener listener) {
            super(itemView, listener);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
        }

        /**
         * isChecked is ignored; the name is read through the item's S3 connection, so item.bucket
         * must be non-null.
         */
        protected void bindBucket(BucketItem item, boolean isChecked) {
            headerText.setText(item.bucket.getS3Connection().getBucket().getName());
        }

        @Override
        protected void bindContent(Object model, boolean isChecked) {
            bindBucket((BucketItem) model, isChecked);
        }
    }

    /**
     * Exactly -1 gives a header; every other view type, including 1, gives a bucket row.
     */
    public BaseViewHolder<BucketItem> createHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header, parent, false));
        }

        return new BucketViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.buckets_recycler_item, parent, false), listener);
    }

    public void bindHolder(BaseViewHolder<BucketItem> viewHolder, int position) {
        // Always binds as unchecked, whatever the holder's prior state.
        viewHolder.bind(items.get(position), false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item itself, which keeps each row's holder matched with its
        // item.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast; both holders createHolder makes are BaseViewHolder of BucketItem.
        bindHolder((BaseViewHolder<BucketItem>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Each constructor sets just one field, so an item is either a region header or a bucket
     * entry.
     */
    static class BucketItem {
        String regionName;
        HostBucketWrapper bucket;

        /**
         * A null bucket here leaves both fields null, and the item then reports the header type.
         */
        public BucketItem(HostBucketWrapper bucket) {
            this.bucket = bucket;
        }

        public BucketItem(String regionName) {
            this.regionName = regionName;
        }

        // Region headers have no bucket and use view type -1.
        public int getViewType() {
            return bucket != null ? 1 : -1;
        }
    }
}
