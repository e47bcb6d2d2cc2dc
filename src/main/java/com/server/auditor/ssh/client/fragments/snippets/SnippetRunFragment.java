/*
 * Builds a two-page pager, open sessions at position 0 and hosts at position 1, with one action
 * button per page stacked under the pager. Only the button of the shown page is visible. Each page
 * reports its chosen targets through the outer listener field, which is read at callback time and
 * may be null. While either page is selecting, PagingLock disables the tabs and the pager so the
 * user stays on that page. setItem has to be called before onCreateView, because the pages and the
 * default-target query take the item when they are built.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * "Run snippet on..." screen. The first tab picks open sessions to type the snippet into, the
 * second picks hosts to open new sessions on; the snippet's default targets start selected there.
 */
public class SnippetRunFragment extends Fragment implements ItemTyped {

    /**
     * Read only while the view is being built: it goes to both pages and keys the default-target
     * query; when null, the hosts page starts with nothing selected.
     */
    private SnippetItem item;
    /**
     * Looked up on each callback rather than captured, so it can be set or replaced after the view
     * exists; while it is null, chosen targets are dropped.
     */
    private SnippetRunListener listener;

    private ViewPager viewPager;
    private ViewSwitcher sessionsButtonSwitcher;
    private Button hostsButton;
    /**
     * Kept in a field so that onPause removes the same instance that onResume registered.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public void setItem(SnippetItem item) {
        this.item = item;
    }

    public void setListener(SnippetRunListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemType() {
        return R.string.choose_target;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        viewPager = new ViewPager(getContext());
        viewPager.setId(R.id.view_pager);
        // A height of 0 with weight 1 lets the pager take whatever height the two buttons leave
        // over.
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The sessions page shows its run button through this switcher once something is selected.
        sessionsButtonSwitcher = new ViewSwitcher(getContext());
        // A ViewSwitcher shows its first child until it is switched, so this empty view keeps the
        // strip blank until the session page switches it to the button.
        sessionsButtonSwitcher.addView(new View(getContext()));
        Button sessionsButton = new Button(getContext());
        sessionsButtonSwitcher.addView(sessionsButton);
        root.addView(sessionsButtonSwitcher, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        hostsButton = new Button(getContext());
        hostsButton.setText(R.string.connect);
        root.addView(hostsButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The order of adding fixes the positions that showButtonOfPage and getPageTitle rely on:
        // 0 is sessions, 1 is hosts.
        List<Fragment> pages = new ArrayList<>(2);
        pages.add(createSessionsPage(sessionsButton));
        pages.add(createHostsPage());
        viewPager.setAdapter(new PagesAdapter(getChildFragmentManager(), pages));

        // The tab strip belongs to the host activity's layout; if it is absent, pages can still be
        // changed by swiping.
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.VISIBLE);
        }
        // onPageSelected does not fire for the page shown first, so page 0's buttons are set here
        // by hand.
        showButtonOfPage(0);
        return root;
    }

    private Fragment createSessionsPage(Button runButton) {
        com.server.auditor.ssh.client.fragments.terminals.SnippetTargetsFragment page =
                new com.server.auditor.ssh.client.fragments.terminals.SnippetTargetsFragment();
        page.setSnippetItem(item);
        page.setRunButton(runButton);
        page.setPresenter(new PagingLock());
        // Both callbacks go to the outer listener unchanged; the wrapper only adds the null check
        // at the moment of each call.
        page.setActionListener(new SnippetRunListener() {
            @Override
            public void onHostsSelected(ArrayList<Integer> sessionIds) {
                if (listener != null) {
                    listener.onHostsSelected(sessionIds);
                }
            }

            @Override
            public void onRunConfirmed(boolean addExtension, ArrayList<Integer> hostIds) {
                if (listener != null) {
                    listener.onRunConfirmed(addExtension, hostIds);
                }
            }
        });
        return page;
    }

    private Fragment createHostsPage() {
        SnippetTargetsFragment page = new SnippetTargetsFragment();
        page.setSnippet(item);
        // The snippet's stored targets start selected, so running on the usual hosts needs only
        // the button.
        page.setSelectedHosts(loadDefaultTargets());
        page.setActionButton(hostsButton);
        page.setSelectionListener(new PagingLock());
        // New sessions report the exit status of the script, so the run screen can show a result
        // per host.
        page.setHostsCallback(list -> {
            // Turns the chosen rows into host ids and skips rows without one; for example, rows
            // with host ids 3, null and 7 give [3, 7].
            ArrayList<Integer> hostIds = new ArrayList<>(list.size());
            for (SnippetHostDBModel model : list) {
                if (model.getHostId() != null) {
                    hostIds.add(model.getHostId().intValue());
                }
            }
            // If no row had a host id, nothing is reported and the run does not start.
            if (listener != null && !hostIds.isEmpty()) {
                listener.onRunConfirmed(true, hostIds);
            }
        });
        return page;
    }

    private List<SnippetHostDBModel> loadDefaultTargets() {
        // Without a snippet there is no id to query by, so the selection starts empty and the
        // database is not touched.
        if (item == null) {
            return new ArrayList<>();
        }
        // Fetches this snippet's stored target rows, leaving out rows whose status is "2".
        return AppComponent.getInstance().getSnippetHostDBAdapter()
                .getItemList("snippet_id=? and status!=?", String.valueOf(item.getId()), "2");
    }

    /**
     * Each page has its own button; only the one of the shown page is visible.
     */
    private void showButtonOfPage(int position) {
        // GONE rather than INVISIBLE, so the hidden button takes no space and the weighted pager
        // grows into it; a position other than 0 or 1 hides both.
        sessionsButtonSwitcher.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        hostsButton.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is made on each resume and removed on pause, so at most one is registered
        // at any time.
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showButtonOfPage(position);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onPause() {
        viewPager.removeOnPageChangeListener(pageChangeListener);
        super.onPause();
    }

    /**
     * Receives the chosen targets of one run.
     */
    public interface SnippetRunListener {
        /**
         * Open sessions were chosen; the snippet is typed into them.
         */
        void onHostsSelected(ArrayList<Integer> sessionIds);

        /**
         * Hosts were chosen; a session is opened on each. addExtension asks for the exit status.
         */
        void onRunConfirmed(boolean addExtension, ArrayList<Integer> hostIds);
    }

    /**
     * While a page is in selection mode, swiping to the other page would mix two selections, so
     * the tabs stay on the page.
     */
    private class PagingLock implements SelectionListener {
        @Override
        public void onSelectionStarted() {
            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
            if (tabLayout != null) {
                tabLayout.setEnabled(false);
            }
            // A disabled tab strip stops tab taps and a disabled pager stops swipes; the page
            // contents stay usable.
            viewPager.setEnabled(false);
        }

        @Override
        public void onSelectionEnded() {
            // A selection can end after the fragment has left its activity; returning early avoids
            // calling findViewById on a null activity.
            if (getActivity() == null) {
                return;
            }
            TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
            if (tabLayout != null) {
                tabLayout.setEnabled(true);
            }
            viewPager.setEnabled(true);
        }
    }

    /**
     * Hands out the fragments built in onCreateView by position instead of making new ones in
     * getItem.
     */
    private class PagesAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> pages;

        PagesAdapter(FragmentManager fragmentManager, List<Fragment> pages) {
            super(fragmentManager);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the active-connections title; any other position gets the all-hosts
            // title.
            return getString(position == 0 ? R.string.active_connections_fragment : R.string.all_hosts);
        }
    }
}
