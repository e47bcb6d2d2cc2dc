/*
 * Hosts the side panel's pager, with snippets at position 0 and command history at position 1, and
 * binds it to the activity's shared tab layout. The listeners and history must be set before
 * onCreate, because onCreate copies them into the two child pages it builds. While its view
 * exists, the fragment is registered on the event bus. ToggleState events hide the bottom switcher
 * or recompute it, and session switches enable or disable the history tab. The execute switch
 * stores its state under the preference key that SnippetActionHandler reads to decide whether to
 * append a newline.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.tabs.TerminalTabsAdapter;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelPage;
import com.server.auditor.ssh.client.ssh.terminal.panel.SnippetExecuteListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SessionSwitchedEvent;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CommandsFragment extends Fragment implements SidePanelPage {
    /**
     * The list order matters: the position checks elsewhere assume index 0 is snippets and index 1
     * is history.
     */
    private List<SidePanelPage> pages;
    private TerminalSnippetsFragment snippetsPage;
    private CommandHistoryFragment historyPage;
    private List<String> history;
    private ScrollableViewPager pager;
    private TabLayout tabLayout;
    private SnippetExecuteListener executeListener;
    private SnippetExecuteListener runListener;
    private View switcher;
    private ConnectionType connectionType;
    /**
     * Makes onResume post the ReadyEvent once per fragment instance, not on every resume.
     */
    private boolean firstResume = true;
    /**
     * Kept so that onStop removes the same listener instance that onStart added.
     */
    private PageChangeListener pagerListener;

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Any page change clears the history selection, so selection mode does not carry over
            // between tabs.
            if (historyPage != null) {
                historyPage.clearSelection();
            }
            updateSidePanelVisibility(position);
            // Moving to the history page resets the snippet search.
            if (position == 1) {
                snippetsPage.resetSearch();
            }
        }
    }

    // Telnet sessions have no command history, so the last tab is disabled for them.
    private void updateTabs() {
        // TabLayout's first child is the strip of tab views, and the history tab is taken as its
        // last child; the checks skip the work until at least two tabs exist.
        if (tabLayout.getChildCount() > 0) {
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            if (tabStrip.getChildCount() > 1) {
                View historyTab = tabStrip.getChildAt(tabStrip.getChildCount() - 1);
                // A null connection type leaves the tabs exactly as they are.
                if (connectionType != null) {
                    switch (connectionType) {
                        case telnet:
                            historyTab.setEnabled(false);
                            pager.disableScroll();
                            // Switching back to page 0 moves the user off the history page that
                            // was just disabled.
                            pager.setCurrentItem(0, true);
                            break;
                        case ssh:
                            historyTab.setEnabled(true);
                            // Re-enables the swiping that an earlier telnet session may have
                            // turned off.
                            pager.enableScroll();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setExecuteListener(SnippetExecuteListener executeListener) {
        this.executeListener = executeListener;
    }

    public void setRunListener(SnippetExecuteListener runListener) {
        this.runListener = runListener;
    }

    public void setHistory(List<String> history) {
        this.history = history;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The pages must exist here, because onCreateView gives this list to the pager adapter.
        pages = new ArrayList<>(2);
        snippetsPage = new TerminalSnippetsFragment();
        snippetsPage.setExecuteListener(executeListener);
        historyPage = new CommandHistoryFragment();
        historyPage.setExecuteListener(runListener);
        historyPage.setCommands(history);
        pages.add(snippetsPage);
        pages.add(historyPage);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so bus handlers, which touch switcher
        // and pager, run only while the view exists.
        BusProvider.getInstance().register(this);
        View view = inflater.inflate(R.layout.commands_fragment, container, false);
        pager = view.findViewById(R.id.commands_pager);
        TerminalTabsAdapter adapter = new TerminalTabsAdapter(getChildFragmentManager());
        adapter.setTabs(pages);
        pager.setAdapter(adapter);
        // The tab layout belongs to the activity, not to this fragment's layout.
        tabLayout = getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);
        switcher = view.findViewById(R.id.terminal_side_panel_bottom_switcher);
        SwitchCompat executionSwitcher = view.findViewById(R.id.execution_switcher);
        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        // The default of true means commands are sent with a trailing newline until the user turns
        // the switch off.
        executionSwitcher.setChecked(preferences.getBoolean("key_sidepanel_command_execute", true));
        executionSwitcher.setOnCheckedChangeListener((buttonView, isChecked) -> saveExecuteSetting(preferences, buttonView, isChecked));
        // Runs after setupWithViewPager so the tab strip already holds the tab views.
        updateTabs();
        return view;
    }

    private static void saveExecuteSetting(SharedPreferences preferences, CompoundButton buttonView, boolean isChecked) {
        // apply writes asynchronously; the in-memory preference value updates right away, so the
        // next read sees it.
        preferences.edit().putBoolean("key_sidepanel_command_execute", isChecked).apply();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            // Posting through the pager runs the ReadyEvent on the main thread after the work
            // already queued there.
            pager.post(() -> dispatchPostSessionEvent());
        }
    }

    public static void dispatchPostSessionEvent() {
        postSessionEvent();
    }

    private static void postSessionEvent() {
        BusProvider.getInstance().post(new TerminalActivity.ReadyEvent());
    }

    @Override
    public int getItemType() {
        // Returns the snippets title string resource as this page's type id.
        return R.string.snippets_title;
    }

    @Override
    public void refresh() {
        // The null checks allow refresh before onCreate has created the pages.
        if (snippetsPage != null)
            snippetsPage.refresh();
        if (historyPage != null) {
            historyPage.refresh();
        }
    }

    @Override
    public void clearSelection() {
        // Unlike refresh, this assumes onCreate has already created both pages.
        snippetsPage.resetSearch();
        historyPage.clearSelection();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Before the view exists there is no pager, so no horizontal scroll is reported.
        return pager != null ? pager.canScrollHorizontally(direction) : false;
    }

    @Subscribe
    public void actionViewVisabilityObserver(ToggleState action) {
        // An enabled toggle always hides the switcher. A disabled one recomputes it for the
        // current page instead of simply showing it, so an empty page keeps it hidden.
        if (action.getEnabled()) {
            switcher.setVisibility(View.GONE);
        } else {
            updateSidePanelVisibility(pager.getCurrentItem());
        }
    }

    @Subscribe
    public void onSessionSwitched(SessionSwitchedEvent event) {
        // The new session's type decides whether the history tab stays usable.
        setConnectionType(event.getConnection().getType());
        updateTabs();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pager != null) {
            // A fresh listener is added on each start and removed in onStop, so at most one is
            // attached at a time.
            pagerListener = new PageChangeListener();
            pager.addOnPageChangeListener(pagerListener);
        }
        // The shared tab layout is visible only between onStart and onStop of this fragment.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        if (pager != null && pagerListener != null) {
            pager.removeOnPageChangeListener(pagerListener);
        }
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        super.onStop();
    }

    /**
     * The bottom switcher is shown only when the current page has something in it. On page 0 that
     * means getItemCount() returns a positive value; on page 1 it means the history has
     * items. Other positions leave the switcher unchanged.
     */
    public void updateSidePanelVisibility(int position) {
        if (position == 0 && snippetsPage != null) {
            if (snippetsPage.getItemCount() > 0) {
                switcher.setVisibility(View.VISIBLE);
            } else {
                switcher.setVisibility(View.GONE);
            }
        }
        if (position == 1 && historyPage != null) {
            if (historyPage.getItemCount() > 0) {
                switcher.setVisibility(View.VISIBLE);
            } else {
                switcher.setVisibility(View.GONE);
            }
        }
    }
}
