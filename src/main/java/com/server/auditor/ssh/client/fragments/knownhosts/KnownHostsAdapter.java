/*
 * Binds known host items into cards of the shared hosts layout and keeps a multi-selection keyed
 * by adapter position. The adapter holds the caller's list itself, so it reads whatever that list
 * contains at bind time. The search query is stored by setQuery and copied into each holder just
 * before it binds, where highlight turns the matching words bold. The animation duration is only
 * stored and handed back, for callers.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.models.KnownHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid of known hosts. Each card shows the host and the aliases of saved hosts with that address;
 * the words of the search query are shown bold.
 */
public class KnownHostsAdapter extends RecyclerView.Adapter<KnownHostsAdapter.KnownHostHolder> {

    private final List<KnownHostItem> items;
    private final ItemActionListener listener;
    /**
     * Keys are adapter positions; only selected positions are present, since deselecting deletes
     * the key, so size() is the number of selected items.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Not read anywhere in this adapter; kept for callers through the getter and setter.
     */
    private long animationDuration;
    /**
     * Never null: setQuery maps null to "".
     */
    private String query = "";

    public KnownHostsAdapter(List<KnownHostItem> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public KnownHostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hosts_recycler_item, parent, false);
        // A known host is not connected from its row: the hosts' "Connect" label stays hidden.
        view.findViewById(R.id.additional_clickable_info).setVisibility(View.GONE);
        return new KnownHostHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(KnownHostHolder holder, int position) {
        // The query is copied into the holder before each bind; setQuery does not notify the
        // adapter, so rows show a new query only once they are bound again.
        holder.query = query;
        holder.bind(items.get(position), isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setQuery(String query) {
        this.query = query == null ? "" : query;
    }

    public void toggleSelection(int position) {
        // Calling this twice for the same position leaves the selection as it was.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Selected positions in ascending order.
     */
    public List<Integer> getSelectedItemPositions() {
        // SparseBooleanArray keeps its keys sorted, so reading them by index gives ascending
        // positions.
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    /**
     * A known host with the aliases of the saved hosts that share its address.
     */
    public static class KnownHostItem {
        public final KnownHost knownHost;
        /**
         * Shown as the card footer; a null or empty value hides the footer.
         */
        private final String aliases;

        public KnownHostItem(KnownHost knownHost, String aliases) {
            this.knownHost = knownHost;
            this.aliases = aliases;
        }
    }

    static class KnownHostHolder extends CheckableHolder<KnownHostItem> {
        /**
         * Set by the adapter before each bind and read by highlight.
         */
        String query = "";

        KnownHostHolder(View view, ItemActionListener listener) {
            super(view, listener);
        }

        @Override
        protected void bindContent(KnownHostItem item, boolean enabled) {
            // A null host becomes "" so that highlight and setText always get a string.
            String host = item.knownHost.getHost() == null ? "" : item.knownHost.getHost();
            getHeader().setText(highlight(host, query));
            getFooter().setText(item.aliases);
            getFooter().setVisibility(TextUtils.isEmpty(item.aliases) ? View.GONE : View.VISIBLE);
            // Every known host card uses the same icon.
            getIcon().setImageResource(R.drawable.ic_host_active);
        }

        /**
         * Every occurrence of every query word is set in bold, ignoring case.
         */
        private static CharSequence highlight(String text, String query) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            if (TextUtils.isEmpty(query)) {
                return builder;
            }
            // Matching is done on lower-cased copies in the default locale, and the spans are set
            // at the same indices in the original text. For example, "Web.Example" with the query
            // "web ex" bolds 0..3 for "web" and 4..6 for "ex".
            String lowerText = text.toLowerCase(Locale.getDefault());
            for (String word : query.toLowerCase(Locale.getDefault()).split("\\s+")) {
                // A query with leading whitespace splits into an empty first word, for example "
                // web" becomes "" and "web"; the empty word is skipped because indexOf would match
                // it everywhere.
                if (word.isEmpty()) {
                    continue;
                }
                int start = lowerText.indexOf(word);
                while (start >= 0) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + word.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The next search starts after the end of the match, so overlapping matches
                    // are not marked: in "aaa", the word "aa" bolds only 0..2.
                    start = lowerText.indexOf(word, start + word.length());
                }
            }
            return builder;
        }
    }
}
