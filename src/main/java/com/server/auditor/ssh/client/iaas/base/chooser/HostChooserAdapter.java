/*
 * Binds a flat list of ChooserItem rows, each either a group header or a host, to two kinds of
 * view holder. Host rows pass taps and long presses to the ItemActionListener together with an
 * OnCheckListener that flips between the OS icon and a checkmark. Selection state comes from
 * isSelected, which is inherited from BaseRecyclerAdapter. The list is kept by reference, so the
 * owner's changes appear after it notifies the adapter.
 */
package com.server.auditor.ssh.client.iaas.base.chooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hosts.OnCheckListener;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.animation.CardFlipAnimation;

import java.util.List;

public class HostChooserAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    private List<ChooserItem> items;
    /**
     * The flip duration that the owner reads back and passes to OnCheckListener.
     */
    private long animationDuration = 300;
    private ItemActionListener listener;

    /**
     * Each constructor sets only one field: a header row carries groupName and a host row carries
     * host.
     */
    static class ChooserItem {
        String groupName;
        CloudHost host;

        public ChooserItem(String groupName) {
            this.groupName = groupName;
        }

        public ChooserItem(CloudHost host) {
            this.host = host;
        }

        /**
         * A row with a non-empty group name is a header (type -1); any other row is a host row
         * (type 0).
         */
        public int getViewType() {
            return !TextUtils.isEmpty(groupName)
                    ? HeaderViewHolder.TYPE
                    : HostViewHolder.TYPE;
        }
    }

    static abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(ChooserItem item, boolean selected);
    }

    static class HostViewHolder extends BaseViewHolder {
        static final int TYPE = 0;
        TextView nameView;
        TextView footerView;
        ImageView iconView;
        View checkerView;

        public HostViewHolder(View itemView, final ItemActionListener listener) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.header_text);
            footerView = (TextView) itemView.findViewById(R.id.footer_text);
            iconView = (ImageView) itemView.findViewById(R.id.icon_image);
            checkerView = itemView.findViewById(R.id.checkerImage);

            // Taps on the icon area go to onItemSelected. A position of NO_POSITION, which occurs
            // while the row is being removed or rebound, is ignored.
            itemView.findViewById(R.id.checkLayoutFlipAnimation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemSelected(position, createToggleListener(iconView, checkerView));
                    }
                }
            });

            View clickableLayout = itemView.findViewById(R.id.clickable_layout);
            clickableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position, createToggleListener(iconView, checkerView));
                    }
                }
            });

            clickableLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        // Returns the listener's answer; false leaves the long press unconsumed.
                        if (listener.onItemLongClick(position, createToggleListener(iconView, checkerView))) {
                            return true;
                        }
                    }

                    return false;
                }
            });
        }

        /**
         * Plays the flip forward when selecting and reversed when deselecting. The animation runs
         * on the icon's parent so that the icon and the checkmark turn together.
         */
        private static void animateCheck(final View iconView, final View checkerView, boolean selected, long duration) {
            CardFlipAnimation animation = new CardFlipAnimation(iconView, checkerView);
            animation.setDuration(duration);

            if (!selected) {
                animation.reverse();
            }
            ((ViewGroup) iconView.getParent()).startAnimation(animation);
        }

        OnCheckListener createToggleListener(final View iconView, final View checkerView) {
            return (selected, duration) -> animateCheck(iconView, checkerView, selected, duration);
        }

        @Override
        void bind(ChooserItem item, boolean selected) {
            Context context = itemView.getContext();
            CloudHost host = item.host;
            // Falls back to the host address when the title is empty; the footer joins the tags
            // with commas, for example tags web and prod give "web, prod".
            String title = host.getTitle().isEmpty() ? host.getHost() : host.getTitle();
            String footer = "";

            for (String tag : host.getTags()) {
                if (footer.isEmpty()) {
                    footer = tag;
                } else {
                    footer += ", " + tag;
                }
            }

            nameView.setText(title);
            iconView.setImageDrawable(OsIconDrawableFactory.DEFAULT.getDrawable(context));
            footerView.setText(footer);

            // Visibility is set directly, without animation, because recycled holders must match
            // the selection state of the row they now show.
            if (selected) {
                iconView.setVisibility(View.GONE);
                checkerView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.VISIBLE);
                checkerView.setVisibility(View.GONE);
            }
        }
    }

    static class HeaderViewHolder extends BaseViewHolder {
        TextView titleView;
        static final int TYPE = -1;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            // The header layout must contain a TextView with the id android.R.id.text1.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        @Override
        void bind(ChooserItem item, boolean selected) {
            titleView.setText(item.groupName);
        }
    }

    public HostChooserAdapter(List<ChooserItem> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    /**
     * Both layouts are inflated on every call and only the one that matches viewType is kept.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View host = inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View header = inflater.inflate(R.layout.header, parent, false);

        return viewType == HeaderViewHolder.TYPE
                ? new HeaderViewHolder(header)
                : new HostViewHolder(host, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        // Selection is looked up per position, so the positions selected in the base class must
        // match the indexes of items.
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }
}
