/*
 * Drives the tab strip above the terminal sessions. It finds the tab bar, the quick-connect area
 * and their background in the parent layout, themes them, and rebuilds each tab's custom view with
 * a title, plus a menu icon on the selected tab. That icon opens a popup whose actions start a new
 * session from the tab's cloned connection, pick a color scheme that is applied live, rename the
 * tab, or disconnect it. Titles, fragments and connections all come from the TerminalPagerAdapter
 * passed to setSessionProvider, so it must be set before refreshTabs or any menu runs. applyTheme
 * must run before refreshTabs, because refreshTabs compares the stored theme name without a null
 * check.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment;
import com.server.auditor.ssh.client.ssh.terminal.TerminalPagerAdapter;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.PermissionUtils;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

public class TerminalTabsPanel {
    private final View tabsBackgroundView;
    private final TabLayout tabLayout;
    private final View quickConnectLayout;
    private final View quickConnectShadow;
    private TextView quickConnectView;
    private final Context context;
    private final ViewGroup parentView;
    /**
     * Source of cached fragments and page titles; null until setSessionProvider is called.
     */
    private TerminalPagerAdapter sessionProvider;
    /**
     * Popup currently on screen, or null; showTabMenu uses it to toggle the menu and
     * dismissTabMenu clears it.
     */
    private ListPopupWindow tabMenu;
    /**
     * Theme last passed to applyTheme; only the exact value "Material Light" selects light colors,
     * any other name gets the dark ones.
     */
    private String themeName;
    /**
     * Only stored and exposed through the accessors; nothing in this class reads it.
     */
    private boolean contextMenuEnabled;

    /**
     * Both quick-connect views are forced visible first, then the whole panel is hidden if tabs
     * are disabled in AppSettings, so the setting wins.
     */
    public TerminalTabsPanel(Context context, ViewGroup parentView) {
        this.context = context;
        this.parentView = parentView;
        tabsBackgroundView = this.parentView.findViewById(R.id.tabs_background_view);
        tabLayout = (TabLayout) this.parentView.findViewById(R.id.terminal_tab_layout);
        quickConnectLayout = this.parentView.findViewById(R.id.terminal_quick_connect_layout);
        quickConnectShadow = this.parentView.findViewById(R.id.terminal_quick_connect_shadow);
        quickConnectView = (TextView) this.parentView.findViewById(R.id.terminal_quick_connect);
        quickConnectLayout.setVisibility(View.VISIBLE);
        quickConnectShadow.setVisibility(View.VISIBLE);
        if (!AppSettings.getInstance().isTabsEnabled()) {
            setTabsVisibility(View.GONE);
        }
    }

    /**
     * The tab index and anchor are captured when refreshTabs binds the listener, so a stale index
     * stays until the next refresh.
     */
    private View.OnClickListener createTabMenuListener(final int position, final View anchor) {
        return view -> showTabMenu(position, anchor, view);
    }

    /**
     * Posts the Placeholder event on every tap, even when no fragment is cached for the position
     * or the menu is already open.
     */
    private void showTabMenu(int position, View anchor, View view) {
        BusProvider.getInstance().post(new Placeholder());
        TerminalFragment fragment = sessionProvider.getCachedFragment(position);
        if (fragment != null) {
            int sessionId = fragment.getSessionId();

            // A tap while the menu is showing only closes it, so the icon acts as a toggle.
            if (tabMenu != null && tabMenu.isShowing()) {
                tabMenu.dismiss();
                return;
            }

            tabMenu = new ListPopupWindow(context);
            tabMenu.setModal(true);

            // The callback captures this tab's session id, fragment and position, and receives the
            // chosen action index from the adapter.
            TerminalMenuAdapter adapter = new TerminalMenuAdapter(context, themeName, action -> handleTabMenuAction(sessionId, fragment, position, action));

            tabMenu.setAnchorView(anchor);
            tabMenu.setContentWidth((int) context.getResources().getDimension(R.dimen.tab_context_menu_width));
            tabMenu.setAdapter(adapter);
            // On dismissal the adapter and reference are released, so the next tap builds a new
            // popup.
            tabMenu.setOnDismissListener(this::dismissTabMenu);
            tabMenu.show();
        }
    }

    /**
     * Runs only while a menu reference exists, and closes the menu before acting. Action 0 opens a
     * new session, 1 the color scheme dialog, 2 the rename dialog, and 3 disconnects; any other
     * index just closes the menu.
     */
    private void handleTabMenuAction(int sessionId, TerminalFragment fragment, int position, int action) {
        if (tabMenu != null) {
            tabMenu.dismiss();
            // Looked up for every action, though only the color scheme case uses it.
            TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession(sessionId);
            switch(action) {
                case 0:
                    // open a new session with a copy of this tab's connection
                    if (fragment.getConnection().getHostType() == HostType.local) {
                        // Without storage permission the request is made with code 10 and the
                        // break skips opening a session, so this tap opens nothing.
                        if (!PermissionUtils.hasStoragePermission(fragment.getActivity())) {
                            PermissionUtils.requestStoragePermission(fragment, 10);
                            break;
                        }
                        Connection clonedConnection = fragment.getConnection().cloneConnection();
                        TerminalConnectionManager.startTerminalSession(context, clonedConnection);
                    } else {
                        Connection clonedConnection = fragment.getConnection().cloneConnection();
                        TerminalConnectionManager.startTerminalSession(context, clonedConnection);
                    }
                    break;
                case 1:
                    showColorSchemeDialog(terminalSession, position);
                    break;
                case 2:
                    showRenameDialog(position);
                    break;
                case 3:
                    SessionManager.getInstance().disconnectTerminalSession(sessionId, true);
                    break;
            }
        }
    }

    /**
     * Used for the color dialog's OK button; cancelling keeps whatever scheme the clicks already
     * applied, since every pick takes effect at once.
     */
    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Stores the typed text as the alias, updates the notification keyed by the connection id cast
     * to int, then rebuilds the tab views so titles are read again from the provider.
     */
    private void renameSession(EditText editText, Connection connection, DialogInterface dialogInterface, int i) {
        connection.setAlias(editText.getText().toString());
        SessionManager.getInstance().updateNotification((int) connection.getId());
        refreshTabs();
    }

    /**
     * Replaces the view's text with a single character covered by the drawable, so the icon
     * renders as the text itself.
     */
    private void setLeadingIcon(TextView view, @DrawableRes int drawableResId) {
        ImageSpan imageSpan = new ImageSpan(context, drawableResId);
        SpannableStringBuilder ssb = new SpannableStringBuilder("g");
        // single character that the image span is drawn over
        ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb ,TextView.BufferType.SPANNABLE);
    }

    /**
     * Assumes a fragment is cached at this position; the connection and terminal view are both
     * taken from it.
     */
    private void showColorSchemeDialog(final TerminalSession terminalSession, final int position) {
        final Connection connection = sessionProvider.getCachedFragment(position).getConnection();
        final TerminalView view = sessionProvider.getCachedFragment(position).getTerminalView();

        final String colorScheme = connection.getColorScheme();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.chooseColorScheme);
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.color_scheme_choose_dialog, null);

        // indexOf returns -1 when the stored name is not in schemeNames, and that value goes to
        // the adapter unchanged.
        final ColorSchemeAdapter adapter = new ColorSchemeAdapter(context, ColorSchemes.schemeNames.indexOf(colorScheme));
        GridView gridView = (GridView) dialogLayout.findViewById(R.id.scheme_grid_view);
        gridView.setAdapter(adapter);
        builder.setView(dialogLayout);
        builder.setNegativeButton(android.R.string.ok, TerminalTabsPanel::cancelDialog);
        // The listener is null here and the real one is attached after the dialog is shown, so
        // pressing Reset does not close the dialog.
        builder.setNeutralButton(R.string.reset, null);

        AlertDialog dialog = builder.create();
        // Dialog buttons exist only once it is shown, which is why the Reset and grid listeners
        // are wired in the show listener.
        dialog.setOnShowListener(dialogInterface -> onColorSchemeDialogShown(adapter, colorScheme, connection, terminalSession, view, gridView, dialogInterface));
        // Show the AlertDialog
        dialog.show();
    }

    /**
     * Applies the tapped scheme immediately. It marks the cell selected, stores the name on the
     * connection, pushes the scheme to the emulator and redraws the view. Reset is enabled only
     * when the pick differs from the scheme at opening: opened on index 3, tapping 5 enables it
     * and tapping 3 again disables it.
     */
    private static void onColorSchemeItemClick(ColorSchemeAdapter adapter, Connection connection, TerminalSession terminalSession, TerminalView view, Button neutralButton, String colorScheme, AdapterView<?> adapterView, View view1, int i, long l) {
        adapter.setSelectedPosition(i);
        connection.setColorScheme(ColorSchemes.schemeNames.get(i));
        ColorScheme cr = ColorSchemes.getColorScheme(connection.getColorScheme());
        terminalSession.getEmulator().setColorScheme(cr);
        view.postInvalidate();
        adapter.notifyDataSetChanged();
        neutralButton.setEnabled(!ColorSchemes.schemeNames.get(i).equals(colorScheme));
    }

    /**
     * Restores the scheme name captured when the dialog opened, applies it the same way as a
     * click, and disables Reset since nothing differs any more.
     */
    private static void resetColorScheme(ColorSchemeAdapter adapter, String colorScheme, Connection connection, TerminalSession terminalSession, TerminalView view, Button neutralButton, View view1) {
        adapter.setSelectedPosition(ColorSchemes.schemeNames.indexOf(colorScheme));
        connection.setColorScheme(colorScheme);
        ColorScheme cr = ColorSchemes.getColorScheme(connection.getColorScheme());
        terminalSession.getEmulator().setColorScheme(cr);
        view.postInvalidate();
        adapter.notifyDataSetChanged();
        neutralButton.setEnabled(false);
    }

    private static void onColorSchemeDialogShown(ColorSchemeAdapter adapter, String colorScheme, Connection connection, TerminalSession terminalSession, TerminalView view, GridView gridView, DialogInterface dialogInterface) {
        Button neutralButton = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener((clickedView) -> resetColorScheme(adapter, colorScheme, connection, terminalSession, view, neutralButton, clickedView));
        // Starts disabled because nothing has changed when the dialog first appears.
        neutralButton.setEnabled(false);
        gridView.setOnItemClickListener((adapterView, view1, i, l) -> onColorSchemeItemClick(adapter, connection, terminalSession, view, neutralButton, colorScheme, adapterView, view1, i, l));
    }

    /**
     * Cancel button of the rename dialog; closes without touching the alias.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void showRenameDialog(int position) {
        final Connection connection = sessionProvider.getCachedFragment(position).getConnection();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.change_page_title_menu_item);
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.change_page_title_dialog, null);
        EditText editText = (EditText)dialogLayout.findViewById(R.id.text);
        // append leaves the cursor after the current title, and select-all on focus lets typing
        // replace the whole title.
        editText.append(sessionProvider.getPageTitle(position));
        editText.setSelectAllOnFocus(true);
        builder.setView(dialogLayout);
        builder.setNegativeButton(android.R.string.cancel, TerminalTabsPanel::dismissDialog);
        builder.setPositiveButton(android.R.string.ok, (dialog, which)
                -> renameSession(editText, connection, dialog, which));

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Asks for the soft keyboard to appear together with the dialog.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Dismiss listener of the popup; nulling the reference lets showTabMenu's toggle check see
     * that no menu is open.
     */
    private void dismissTabMenu() {
        tabMenu.setAdapter(null);
        tabMenu.setOnDismissListener(null);
        tabMenu = null;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Applies one visibility to all four views, so the quick-connect area always hides and shows
     * together with the tabs.
     */
    public void setTabsVisibility(int visibility) {
        tabsBackgroundView.setVisibility(visibility);
        tabLayout.setVisibility(visibility);
        quickConnectShadow.setVisibility(visibility);
        quickConnectLayout.setVisibility(visibility);
    }

    /**
     * Exceptions from setupWithViewPager are caught and printed here, unlike in
     * attachScrollableViewPager.
     */
    public void attachViewPager(ViewPager viewPager) {
        try {
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setQuickConnectClickListener(View.OnClickListener listener) {
        quickConnectView.setOnClickListener(listener);
    }

    public void setSessionProvider(TerminalPagerAdapter sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    public void attachScrollableViewPager(ScrollableViewPager viewPager) {
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Starts from the dark colors and icon and switches to the light ones only on an exact
     * "Material Light" match. It does not restyle existing tab custom views, so refreshTabs must
     * run after it for titles and menu icons to follow the theme.
     */
    public void applyTheme(String themeName) {
        int tabsBackgroundColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark);
        int normalTabTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_dark_style);
        int selectedTabTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_dark_style);
        int quickConnectResId = R.drawable.ic_quick_connect_plus_white;

        if (themeName.equals("Material Light")) {
            tabsBackgroundColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light);
            normalTabTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_light_style);
            selectedTabTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_light_style);
            quickConnectResId = R.drawable.ic_quick_connect_plus;
        }
        this.themeName = themeName;
        tabsBackgroundView.setBackgroundColor(tabsBackgroundColor);
        tabLayout.setTabTextColors(normalTabTextColor, selectedTabTextColor);
        tabLayout.setSelectedTabIndicatorColor(selectedTabTextColor);
        setLeadingIcon(quickConnectView, quickConnectResId);

        // In the light theme the quick-connect area gets its own background; in the dark theme it
        // reuses the tab background color.
        if (this.themeName.equals("Material Light")) {
            quickConnectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_light_b95));
        } else {
            quickConnectLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark));
        }
    }

    public void setContextMenuEnabled(boolean contextMenuEnabled) {
        this.contextMenuEnabled = contextMenuEnabled;
    }

    /**
     * Treats the TabLayout's first child as the strip holding one view per tab, and pairs child i
     * with getTabAt(i). Each tab keeps its existing custom view or gets a newly inflated one, then
     * takes its title from the provider and its text color from the theme. The menu icon and its
     * listener are set only on the selected tab and hidden on the rest, so the icon moves only
     * when this runs again after a selection change.
     */
    public void refreshTabs() {
        if (tabLayout != null) {
            LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
            ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
            if (slidingTabStrip != null) {
                // Clears the strip's padding so the custom views fill it edge to edge.
                slidingTabStrip.setPadding(0,0,0,0);
                for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
                    View tabView = slidingTabStrip.getChildAt(i);
                    TabLayout.Tab tabAt = tabLayout.getTabAt(i);

                    if (tabAt != null && tabView != null) {
                        View customView;
                        if (tabAt.getCustomView() != null) {
                            customView = tabAt.getCustomView();
                        } else {
                            customView = inflater.inflate(R.layout.tab_indicator_custom, slidingTabStrip, false);
                        }
                        tabAt.setCustomView(customView);

                        if (customView != null) {
                            // Local copy of the field; with no null check, applyTheme must have
                            // run first.
                            String themeName = this.themeName;
                            ImageView imageView = (ImageView) customView.findViewById(R.id.image);
                            TextView textView = (TextView) customView.findViewById(R.id.title);
                            int moreImageId = R.drawable.ic_more_vertical_white;

                            if (themeName.equals("Material Light")) {
                                textView.setTextColor(ContextCompat.getColor(context, R.color.additional_keyboard_btn_text_color_light));
                                moreImageId = R.drawable.ic_more_vertical_navy;
                            } else {
                                textView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                            }
                            textView.setText(sessionProvider.getPageTitle(i));

                            if (tabAt.isSelected()) {
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageResource(moreImageId);
                                // Binds the listener to index i from this pass, which is the index
                                // showTabMenu later uses to fetch the fragment.
                                imageView.setOnClickListener(createTabMenuListener(i, imageView));
                            } else {
                                imageView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    public void selectTab(int position) {
        // position must name an existing tab, because getTabAt returns null for an out-of-range
        // index.
        tabLayout.getTabAt(position).select();
    }

    public boolean isContextMenuEnabled() {
        return contextMenuEnabled;
    }

    /**
     * Carries no data; only the fact that it is posted on the bus when a tab menu icon is tapped
     * matters.
     */
    public static class Placeholder { }
}
