/*
 * Shows the stored identities as a RecyclerView list, each row an icon and a title, and reports
 * taps by adapter position through ItemSelectionListener. createHolder inflates a row and wires
 * its click, and bindHolder fills the row in. onCreateViewHolder and onBindViewHolder only
 * delegate to these two. Rows that isSelected reports as selected are tinted with the accent
 * color, and the other rows with the primary text color.
 */
package com.server.auditor.ssh.client.connection;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.List;

public class IdentityListAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Loaded once when the adapter is created and never reloaded here. Positions, the count and
     * the ids all refer to this snapshot, so later database changes need a new adapter.
     */
    private List<Identity> identities = AppComponent.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter();

    private LayoutInflater inflater;
    private ItemSelectionListener listener;

    private int accentColor;
    private int primaryTextColor;

    public IdentityListAdapter(Context context, ItemSelectionListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        accentColor = context.getResources().getColor(R.color.accent);
        primaryTextColor = context.getResources().getColor(R.color.primary_text);
        // Stable ids come from getItemId, which returns each identity's id. These ids must be
        // unique in the list for RecyclerView to track rows correctly.
        this.setHasStableIds(true);
    }

    public IdentityViewHolder createHolder(final ViewGroup parent, int viewType) {
        final View layout = inflater.inflate(R.layout.identity_list_item, parent, false);
        final IdentityViewHolder holder = new IdentityViewHolder(layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time, so it stays correct
                // after items move. NO_POSITION, as for a row being removed, is ignored.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(position);
                }
            }
        });
        return holder;
    }

    public Identity getItem(int position) {
        return identities.get(position);
    }

    public void bindHolder(IdentityViewHolder holder, int position) {
        Identity identity = getItem(position);
        // An empty title falls back to the username. For example, title "" and username "root"
        // shows "root". A null title would throw here.
        holder.title.setText(identity.getTitle().isEmpty() ? identity.getUsername() : identity.getTitle());
        holder.icon.setImageResource(R.drawable.ic_identity_black);
        // SRC_IN keeps the icon's shape but paints it in one color. The same color also goes to
        // the title text.
        int color = isSelected(position) ? accentColor : primaryTextColor;
        holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.title.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return identities.size();
    }

    @Override
    public long getItemId(int position) {
        return identities.get(position).getId();
    }

    static class IdentityViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        IdentityViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
        }
    }

    /**
     * Receives the adapter position, which getItem turns into the tapped Identity.
     */
    public interface ItemSelectionListener {
        void onItemSelected(int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns IdentityViewHolder
        // instances.
        bindHolder((IdentityViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
