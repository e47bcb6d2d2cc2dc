/*
 * Maps a list of terminal session ids onto the pages of a view pager, creating one terminal
 * fragment per session id, or a single page for the default session when multi-session mode is
 * off. Pages are built lazily by the pager through getItem, and instantiateItem and destroyItem
 * keep a position-to-fragment cache that getCachedFragment and getItemPosition read. Adding or
 * removing a session edits the id list and then calls notifyDataSetChanged, which makes the pager
 * ask getItemPosition whether each live fragment can stay where it is.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import timber.log.Timber;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to work with terminal view pager
 */
public class TerminalPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to resolve the local-connection title string.
     */
    private Context context;
    private List<Integer> sessionIds = new ArrayList<>();
    /**
     * Live fragments keyed by the pager position they were instantiated at, filled in
     * instantiateItem and cleared in destroyItem.
     */
    private SparseArray<TerminalFragment> fragments = new SparseArray<>();
    /**
     * Read once here, so a later change to the setting is not seen until a new adapter is built.
     */
    private boolean multiSessionEnabled;
    private int defaultSessionId;
    private OnItemInstantiatedListener listener;

    public TerminalPagerAdapter(FragmentManager fm,
                                Context context, List<Integer> sessionIds, int defaultSessionId, OnItemInstantiatedListener listener) {
        super(fm);
        this.context = context;
        multiSessionEnabled = AppSettings.getInstance().isMultiSessionEnabled();
        this.defaultSessionId = defaultSessionId;
        this.sessionIds.addAll(sessionIds);
        this.listener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        Timber.d("getItemPosition() called with: object = [%s]", object);
        if (object instanceof TerminalFragment) {
            final TerminalFragment terminalFragment = (TerminalFragment) object;
            int oldItemId = terminalFragment.getSessionId();
            int newPosition = sessionIds.indexOf(oldItemId);
            // The position this fragment was last cached under, compared with where its session id
            // now sits in the list.
            int oldPosition = fragments.keyAt(fragments.indexOfValue((TerminalFragment) object));

            if (newPosition == oldPosition) {
                Timber.v("getItemPosition() returns POSITION_UNCHANGED");
                // Any other result, including a session id no longer in the list, returns
                // POSITION_NONE so the pager destroys the page and asks getItem for a new one.
                return POSITION_UNCHANGED;
            }
        }
        Timber.v("getItemPosition() returns POSITION_NONE");
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return getTerminalFragment(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Timber.d("instantiateItem() called with: container = [%s], position = [%d]", container, position);
        TerminalFragment fragment = (TerminalFragment) super.instantiateItem(container, position);
        // Cached before the listener runs so the callback can already fetch this fragment through
        // getCachedFragment.
        fragments.put(position, fragment);
        if (listener != null) {
            listener.onItemInstantiated(position);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Timber.d("destroyItem() called with: container = [%s], position = [%d], object = [%s]", container, position, object);
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        if (multiSessionEnabled) {
            return sessionIds.size();
        }
        // Single-session mode always shows exactly one page, whatever the list holds.
        return 1;
    }

    /**
     * Get terminal fragment.
     */
    public TerminalFragment getTerminalFragment(int position) {
        if (multiSessionEnabled) {
            // A position past the end falls back to the last session; an empty list gets a bare
            // fragment with no session id.
            if (sessionIds.size() > position) {
                return TerminalFragment.newInstance(sessionIds.get(position));
            }
            if (sessionIds.size() > 0) {
                return TerminalFragment.newInstance(sessionIds.get(sessionIds.size() - 1));
            }
        } else {
            // In single-session mode every position shows the default session.
            return TerminalFragment.newInstance(defaultSessionId);
        }
        return new TerminalFragment();

    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        // Positions with no session id get an empty title.
        if (position >= sessionIds.size()) {
            return title;
        }
        int hostId = sessionIds.get(position);
        ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(hostId);
        // Only titled when the connection found for this id reports the same id.
        if (activeConnection != null && activeConnection.getId() == hostId) {
            if (activeConnection.isSftpEdit()) {
                title = activeConnection.getSftpCommand();
            } else {
                // Fallback order with no alias but a saved host: the host's stored title, then the
                // local-connection hint for local sessions, else the URI authority, such as
                // user@host:22 for a remote URI.
                if (TextUtils.isEmpty(activeConnection.getAlias()) && activeConnection.getHostId() != null) {
                    HostDBModel host = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(activeConnection.getHostId());
                    if (host != null) {
                        title = host.getTitle();
                    }
                    final URI uri = activeConnection.getUri();
                    if (TextUtils.isEmpty(title) && uri != null) {
                        if (activeConnection.getType() == ConnectionType.local) {
                            title = context.getString(R.string.local_alias_hint);
                        } else {
                            title = uri.getAuthority();
                        }
                    }
                } else if (!TextUtils.isEmpty(activeConnection.getAlias())) {
                    title = activeConnection.getAlias();
                } else {
                    // With neither alias nor host id, the title comes from the local hint or the
                    // URI authority whenever a URI is present.
                    final URI uri = activeConnection.getUri();
                    if (TextUtils.isEmpty("") && uri != null) {
                        if (activeConnection.getType() == ConnectionType.local) {
                            title = context.getString(R.string.local_alias_hint);
                        } else {
                            title = uri.getAuthority();
                        }
                    }
                }
            }
        }
        return title;
    }

    public int getDefaultSessionId() {
        return defaultSessionId;
    }

    /**
     * Returns null for a position that has no live fragment.
     */
    public TerminalFragment getCachedFragment(int position) {
        if (fragments != null) {
            return fragments.get(position);
        }
        return null;
    }

    public void addTerminalFragment(int sessionId) {
        Timber.d("addTerminalFragment() called with: sessionId = [%d]", sessionId);
        // Appends at the end, so a new session becomes the last page.
        sessionIds.add(sessionIds.size(), sessionId);
        notifyDataSetChanged();
    }

    public void removeTerminalFragmentWithNotify(int position) {
        Timber.d("removeTerminalFragmentWithNotify() called with: position = [%d]", position);
        // The int argument picks the index overload of List.remove, so this removes by position,
        // not by session id.
        sessionIds.remove(position);
        notifyDataSetChanged();
    }

    public interface OnItemInstantiatedListener {
        void onItemInstantiated(int position);
    }
}
