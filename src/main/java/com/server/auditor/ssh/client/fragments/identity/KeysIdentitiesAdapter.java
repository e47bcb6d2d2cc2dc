/*
 * Each Item's type doubles as its view type, so onCreateViewHolder builds a header holder or a
 * card holder, and onBindViewHolder passes the row together with its selection flag. Selection is
 * held in a SparseBooleanArray keyed by adapter position. toggleSelection writes it, and
 * isSelected, getSelectedCount and getSelectedPositions read it. None of these selection methods
 * calls notify, so the caller must refresh the rows it changes.
 */
package com.server.auditor.ssh.client.fragments.identity;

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
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the keychain: headers, identities and SSH keys in one list, with a selection by
 * position. The list is shared with the fragment, which refills it and notifies.
 */
public class KeysIdentitiesAdapter extends RecyclerView.Adapter<BaseViewHolder<KeysIdentitiesAdapter.Item>> {

    /**
     * These values are returned by getItemViewType, so header rows (-1) get a view type distinct
     * from both card types.
     */
    private static final int TYPE_IDENTITY = 0;
    private static final int TYPE_KEY = 1;
    private static final int TYPE_HEADER = -1;

    private final List<Item> items;
    private final ItemActionListener listener;
    /**
     * Only true entries are kept, because unselecting deletes the key, so size() equals the number
     * of selected rows.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Only stored here and read back through getDelay.
     */
    private long delay;

    public KeysIdentitiesAdapter(List<Item> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public BaseViewHolder<Item> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Items come only from the three constructors, so every non-header row here is an identity
        // or a key card.
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.header, parent, false));
        }
        return new CardHolder(inflater.inflate(R.layout.hosts_recycler_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<Item> holder, int position) {
        // The selection flag reaches bind as its second argument, so a selected position 3 binds
        // as bind(items.get(3), true).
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
        // For the list [header, identity, key], toggleSelection(0) does nothing, while calling
        // toggleSelection(1) twice puts and then deletes key 1, leaving the count at 0.
        if (items.get(position).getType() == TYPE_HEADER) {
            return;
        }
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
        // SparseBooleanArray keeps its keys sorted, so keyAt walks them in ascending order, and
        // toggling 5 and then 2 yields [2, 5].
        List<Integer> positions = new ArrayList<>(selectedItems.size());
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
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * One row of the keychain: a header title, an identity or a key.
     */
    public static class Item {
        private final int type;
        /**
         * Exactly one of identity and key is set for a card row, and neither is set for a header;
         * CardHolder reads whichever one matches the type.
         */
        public final Identity identity;
        public final SshKeyInfo key;
        private final String header;

        public Item(Identity identity) {
            this.type = TYPE_IDENTITY;
            this.identity = identity;
            this.key = null;
            this.header = null;
        }

        public Item(SshKeyInfo key) {
            this.type = TYPE_KEY;
            this.identity = null;
            this.key = key;
            this.header = null;
        }

        public Item(String header) {
            this.type = TYPE_HEADER;
            this.identity = null;
            this.key = null;
            this.header = header;
        }

        /**
         * 0 identity, 1 key, -1 header (header rows span the whole grid).
         */
        public int getType() {
            return type;
        }
    }

    private static class HeaderHolder extends TextViewHolder<Item> {
        HeaderHolder(View view) {
            super(view);
        }

        @Override
        public void bind(Item item, boolean enabled) {
            // The enabled flag is ignored, so headers never show selection.
            getTextView().setText(item.header);
        }
    }

    /**
     * Identity cards show title and username, key cards show label and key type.
     */
    private static class CardHolder extends CheckableHolder<Item> {
        CardHolder(View view, ItemActionListener listener) {
            super(view, listener);
        }

        @Override
        protected void bindContent(Item item, boolean enabled) {
            if (item.getType() == TYPE_IDENTITY) {
                Identity identity = item.identity;
                // TextUtils.isEmpty treats null as empty. A title of "" with username "root" gives
                // header "root" and a hidden footer, so the name is not shown twice; a title of
                // "Prod" gives header "Prod" and footer "root".
                String title = TextUtils.isEmpty(identity.getTitle()) ? identity.getUsername() : identity.getTitle();
                getHeader().setText(title);
                getFooter().setText(identity.getUsername());
                getFooter().setVisibility(TextUtils.isEmpty(identity.getTitle()) ? View.GONE : View.VISIBLE);
                getIcon().setImageResource(R.drawable.ic_identity_black);
            } else {
                SshKeyInfo key = item.key;
                getHeader().setText(key.getLabel());
                getFooter().setText(key.getKeyType());
                // Visibility is set again on every bind because holders are recycled; a holder
                // last used for an untitled identity would otherwise keep its footer GONE.
                getFooter().setVisibility(View.VISIBLE);
                getIcon().setImageResource(R.drawable.ic_ssh_key);
            }
        }
    }
}
