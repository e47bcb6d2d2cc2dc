/*
 * Backs a RecyclerView that lists section headers, groups and hosts, all held as HostsListItem
 * entries whose getViewType picks the row kind: -1 for a header with a non-empty title, 0 for a
 * host, and 1 otherwise. Creating a row inflates a layout and wraps it in the matching holder.
 * Binding passes the current highlight words to host rows and the selection state for the position
 * to every row. Host rows read live sessions from the session manager to show an active label, a
 * progress indicator and a connection count. Tapping that count opens a ConnectionMenuListener
 * pop-up for connecting, switching to or closing sessions.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.e.OsIconDrawableFactory;
import com.server.auditor.ssh.client.fragments.holders.BaseViewHolder;
import com.server.auditor.ssh.client.fragments.holders.CheckableHolder;
import com.server.auditor.ssh.client.fragments.holders.TextViewHolder;
import com.server.auditor.ssh.client.connection.sessions.SessionRecord;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.HighlightUtils;
import com.server.auditor.ssh.client.utils.hosts.SubtitleFormatter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class HostsAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * The list given to the constructor is kept by reference, so setHosts, add and clear change
     * the caller's list in place.
     */
    private List<HostsListItem> items;
    private ItemActionListener listener;
    private SubtitleFormatter hostIconProvider;

    private String[] highlightWords;

    /**
     * Passed to each host holder when it is created, so a change only reaches holders created
     * afterwards. SFTP mode hides the connection count.
     */
    private BaseHostListFragment.FragmentKind mode;
    private long animationDuration = 300;
    /**
     * Passed to host holders as their compact flag. When it is true, the connection-state part of
     * binding is skipped.
     */
    private boolean selectable = false;

    HostsAdapter(List<HostsListItem> items, ItemActionListener listener) {
        this.items = items;
        this.listener = listener;
        // Stable ids let the RecyclerView match rows across notifyDataSetChanged, so getItemId
        // must give the same item the same id every time.
        setHasStableIds(true);
    }

    /**
     * A plain host list without row callbacks, filled through setHosts and add.
     */
    public HostsAdapter(Context context) {
        this(new ArrayList<HostsListItem>(), null);
    }

    /**
     * Replaces every item with one host row per host, dropping any headers and groups, then
     * redraws the whole list.
     */
    public void setHosts(List<Host> hosts) {
        items.clear();
        for (Host host : hosts) {
            items.add(new HostsListItem(host));
        }
        notifyDataSetChanged();
    }

    public void add(Host host) {
        items.add(new HostsListItem(host));
        // Only the new last position is announced, so the other rows keep their views.
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Ids are string hash codes that depend only on the row kind and its key. For example, host 7
     * hashes "host7" and group 7 hashes "group7", which keeps the two kinds apart, though distinct
     * strings can still collide. Headers hash their title.
     */
    @Override
    public long getItemId(int position) {
        HostsListItem item = items.get(position);

        if (item.getViewType() == -1)
            return item.title.hashCode();

        if (item.getViewType() == 0)
            return stableHostId(item.host);

        return stableGroupId(item.group);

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
        bindHostsViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHostsViewHolder(parent, viewType);
    }

    /**
     * A group row without a group gets -1.
     */
    private long stableGroupId(GroupDBModel group) {
        if (group == null)
            return -1;

        return ("group" + group.getIdInDatabase()).hashCode();
    }

    /**
     * A host row without a host gets 0.
     */
    private long stableHostId(Host item) {
        if (item == null)
            return 0;

        return ("host" + item.getId()).hashCode();
    }

    private String[] getHighlightWords() {
        return highlightWords;
    }

    /**
     * View type 0 gets a host holder carrying the current mode and selectable flag, and type 1
     * gets a group holder, both on the item layout. Any other type, which is the -1 header, gets a
     * header holder on the header layout.
     */
    public BaseViewHolder<HostsListItem> createHostsViewHolder(ViewGroup parent, int viewType) {
        if (hostIconProvider == null)
            hostIconProvider = new SubtitleFormatter(parent.getContext());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout itemLayout = (LinearLayout)
                inflater.inflate(R.layout.hosts_recycler_item, parent, false);
        View headerLayout = inflater.inflate(R.layout.header, parent, false);

        switch (viewType) {
            case 0:
                return new HostViewHolder(itemLayout, listener, mode, selectable);
            case 1:
                return new GroupViewHolder(itemLayout, listener);
            default:
                return new HeaderViewHolder(headerLayout);
        }
    }

    /**
     * Highlight words are copied into host holders at each bind because that static holder class
     * cannot read the adapter's field. Group holders read the field directly.
     */
    public void bindHostsViewHolder(BaseViewHolder<HostsListItem> holder, int position) {
        if (getItemViewType(position) == 0)
            ((HostViewHolder)holder).setHighlightWords(getHighlightWords());
        holder.bind(items.get(position), isSelected(position));
    }

    /**
     * A non-static inner class, so it reads the adapter's current highlight words at bind time.
     */
    private class GroupViewHolder extends CheckableHolder {

        GroupViewHolder(View view, ItemActionListener listener) {
            super(view, listener);
        }

        /**
         * Shows the group title, highlighted when any highlight words are set, a footer made by
         * formatting the hosts_plurals string with the group's nested host count, and the group
         * icon.
         */
        protected void bindGroup(HostsListItem item, boolean listAnimationState) {
            Context context = itemView.getContext();
            GroupDBModel group = item.group;

            SpannableStringBuilder title = new SpannableStringBuilder(group.getTitle());
            if (getHighlightWords() != null && getHighlightWords().length > 0)
                title = HighlightUtils.highlight(getHighlightWords(), title);

            getHeader().setText(title);

            String text = MessageFormat.format(
                    context.getResources().getString(R.string.hosts_plurals),
                    group.getCountAllNestedHosts());

            getFooter().setText(text);

            getIcon().setImageDrawable(OsIconDrawableFactory.GROUP.getDrawable(context));
        }

        @Override
        protected void bindContent(Object item, boolean listAnimationState) {
            bindGroup((HostsListItem) item, listAnimationState);
        }
    }

    /**
     * A static class, so it keeps its own mode, compact flag and highlight words, set at creation
     * or by bindHostsViewHolder.
     */
    private static class HostViewHolder extends CheckableHolder {

        TextView additionalInfoView;

        BaseHostListFragment.FragmentKind mode;

        boolean compact;

        SubtitleFormatter iconProvider;

        String [] highlightWords;

        HostViewHolder(View view,
                       ItemActionListener listener,
                       BaseHostListFragment.FragmentKind mode,
                       boolean compact) {
            super(view, listener);

            iconProvider = new SubtitleFormatter(view.getContext());

            this.mode = mode;
            additionalInfoView = (TextView) view.findViewById(R.id.additional_clickable_info);

            this.compact = compact;
        }

        /**
         * The progress view and icon are reset to idle first because holders are reused across
         * hosts. Each active terminal connection for this host then counts once, and any whose
         * record has no terminal session or an unconnected one shows the progress view.
         */
        private void updateConnectionState(Host host) {
            Context context = itemView.getContext();
            getProgressView().setVisibility(View.GONE);
            getIcon().setImageDrawable(OsIconDrawableFactory.fromOsModelType(
                    host.getOsModelType()).getInactiveIcon(context));
            int connectionsCount = 0;
            for (ActiveConnection connection
                    : SessionManager.getInstance().getActiveTerminalConnection()) {

                if (connection.getHostId() == null || !connection.getHostId().equals(host.getId()))
                    continue;

                connectionsCount++;

                SessionRecord connectionRecord = SessionManager.getInstance()
                        .getTerminalConnectionHolder((int) connection.getId());

                if (connectionRecord != null &&
                        (connectionRecord.getTerminalSession() == null
                                || !connectionRecord.getTerminalSession().isConnected()))
                    getProgressView().setVisibility(View.VISIBLE);
            }

            // With one or more connections, the icon goes back to its regular drawable and the
            // footer reads active in normal type, replacing the subtitle that bindHostItem set.
            if (connectionsCount > 0) {
                getIcon().setImageDrawable(OsIconDrawableFactory.fromOsModelType(
                        host.getOsModelType()).getDrawable(context));
                getFooter().setText(R.string.active);
                getFooter().setTypeface(null, Typeface.NORMAL);
            }
            // INVISIBLE hides the count but keeps its space in the row.
            if (connectionsCount == 0 || mode == BaseHostListFragment.FragmentKind.SFTP) {
                additionalInfoView.setVisibility(View.INVISIBLE);
            } else {
                String localString = String.valueOf(connectionsCount);
                // the trailing character is replaced by the drop-down arrow image
                SpannableString string = new SpannableString(localString + "a");

                Drawable drawable = ContextCompat.getDrawable(additionalInfoView.getContext(),
                        R.drawable.ic_arrow_drop_down_black_24dp);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan spannable = new ImageSpan(drawable);
                // The span covers exactly the appended character. For 3 connections the string is
                // "3a" and the span runs from 1 to 2, so the row shows 3 followed by the arrow.
                string.setSpan(spannable, localString.length(), localString.length() + 1,
                        SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

                additionalInfoView.setText(string);
                additionalInfoView.setVisibility(View.VISIBLE);
                // A new listener is attached on each bind and captures the host being shown, so a
                // recycled row opens the menu for its current host.
                additionalInfoView.setOnClickListener(new ConnectionMenuListener(host));
            }
        }

        private void setHighlightWords(String[] highlightWords) {
            this.highlightWords = highlightWords;
        }

        /**
         * The subtitle comes from the formatter with the same highlight words, and an empty
         * subtitle hides the footer instead of leaving a blank line. In compact mode the icon set
         * here stays, and the progress view and count are not touched.
         */
        protected void bindHostItem(HostsListItem item, boolean listAnimationState) {
            Context context = itemView.getContext();
            Host host = item.host;

            SpannableStringBuilder title = new SpannableStringBuilder(host.getHeaderText());
            if (this.highlightWords != null && this.highlightWords.length > 0)
                title = HighlightUtils.highlight(this.highlightWords, title);

            getHeader().setText(title);

            // Set before updateConnectionState runs, which swaps it for the inactive icon unless
            // the host has connections.
            getIcon().setImageDrawable(OsIconDrawableFactory.fromOsModelType(
                    host.getOsModelType()).getDrawable(context));
            SpannableStringBuilder text = iconProvider.format(host, this.highlightWords);
            getFooter().setText(text);

            if (TextUtils.isEmpty(text))
                getFooter().setVisibility(View.GONE);
            else
                getFooter().setVisibility(View.VISIBLE);

            if(!compact){
                updateConnectionState(host);
            }
        }

        @Override
        protected void bindContent(Object item, boolean listAnimationState) {
            bindHostItem((HostsListItem) item, listAnimationState);
        }
    }

    private static class HeaderViewHolder extends TextViewHolder<HostsListItem> {

        HeaderViewHolder(View view) {
            super(view);
        }

        @Override
        public void bind(HostsListItem item, boolean listAnimationState) {
            getTextView().setText(item.title);
        }
    }

    /**
     * Builds a pop-up for one host's sessions. Item id -1 starts a new session, -2 closes the
     * host's sessions, and any other id is the int id of an active connection to open. The handler
     * always returns true, marking the click as handled.
     */
    static class ConnectionMenuListener implements View.OnClickListener {
        private Host host;

        ConnectionMenuListener(Host h) {
            host = h;
        }

        private boolean handleMenuItem(Context context, MenuItem item) {
            int id = item.getItemId();

            if (id == -2){
                SessionManager.getInstance().disconnectTerminalSession(host);
            } else if (id == -1) {
                TerminalConnectionManager.startTerminalSession(context, host);
            } else {
                TerminalConnectionManager.openActiveTerminalSession(context, item.getItemId());
            }

            return true;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.getMenu().add(
                    Menu.NONE,
                    -1,
                    Menu.NONE,
                    context.getString(R.string.connect));

            // Starts at 1 and rises after each matching connection, so it ends one above the
            // number of connections listed.
            int connectionsCount = 1;
            for (ActiveConnection connection
                    : SessionManager.getInstance().getActiveTerminalConnection()) {

                // A null host lists no connections, which leaves just the connect item.
                if (host != null && connection.getHostId() != null &&
                        connection.getHostId().equals(host.getId())) {

                    String title = connection.getAlias();

                    // Without an alias, ssh and both_ssh_telnet connections show user@host when
                    // the URI carries user info and the host otherwise. Telnet shows the host, and
                    // other types keep the empty alias.
                    if (TextUtils.isEmpty(title)) {
                        switch (connection.getType()) {
                            case ssh:
                            case both_ssh_telnet:
                                title = connection.getUri() != null &&
                                        !TextUtils.isEmpty(connection.getUri().getUserInfo()) ?
                                        String.format("%s@%s",
                                                connection.getUri().getUserInfo(),
                                                connection.getHost()) :
                                        connection.getHost();
                                break;

                            case telnet:
                                title = connection.getHost();
                                break;

                            default:
                                break;
                        }
                    }

                    // Only repeats carry a number: the first connection shows its plain title, the
                    // second shows "title  (2)", and the third "title  (3)".
                    String text = connectionsCount > 1 ?
                            String.format("%s  (%d)", title, connectionsCount) :
                            String.format("%s", title);

                    popupMenu.getMenu().add(
                            Menu.NONE,
                            (int)connection.getId(),
                            Menu.NONE,
                            text);

                    connectionsCount++;
                }
            }

            // The close item appears only when at least one connection was listed. With exactly
            // one, the counter is 2 and the item reads close connection; otherwise it reads close
            // all connections.
            if (connectionsCount != 1) {
                popupMenu.getMenu().add(
                        Menu.NONE,
                        -2,
                        Menu.NONE,
                        context.getString(connectionsCount == 2 ?
                                R.string.close_connection : R.string.close_all_connection));
            }

            popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(context, item));
            popupMenu.show();
        }
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    public void setMode(BaseHostListFragment.FragmentKind mode) {
        this.mode = mode;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Existing rows only show the new words once they are bound again.
     */
    public void setHighlightWords(String[] highlightWords) {
        this.highlightWords = highlightWords;
    }

    /**
     * One list row holding a title, a group or a host, depending on which constructor built it;
     * the other fields stay null.
     */
    public static class HostsListItem {

        public GroupDBModel group;
        public Host host;
        String title;

        public HostsListItem(String title) {
            this.title = title;
        }

        public HostsListItem(GroupDBModel group) {
            this.group = group;
        }

        public HostsListItem(Host host) {
            this.host = host;
        }

        /**
         * A title wins over a host, and a host wins over a group. For example, an item with an
         * empty title and no host is a group row (type 1) even when its group is null.
         */
        public int getViewType() {
            if (!TextUtils.isEmpty(title))
                return -1;

            if (host != null)
                return 0;

            return 1;
        }

        /**
         * The same object is always equal. Otherwise, items of the same view type are equal when
         * their hosts are equal or, with both hosts null, when their groups are equal and
         * non-null. This means two separate header items are never equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof HostsListItem))
                return false;
            HostsListItem item = (HostsListItem) obj;

            boolean result = super.equals(obj);

            if (result)
                return true;
            if (getViewType() != item.getViewType()) {
                return false;
            }

            if (host != null && host.equals(item.host))
                return true;
            if (host != null || item.host != null)
                return false;
            return group != null && group.equals(item.group);

        }
    }
}
