/*
 * Shows port-forwarding rules in a RecyclerView, mixed with section headers, from a list of
 * ListItem entries supplied by the caller. Each entry holds either a rule or a title, and its view
 * type decides which holder is built: a rule row or a plain header. Binding a rule row reads the
 * shared SessionManager singleton to decide whether to show a progress view, the close button, and
 * the active or inactive icon for the rule's type. Clicks on a row report its adapter position to
 * the OnRuleSelectListener given to the constructor.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valmenex.termius.libtermius.wrappers.PortForwardingSession;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.holders.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.fragments.holders.TextViewHolder;
import com.server.auditor.ssh.client.fragments.hosts.ItemActionListener;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.hosts.SubtitleFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PFRulesAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Rule rows use type 1 and headers use -1; createHolder treats every value other than
     * HOST_ITEM_TYPE as a header.
     */
    private static final int HOST_ITEM_TYPE = 1;
    private static final int HEADER_ITEM_TYPE = -1;

    /**
     * Each constructor sets one field and leaves the other null, and getViewType tells them apart
     * by whether ruleItem is null.
     */
    public static class ListItem {
        PFRuleViewItem ruleItem;
        String title;

        public ListItem(PFRuleViewItem ruleItem) {
            this.ruleItem = ruleItem;
        }

        public ListItem(String title) {
            this.title = title;
        }

        public int getViewType() {
            return ruleItem != null ? HOST_ITEM_TYPE : HEADER_ITEM_TYPE;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof ListItem)) {
                return false;
            }

            ListItem item = (ListItem) object;

            // Rule items compare by rule, headers compare by title.
            return getViewType() == item.getViewType() &&
                    (ruleItem != null ? ruleItem.equals(item.ruleItem) : TextUtils.equals(title, item.title));
        }

        /**
         * Matches equals: a rule item hashes by its rule and a header by its title, with 0 for a
         * null title. A rule and a header with equal hashes are still unequal because equals also
         * compares view types.
         */
        @Override
        public int hashCode() {
            return ruleItem != null ? ruleItem.hashCode() : (title != null ? title.hashCode() : 0);
        }

    }

    /**
     * The constructor replaces this empty list with the caller's list reference, so positions
     * refer to that list.
     */
    private List<ListItem> items = new ArrayList<>();
    private OnRuleSelectListener listener;
    private long refreshInterval = 300L;

    public interface OnRuleSelectListener extends ItemActionListener {
        void onRuleSelected(int position);
    }

    /**
     * Created lazily in createHolder from the first parent's context and reused after that.
     */
    private SubtitleFormatter loader;

    public PFRulesAdapter(List<ListItem> items,
                          OnRuleSelectListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Inflates both the rule layout and the header layout on every call, then returns the holder
     * that matches viewType. The unused view is simply dropped.
     */
    public BaseViewHolder<ListItem> createHolder(ViewGroup parent, int viewType) {
        if (loader == null) {
            loader = new SubtitleFormatter(parent.getContext());
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout root = (LinearLayout) inflater
                .inflate(R.layout.pf_rules_recycler_item, parent, false);

        View header = inflater
                .inflate(R.layout.header, parent, false);

        return viewType != HOST_ITEM_TYPE ? new HeaderViewHolder(header)
                : new PFRuleViewHolder(root, listener);
    }

    public void bindHolder(BaseViewHolder<ListItem> holder, int position) {
        // The second argument is the selection state for this position, taken from the base
        // adapter.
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

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns BaseViewHolder subclasses.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Holds one rule row. Tapping the close button or the progress view is handled by the two
     * listener objects, which receive this holder and the listener.
     */
    static class PFRuleViewHolder extends CheckableHolder {
        View closeButton;

        PFRuleViewHolder(View parent, final OnRuleSelectListener listener) {
            super(parent, listener);

            closeButton = parent.findViewById(R.id.button_close);
            closeButton.setOnClickListener(new PFRuleViewHolderClickListener2(this, listener));
            getProgressView().setOnClickListener(new PFRuleViewHolderClickListener1(this, listener));
        }

        /**
         * Reports the row's current adapter position rather than a stored index, so it stays
         * correct after items move. RecyclerView gives -1 (NO_POSITION) if the row is being
         * removed.
         */
        void onCloseClicked(OnRuleSelectListener listener, View view) {

            final int position = getAdapterPosition();

            if (listener != null) {
                listener.onRuleSelected(position);
            }
        }

        /**
         * Does the same as onCloseClicked: both notify onRuleSelected with the same position.
         */
        void onItemClicked(OnRuleSelectListener listener, View view) {
            final int position = getAdapterPosition();

            if (listener != null) {
                listener.onRuleSelected(position);
            }
        }

        /**
         * The header text falls back in order: label, then remote alias, then an address formatted
         * from host, user and port. For example, an empty label with the alias "web" gives the
         * header "web".
         */
        protected void bindItem(ListItem object, boolean isCheckboxVisible) {
            PFRuleViewItem item = object.ruleItem;

            // Holders are recycled, so the close button is hidden first and shown again only for
            // active rules.
            closeButton.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(item.getLabel())) {
                getHeader().setText(item.getLabel());

            } else if (!TextUtils.isEmpty(item.getRemoteAlias())) {
                getHeader().setText(item.getRemoteAlias());

            } else {

                String displayRemoteAddress
                        = NetworkUtils.formatAddress(item.getHost(), item.getSafeSshProperties().getUser(), item.getSafeSshProperties().getPort());
                getHeader().setText(displayRemoteAddress);
            }

            getFooter().setText(item.getDescription());
            // The progress view stays hidden unless the check below finds an active session that
            // is not connected yet.
            getProgressView().setVisibility(View.GONE);

            Map<String, Integer> icons = inactiveIcons;
            // Session ids are ints, so the rule's long id is cast to int before the contains
            // check. A null id list skips the check.
            List<Integer> activePF = SessionManager.getInstance().getPFSessionsIds();

            // An active rule whose session is not connected yet shows the progress view
            if (item.isActive() && activePF != null && activePF.contains((int) item.getId())) {

                PortForwardingSession session = SessionManager.getInstance().getPFSessionById(item.getId());

                // If no session exists for the id, or it is already connected, the progress view
                // stays hidden.
                if (session != null && !session.isConnected()) {
                    getProgressView().setVisibility(View.VISIBLE);
                }
            }
            if (item.isActive()) {
                icons = activeIcons;
                closeButton.setVisibility(View.VISIBLE);
            }

            // Icons are looked up by the rule type string. A type missing from the map leaves the
            // icon view as it was.
            Integer icon = icons.get(item.getRuleType());

            if (icon != null) {
                getIcon().setImageResource(icon);
            }

        }

        @Override
        protected void bindContent(Object object, boolean isCheckboxVisible) {
            bindItem((ListItem) object, isCheckboxVisible);
        }
    }

    private static class HeaderViewHolder extends TextViewHolder<ListItem> {

        HeaderViewHolder(View root) {
            super(root);
        }

        /**
         * The checkbox flag is ignored, because headers only show their title.
         */
        @Override
        public void bind(ListItem item, boolean isCheckboxVisible) {
            getTextView().setText(item.title);
        }
    }

    /**
     * Built once when the class loads and shared by every row holder. Both maps use the same three
     * rule type keys.
     */
    private static final Map<String, Integer> activeIcons;
    private static final Map<String, Integer> inactiveIcons;

    static {
        activeIcons = new HashMap<>();
        activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_circle);
        activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_circle);
        activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_circle);

        inactiveIcons = new HashMap<>();
        inactiveIcons.put("Local Rule", R.drawable.ic_pf_local_inactive_circle);
        inactiveIcons.put("Remote Rule", R.drawable.ic_pf_remote_inactive_circle);
        inactiveIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_inactive_circle);
    }
}
