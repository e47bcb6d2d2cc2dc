/*
 * Feeds a RecyclerView from a list of FeatureItem rows of three kinds: headers, plain rows, and
 * rows with a title, a subtitle and a check icon. Each item works out its own view type from which
 * texts it holds. getItemViewType passes that type on, inflateViewHolder picks the layout and
 * holder for it, and bindItem hands the item to the holder's bindFeature. The list is kept as
 * passed in, and item ids equal positions, so an item's id moves when rows before it are added or
 * removed.
 */
package com.server.auditor.ssh.client.navigation;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.util.List;

public class FeaturesAdapter extends RecyclerView.Adapter {
    /**
     * Stored as given by the constructor. Changes the caller makes to it show up on the next count
     * or bind; no notify call is made here.
     */
    private List<FeatureItem> items;

    public FeaturesAdapter(List<FeatureItem> items) {
        this.items = items;
        // With stable ids on, RecyclerView matches rows across data-set changes by getItemId,
        // which here returns the position.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder returns only FeatureViewHolder subclasses.
        FeatureViewHolder featureViewHolder = (FeatureViewHolder) holder;
        bindItem(featureViewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Yields -1, 0 or 1 as FeatureItem.getViewType decides, and onCreateViewHolder receives
        // that same number.
        return ((FeatureItem)items.get(position)).getViewType();
    }

    public FeatureViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The header layout is inflated first. The 0 and 1 branches replace it with their own
        // layout, so only the fallback branch uses this view.
        View view = inflater.inflate(R.layout.header_features, parent, false);
        // 0 is a row with at most one of title and subtitle, and 1 is a row with both. Every other
        // value, -1 included, becomes a header holder.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.regular_feature_item_layout, parent, false);
            return new RegularFeatureViewHolder(view);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.premium_feature_item_layout, parent, false);
            return new PremiumFeatureViewHolder(view);
        } else {
            return new HeaderFeatureViewHolder(view);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so ids follow row positions rather than item identity.
        return position;
    }

    public void bindItem(FeatureViewHolder holder, int position) {
        FeatureItem item = (FeatureItem) items.get(position);
        holder.bindFeature(item);
    }

    public static final class FeatureItem {
        private String headerText;
        private boolean checked;
        private String title;
        private String subtitle;

        /**
         * Private, so items come only from the three factories, and each factory sets just its own
         * fields.
         */
        private FeatureItem() {
        }

        public static FeatureItem createEmpty() {
            return new FeatureItem();
        }

        public static FeatureItem createHeader(@NonNull String header) {
            FeatureItem item = new FeatureItem();
            item.headerText = header;
            return item;
        }

        public static FeatureItem createFeature(@NonNull String title, @NonNull String subTitle, boolean checked) {
            FeatureItem item = new FeatureItem();
            item.title = title;
            item.subtitle = subTitle;
            item.checked = checked;
            return item;
        }

        public String getHeaderText() {
            return headerText;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Header text wins: an item with header text is -1 whatever else it holds. Otherwise a
         * non-empty title and subtitle give 1, as with createFeature("Sync", "All devices", true).
         * An empty subtitle, or createEmpty(), falls through to 0.
         */
        public int getViewType() {
            if (!TextUtils.isEmpty(headerText)) {
                return -1;
            }

            if (!TextUtils.isEmpty(subtitle) && !TextUtils.isEmpty(title)) {
                return 1;
            }

            return 0;
        }
    }

    public abstract static class FeatureViewHolder extends RecyclerView.ViewHolder {
        FeatureViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Each subclass copies the item fields it displays into its views.
         */
        protected abstract void bindFeature(FeatureItem item);
    }

    public static class HeaderFeatureViewHolder extends FeatureViewHolder {
        TextView headerTextView;

        public HeaderFeatureViewHolder(View itemView) {
            super(itemView);
            // Uses the platform text1 id, so the header layout must hold a TextView with that id.
            headerTextView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        @Override
        protected void bindFeature(FeatureItem item) {
            headerTextView.setText(item.getHeaderText());
        }
    }

    public static class PremiumFeatureViewHolder extends FeatureViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView checkerIcon;

        public PremiumFeatureViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            checkerIcon = (ImageView) itemView.findViewById(R.id.checker_icon);
        }

        @Override
        protected void bindFeature(FeatureItem item) {
            titleView.setText(item.getTitle());
            subtitleView.setText(item.getSubtitle());
            // Both branches set an image, so a recycled holder always shows the icon for the
            // current item's checked flag.
            if (item.isChecked()) {
                checkerIcon.setImageResource(R.drawable.ic_checker_circle);
            } else {
                checkerIcon.setImageResource(R.drawable.ic_checker_circle_gray);
            }

        }
    }

    public static class RegularFeatureViewHolder extends FeatureViewHolder {

        public RegularFeatureViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bindFeature(FeatureItem item) {

        }
    }
}
