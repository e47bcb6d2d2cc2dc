package com.server.auditor.ssh.client.ssh.terminal;

import android.accessibilityservice.FingerprintGestureController;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.connection.events.SessionConnectionInfo;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.service.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.sftp.SftpConnector;
import com.server.auditor.ssh.client.sftp.fragments.PermissionResult;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.AdditionalKeyboardConstants;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b.DraggableKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b.FunctionKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b.KeyRowAdapter;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b.TextListPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu.BottomPanelMenu;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.menus.TerminalTabsPanel;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionPopup;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionSaveTask;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelContract;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.DrawerSidePanelManager;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelFragment;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.TerminalEvent;
import com.valmenex.terminal.TerminalAction;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.autocomplete.AutocompleteManager;
import com.valmenex.terminal.completion.CompletionSource;
import com.valmenex.terminal.completion.SearchMatch;
import com.valmenex.terminal.completion.SearchState;
import com.valmenex.terminal.events.AutocompleteStateChangedEvent;
import com.valmenex.terminal.input.CursorProvider;
import com.valmenex.terminal.input.InputListener;
import com.valmenex.terminal.selection.SelectionManager;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.view.TerminalStatusListener;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal screen: one page per open terminal session with a tab strip, the rows of extra
 * keys, the copy and paste menu over a selection, and a side drawer with snippets, history,
 * SFTP and quick connect. Started with the session id in "parameter_history".
 */
public class TerminalActivity extends SshBaseFragmentActivity implements TerminalStatusListener {

    private static final String EXTRA_SESSION_ID = "parameter_history";
    private static final String KEY_AUTOCOMPLETE_STATE = "key_autocomplete_state";
    private static final String STYLE_LIGHT = "Material Light";
    private static final int KEY_HEIGHT_DP = 38;
    private static final int BELL_MILLIS = 100;
    private static final String GESTURE_DISABLED = "Disabled";
    private static final long SHAKE_PAUSE_MILLIS = 1000;
    private static final int COMPLETION_ROWS = 3;

    private TerminalSettings terminalSettings;
    private ToneGenerator bellTone;
    private DrawerLayout drawerLayout;
    private View sidePanelContainer;
    private SidePanelFragment sidePanelFragment;
    private DrawerSidePanelManager sidePanelManager;
    private ViewPager viewPager;
    private TerminalPagerAdapter pagerAdapter;
    private TerminalTabsPanel tabsPanel;
    private KeyRowAdapter keyRowAdapter;
    private final Map<String, KeyTextView.KeyTextViewState> keyStates = new HashMap<>();
    private final View.OnTouchListener keyTouchListener = this::onKeyTouch;
    private DraggableKeysPopup arrowsPopup;
    private FunctionKeysPopup functionsPopup;
    private BottomPanelMenu bottomPanelMenu;
    private ClipboardActions clipboardActions;
    private List<Integer> sessionIds = new ArrayList<>();
    private CompletionTable completionTable;
    private CompletionPopup completionPopup;
    private final List<SearchMatch> completionRows = new ArrayList<>();

    /**
     * Posted by a side panel page once it is shown.
     */
    public static class ReadyEvent {
    }

    /**
     * A pager page was created; the current page gets the key rows and the selection menu.
     */
    public static void onPagerItemInstantiated(TerminalActivity activity, int position) {
        if (position == activity.viewPager.getCurrentItem()) {
            // the page's view is made when the pager commits its fragments, after this call
            activity.viewPager.post(activity::attachCurrentTerminal);
        }
        if (activity.tabsPanel != null) {
            activity.tabsPanel.refreshTabs();
        }
    }

    /**
     * A clipboard action finished: the selection and its menu close.
     */
    public static void onClipboardActionFinished(TerminalActivity activity) {
        activity.exitCopyMode();
    }

    /**
     * The quick connect field of the tab strip opens the quick connect page of the side panel.
     */
    public static void onQuickConnectClicked(TerminalActivity activity, View view) {
        activity.openSidePanel(SidePanelContract.SidePanelTab.QC);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        terminalSettings = new TerminalSettings(preferences);
        if (terminalSettings.isPreventSleeping()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(createContentView());

        setupSidePanel(savedInstanceState);
        setupPager(getIntent().getIntExtra(EXTRA_SESSION_ID, -1));
        setupKeyRows();
        setupSelectionMenu();
    }

    private View createContentView() {
        float density = getResources().getDisplayMetrics().density;
        drawerLayout = new DrawerLayout(this);
        drawerLayout.setId(R.id.drawer_layout);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);

        FrameLayout tabsBackground = new FrameLayout(this);
        tabsBackground.setId(R.id.tabs_background_view);
        LinearLayout tabsRow = new LinearLayout(this);
        tabsRow.setOrientation(LinearLayout.HORIZONTAL);
        TabLayout tabLayout = new TabLayout(this);
        tabLayout.setId(R.id.terminal_tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabsRow.addView(tabLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        FrameLayout quickConnectLayout = new FrameLayout(this);
        quickConnectLayout.setId(R.id.terminal_quick_connect_layout);
        TextView quickConnect = new TextView(this);
        quickConnect.setId(R.id.terminal_quick_connect);
        quickConnect.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        quickConnect.setPadding(padding, padding, padding, padding);
        quickConnectLayout.addView(quickConnect);
        tabsRow.addView(quickConnectLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tabsBackground.addView(tabsRow);
        main.addView(tabsBackground, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View shadow = new View(this);
        shadow.setId(R.id.terminal_quick_connect_shadow);
        shadow.setBackgroundColor(0x22000000);
        main.addView(shadow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.max(1, density)));

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.terminal_view_pager);
        main.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        ListView keysBar = new ListView(this);
        keysBar.setId(R.id.terminal_keys_bar);
        keysBar.setDivider(null);
        boolean light = STYLE_LIGHT.equals(terminalSettings.getTerminalStyle());
        keysBar.setBackgroundColor(ContextCompat.getColor(this, light
                ? R.color.additional_keyboard_background_color_light
                : R.color.additional_keyboard_background_color_dark));
        keysBar.setVisibility(terminalSettings.isAdditionalPopupShowing() ? View.VISIBLE : View.GONE);
        main.addView(keysBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (KEY_HEIGHT_DP * density)));

        drawerLayout.addView(main, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout sidePanel = new FrameLayout(this);
        sidePanel.setId(R.id.terminal_side_panel_container);
        sidePanel.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        DrawerLayout.LayoutParams sidePanelParams = new DrawerLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.side_panel_width), ViewGroup.LayoutParams.MATCH_PARENT);
        sidePanelParams.gravity = GravityCompat.START;
        drawerLayout.addView(sidePanel, sidePanelParams);
        sidePanelContainer = sidePanel;
        return drawerLayout;
    }

    private void setupSidePanel(Bundle savedInstanceState) {
        sidePanelManager = new DrawerSidePanelManager(this, view -> closeSidePanel(), drawerLayout,
                new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        hideSoftKeyboard();
                    }

                    /** The drawer starts to open: it shows its page, the snippets at first. */
                    @Override
                    public void onDrawerStateChanged(int newState) {
                        if (newState != DrawerLayout.STATE_IDLE && !drawerLayout.isDrawerOpen(sidePanelContainer)) {
                            sidePanelFragment.showCurrentPanel();
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        TerminalView terminalView = getCurrentTerminalView();
                        if (terminalView != null) {
                            terminalView.requestFocus();
                        }
                    }
                });
        if (savedInstanceState != null) {
            sidePanelFragment = (SidePanelFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.terminal_side_panel_container);
        }
        if (sidePanelFragment == null) {
            sidePanelFragment = new SidePanelFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.terminal_side_panel_container, sidePanelFragment)
                    .commit();
        }
        sidePanelFragment.setPanelManager(sidePanelManager);
        updateSidePanelConnection();
    }

    private void setupPager(int selectedSessionId) {
        sessionIds = new ArrayList<>(SessionManager.getInstance().getTerminalSessionIds());
        if (selectedSessionId != -1 && !sessionIds.contains(selectedSessionId)
                && SessionManager.getInstance().getTerminalSession(selectedSessionId) != null) {
            sessionIds.add(selectedSessionId);
        }
        pagerAdapter = new TerminalPagerAdapter(getSupportFragmentManager(), this, sessionIds,
                selectedSessionId, new PagerItemInstantiatedListener(this));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                exitCopyMode();
                attachCurrentTerminal();
                tabsPanel.refreshTabs();
            }
        });

        tabsPanel = new TerminalTabsPanel(this, drawerLayout);
        tabsPanel.setSessionProvider(pagerAdapter);
        tabsPanel.attachViewPager(viewPager);
        tabsPanel.applyTheme(terminalSettings.getTerminalStyle());
        tabsPanel.setQuickConnectClickListener(new QuickConnectClickListener(this));
        tabsPanel.getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabsPanel.refreshTabs();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        selectSession(selectedSessionId);
    }

    private void setupKeyRows() {
        ListView keysBar = findViewById(R.id.terminal_keys_bar);
        float density = getResources().getDisplayMetrics().density;
        float spacing = 3 * density;
        int buttonWidth = (int) ((getResources().getDisplayMetrics().widthPixels - 4 * spacing) / 4);
        updateKeyStates();
        keyRowAdapter = new KeyRowAdapter(this, loadKeyGroups(), buttonWidth, spacing,
                terminalSettings.getTerminalStyle(), keyStates, keyTouchListener);
        keysBar.setAdapter(keyRowAdapter);
    }

    private void setupSelectionMenu() {
        bottomPanelMenu = new BottomPanelMenu(this, getWindow());
        PopupMenu menuHolder = new PopupMenu(this, viewPager);
        menuHolder.getMenuInflater().inflate(R.menu.terminal_selection_menu, menuHolder.getMenu());
        bottomPanelMenu.setMenu(menuHolder.getMenu());
        attachCurrentTerminal();
    }

    /**
     * The stored key groups in their sort order, or the default groups when none is stored.
     */
    private List<KeyGroup> loadKeyGroups() {
        List<ShortcutsTrainDBModel> models = AppComponent.getInstance().getShortcutsTrainDBAdapter().getItemListWhichNotDeleted();
        Collections.sort(models, new Comparator<ShortcutsTrainDBModel>() {
            @Override
            public int compare(ShortcutsTrainDBModel left, ShortcutsTrainDBModel right) {
                return Double.compare(left.getOrder(), right.getOrder());
            }
        });
        List<KeyGroup> groups = new ArrayList<>();
        for (ShortcutsTrainDBModel model : models) {
            groups.add(new KeyGroup(model.getIdInDatabase(), groups.size(), model.getKeys(), model.getOrder()));
        }
        if (groups.isEmpty()) {
            String[] keys = AdditionalKeyboardConstants.DEFAULT_SHORTCUTS;
            for (int i = 0; i + 4 <= keys.length; i += 4) {
                String[] group = {keys[i], keys[i + 1], keys[i + 2], keys[i + 3]};
                groups.add(new KeyGroup(-1 - groups.size(), groups.size(), group, groups.size() * 100));
            }
        }
        return groups;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1);
        syncSessions();
        if (sessionId != -1 && !sessionIds.contains(sessionId)
                && SessionManager.getInstance().getTerminalSession(sessionId) != null) {
            addSession(sessionId);
        }
        selectSession(sessionId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
        syncSessions();
        SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null && !GESTURE_DISABLED.equals(terminalSettings.getShakeAction().getValue())) {
            sensors.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onStop() {
        BusProvider.getInstance().unregister(this);
        SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensors != null) {
            sensors.unregisterListener(shakeListener);
        }
        super.onStop();
    }

    /** A shake is an acceleration above the shake sensitivity setting, in g; at most one per pause. */
    private final SensorEventListener shakeListener = new SensorEventListener() {
        private long lastShake = -SHAKE_PAUSE_MILLIS;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            long now = SystemClock.elapsedRealtime();
            if (force > terminalSettings.getShakeSensitivity() && now - lastShake > SHAKE_PAUSE_MILLIS) {
                lastShake = now;
                runGestureAction(terminalSettings.getShakeAction());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /** Runs the action a gesture is set to: paste, or the next or previous terminal tab. */
    private void runGestureAction(TerminalAction action) {
        int count = pagerAdapter == null ? 0 : pagerAdapter.getCount();
        switch (action.getValue()) {
            case "Paste":
                if (clipboardActions != null) {
                    clipboardActions.pasteFromClipboard();
                }
                break;
            case "Next Terminal Tab":
                if (count > 0) {
                    viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
                }
                break;
            case "Previous Terminal Tab":
                if (count > 0) {
                    viewPager.setCurrentItem((viewPager.getCurrentItem() + count - 1) % count);
                }
                break;
            default:
                break;
        }
    }

    /** A BEL from the host: vibrates and beeps as the bell settings say. */
    void ringBell() {
        if (!terminalSettings.isBellEnabled()) {
            return;
        }
        if (terminalSettings.isBellVibration()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(BELL_MILLIS);
            }
        }
        if (terminalSettings.isBellSound()) {
            if (bellTone == null) {
                bellTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME / 2);
            }
            bellTone.startTone(ToneGenerator.TONE_PROP_BEEP, BELL_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        if (bottomPanelMenu != null) {
            bottomPanelMenu.destroy();
        }
        dismissKeyPopups();
        if (completionPopup != null) {
            completionPopup.dismiss();
        }
        if (bellTone != null) {
            bellTone.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(sidePanelContainer)) {
            closeSidePanel();
        } else if (bottomPanelMenu.isMenuVisible()) {
            exitCopyMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BusProvider.getInstance().post(new PermissionResult(requestCode, permissions, grantResults));
    }

    /**
     * Address of the session on screen, e.g. ssh://user@host:22; the local file system's address
     * when no remote session is shown.
     */
    public URI getCurrentUri() {
        TerminalFragment fragment = getCurrentFragment();
        Connection connection = fragment == null ? null : fragment.getConnection();
        URI uri = connection == null ? null : connection.getUri();
        return uri == null ? SftpConnector.localUri : uri;
    }

    // ------------------------------------------------------------------ sessions and pages

    private TerminalFragment getCurrentFragment() {
        if (pagerAdapter == null) {
            return null;
        }
        return pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
    }

    private TerminalView getCurrentTerminalView() {
        TerminalFragment fragment = getCurrentFragment();
        return fragment == null ? null : fragment.getTerminalView();
    }

    private void selectSession(int sessionId) {
        int position = sessionIds.indexOf(sessionId);
        if (position >= 0) {
            viewPager.setCurrentItem(position, false);
        }
        updateSidePanelConnection();
    }

    private void addSession(int sessionId) {
        sessionIds.add(sessionId);
        pagerAdapter.addTerminalFragment(sessionId);
        tabsPanel.refreshTabs();
    }

    /**
     * Drops the pages of sessions that were closed; without any session left the screen closes.
     */
    private void syncSessions() {
        List<Integer> openIds = SessionManager.getInstance().getTerminalSessionIds();
        for (int position = sessionIds.size() - 1; position >= 0; position--) {
            if (!openIds.contains(sessionIds.get(position))) {
                sessionIds.remove(position);
                pagerAdapter.removeTerminalFragmentWithNotify(position);
            }
        }
        if (sessionIds.isEmpty()) {
            finish();
            return;
        }
        tabsPanel.refreshTabs();
        updateSidePanelConnection();
    }

    /**
     * Gives the page on screen the selection menu, the clipboard actions and the key popups.
     */
    private void attachCurrentTerminal() {
        TerminalView terminalView = getCurrentTerminalView();
        if (terminalView == null || bottomPanelMenu == null) {
            return;
        }
        bottomPanelMenu.attachTerminalView(terminalView);
        clipboardActions = new ClipboardActions(this, terminalView);
        clipboardActions.setListener(new ClipboardActionFinishedListener(this));
        if (terminalView.getTerminalSession() != null) {
            terminalView.getTerminalSession().setInputListener(inputListener);
        }
        // text typed on another page is not part of this page's command line
        inputListener.onKeys(new char[]{(char) 0x1b}, 0);
        bottomPanelMenu.setCallback(clipboardActions);
        if (arrowsPopup != null) {
            arrowsPopup.setTerminal(terminalView);
        }
        if (functionsPopup != null) {
            functionsPopup.setTerminal(terminalView);
        }
        updateKeyStates();
        refreshKeyRows();
        updateSidePanelConnection();
    }

    private void updateSidePanelConnection() {
        TerminalFragment fragment = getCurrentFragment();
        int sessionId = fragment != null ? fragment.getSessionId()
                : (sessionIds.isEmpty() ? -1 : sessionIds.get(Math.min(viewPager.getCurrentItem(), sessionIds.size() - 1)));
        if (sessionId != -1 && sidePanelManager != null) {
            sidePanelManager.setConnectionId(sessionId);
            sidePanelManager.setConnection(SessionManager.getInstance().getActiveConnection(sessionId));
        }
    }

    // ------------------------------------------------------------------ side panel

    private void openSidePanel(SidePanelContract.SidePanelTab tab) {
        updateSidePanelConnection();
        sidePanelFragment.showPanel(tab);
        drawerLayout.openDrawer(sidePanelContainer);
    }

    /**
     * The side panel's toolbar is this screen's action bar: its SFTP item opens the panel's SFTP
     * page on the current session's host.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.sftp_label).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    openSidePanel(SidePanelContract.SidePanelTab.Sftp);
                    return true;
                });
        return super.onCreateOptionsMenu(menu);
    }

    private void closeSidePanel() {
        drawerLayout.closeDrawer(sidePanelContainer);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
        }
    }

    // ------------------------------------------------------------------ selection menu

    /**
     * Called by a page when a touch on its terminal ended: an active selection gets the copy menu,
     * or the paste menu when it holds no text (a long press on blank cells).
     */
    void onTerminalTouchEnded(TerminalFragment fragment) {
        TerminalView terminalView = fragment.getTerminalView();
        if (terminalView == null || fragment != getCurrentFragment()) {
            return;
        }
        SelectionManager selection = terminalView.getTerminalSelectionManager();
        if (selection != null && selection.isActive()) {
            boolean paste = selection.getData().isEmpty();
            bottomPanelMenu.setSelection(selection);
            bottomPanelMenu.setMode(paste ? BottomPanelMenu.MenuMode.Paste : BottomPanelMenu.MenuMode.Copy);
            if (paste) {
                bottomPanelMenu.enterPasteMode();
            } else {
                bottomPanelMenu.enterCopyMode();
            }
            terminalView.setMode(bottomPanelMenu.getTerminalMode());
        }
    }

    private void exitCopyMode() {
        if (bottomPanelMenu == null) {
            return;
        }
        SelectionManager selection = bottomPanelMenu.getSelection();
        bottomPanelMenu.exitMode();
        if (selection != null && selection.isActive()) {
            selection.cancel();
        }
        TerminalView terminalView = getCurrentTerminalView();
        if (terminalView != null) {
            terminalView.setCopyMode(false);
            // the copy and paste modes turned the view's selection off; a long press selects again
            terminalView.setGestureMode(false);
            terminalView.postInvalidate();
        }
    }

    // ------------------------------------------------------------------ extra keys

    private void updateKeyStates() {
        TerminalView terminalView = getCurrentTerminalView();
        boolean ctrl = terminalView != null && terminalView.getCtrlActive();
        boolean alt = terminalView != null && terminalView.getAltActive();
        keyStates.put(AdditionalKeyboardConstants.KEY_CTRL, pressedIf(ctrl));
        keyStates.put(AdditionalKeyboardConstants.KEY_ALT, pressedIf(alt));
        keyStates.put(AdditionalKeyboardConstants.KEY_ARROWS, pressedIf(arrowsPopup != null && arrowsPopup.isShowing()));
        keyStates.put(AdditionalKeyboardConstants.KEY_FUNCTIONS, pressedIf(functionsPopup != null && functionsPopup.isShowing()));
        int autocomplete = AppComponent.getInstance().getPreferences()
                .getInt(KEY_AUTOCOMPLETE_STATE, KeyTextView.KeyTextViewState.Initial.ordinal());
        keyStates.put(AdditionalKeyboardConstants.KEY_AUTOCOMPLETE,
                pressedIf(autocomplete == KeyTextView.KeyTextViewState.Pressed.ordinal()));
    }

    private static KeyTextView.KeyTextViewState pressedIf(boolean pressed) {
        return pressed ? KeyTextView.KeyTextViewState.Pressed : KeyTextView.KeyTextViewState.Initial;
    }

    private void refreshKeyRows() {
        if (keyRowAdapter != null) {
            keyRowAdapter.setButtonStates(keyStates);
            keyRowAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keys act on release. A key view carries its name as a KeyTag or a String tag; otherwise its
     * text is the name.
     */
    private boolean onKeyTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        view.setPressed(false);
        String key = null;
        Object tag = view.getTag();
        if (tag instanceof KeyTag) {
            key = ((KeyTag) tag).key;
        } else if (tag instanceof String) {
            key = (String) tag;
        } else if (view instanceof TextView) {
            key = ((TextView) view).getText().toString();
        }
        if (key != null && !key.isEmpty()) {
            onExtraKey(key, view);
        }
        return true;
    }

    private void onExtraKey(String key, View view) {
        TerminalView terminalView = getCurrentTerminalView();
        if (terminalView == null || terminalView.getTerminalSession() == null) {
            return;
        }
        switch (key) {
            case AdditionalKeyboardConstants.KEY_CTRL:
                terminalView.setUseCtrl(!terminalView.getCtrlActive(), false);
                break;
            case AdditionalKeyboardConstants.KEY_ALT:
                terminalView.setUseAlt(!terminalView.getAltActive(), false);
                break;
            case AdditionalKeyboardConstants.KEY_ARROWS:
                toggleArrowsPopup(view, terminalView);
                break;
            case AdditionalKeyboardConstants.KEY_FUNCTIONS:
                toggleFunctionsPopup(view, terminalView);
                break;
            case AdditionalKeyboardConstants.KEY_AUTOCOMPLETE:
                toggleAutocomplete();
                break;
            case AdditionalKeyboardConstants.KEY_PASTE:
                if (clipboardActions != null) {
                    clipboardActions.pasteFromClipboard();
                }
                break;
            default:
                sendKey(key, terminalView);
                break;
        }
        updateKeyStates();
        refreshKeyRows();
    }

    /**
     * Named keys go out as terminal keys; any other key is typed as text, with a pending Ctrl or
     * Alt applied to a single character.
     */
    private void sendKey(String key, TerminalView terminalView) {
        switch (key) {
            case AdditionalKeyboardConstants.KEY_ESC:
                terminalView.sendKey(TerminalKey.Key_Esc);
                return;
            case AdditionalKeyboardConstants.KEY_TAB:
                terminalView.sendText("\t");
                return;
            case AdditionalKeyboardConstants.KEY_ENTER:
                terminalView.sendText("\r");
                return;
            case AdditionalKeyboardConstants.KEY_BACKSPACE:
                terminalView.sendKey(TerminalKey.Key_BackSpace);
                return;
            case AdditionalKeyboardConstants.KEY_DELETE:
                terminalView.sendKey(TerminalKey.Key_Delete);
                return;
            case AdditionalKeyboardConstants.KEY_INSERT:
                terminalView.sendText("\033[2~");
                return;
            case AdditionalKeyboardConstants.KEY_LEFT:
                terminalView.sendLeftArrow();
                return;
            case AdditionalKeyboardConstants.KEY_RIGHT:
                terminalView.sendRightArrow();
                return;
            case AdditionalKeyboardConstants.KEY_UP:
                terminalView.sendUpArrow();
                return;
            case AdditionalKeyboardConstants.KEY_DOWN:
                terminalView.sendDownArrow();
                return;
            case AdditionalKeyboardConstants.KEY_HOME:
                terminalView.sendHome();
                return;
            case AdditionalKeyboardConstants.KEY_END:
                terminalView.sendEnd();
                return;
            case AdditionalKeyboardConstants.KEY_PAGE_UP:
                terminalView.sendPageUp();
                return;
            case AdditionalKeyboardConstants.KEY_PAGE_DOWN:
                terminalView.sendPageDown();
                return;
            default:
                break;
        }
        TerminalKey functionKey = functionKey(key);
        if (functionKey != null) {
            terminalView.sendKey(functionKey);
            return;
        }
        boolean ctrl = terminalView.getCtrlActive();
        boolean alt = terminalView.getAltActive();
        if (key.length() == 1 && (ctrl || alt)) {
            terminalView.getTerminalSession().sendChar(key.charAt(0), ctrl, alt);
            terminalView.setUseCtrl(false, false);
            terminalView.setUseAlt(false, false);
        } else {
            terminalView.sendText(key);
        }
    }

    private static TerminalKey functionKey(String key) {
        switch (key) {
            case "F1":
                return TerminalKey.Key_F1;
            case "F2":
                return TerminalKey.Key_F2;
            case "F3":
                return TerminalKey.Key_F3;
            case "F4":
                return TerminalKey.Key_F4;
            case "F5":
                return TerminalKey.Key_F5_XTERM;
            case "F6":
                return TerminalKey.Key_F6_XTERM;
            case "F7":
                return TerminalKey.Key_F7_XTERM;
            case "F8":
                return TerminalKey.Key_F8_XTERM;
            case "F9":
                return TerminalKey.Key_F9_XTERM;
            case "F10":
                return TerminalKey.Key_F10_XTERM;
            case "F11":
                return TerminalKey.Key_F11_XTERM;
            case "F12":
                return TerminalKey.Key_F12_XTERM;
            default:
                return null;
        }
    }

    private void toggleArrowsPopup(View key, TerminalView terminalView) {
        if (arrowsPopup == null) {
            arrowsPopup = new DraggableKeysPopup(this);
            arrowsPopup.setTouchListener(keyTouchListener);
        }
        if (arrowsPopup.isShowing()) {
            arrowsPopup.dismiss();
        } else if (key instanceof KeyTextView) {
            arrowsPopup.setTerminal(terminalView);
            arrowsPopup.showAtKey(key);
        }
    }

    private void toggleFunctionsPopup(View key, TerminalView terminalView) {
        if (functionsPopup == null) {
            functionsPopup = new FunctionKeysPopup(this);
            functionsPopup.setTouchListener(keyTouchListener);
        }
        if (functionsPopup.isShowing()) {
            functionsPopup.dismiss();
        } else if (key instanceof KeyTextView) {
            functionsPopup.setTerminal(terminalView);
            functionsPopup.showAtKey(key);
        }
    }

    private void dismissKeyPopups() {
        if (arrowsPopup != null) {
            arrowsPopup.dismiss();
        }
        if (functionsPopup != null) {
            functionsPopup.dismiss();
        }
    }

    private void toggleAutocomplete() {
        SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        boolean pressed = preferences.getInt(KEY_AUTOCOMPLETE_STATE, KeyTextView.KeyTextViewState.Initial.ordinal())
                == KeyTextView.KeyTextViewState.Pressed.ordinal();
        preferences.edit().putInt(KEY_AUTOCOMPLETE_STATE, pressedIf(!pressed).ordinal()).apply();
        BusProvider.getInstance().post(new AutocompleteStateChangedEvent());
    }

    private boolean isAutocompleteOn() {
        return AppComponent.getInstance().getPreferences().getInt(KEY_AUTOCOMPLETE_STATE,
                KeyTextView.KeyTextViewState.Initial.ordinal()) == KeyTextView.KeyTextViewState.Pressed.ordinal();
    }

    // ------------------------------------------------------------------ autocomplete

    /**
     * Follows the command typed on the page on screen: while autocomplete is on its completions
     * are offered in the popup and hinted in the terminal, Tab takes the hint; Enter stores the
     * command in the completion history.
     */
    private final InputListener inputListener = new InputListener() {
        private final StringBuilder query = new StringBuilder();
        private List<SearchMatch> matches = new ArrayList<>();

        @Override
        public void setPositionProvider(CursorProvider provider) {
        }

        @Override
        public void onOutput() {
        }

        @Override
        public boolean onKeyChar(char c, int position) {
            if (c == '\t' && !matches.isEmpty()) {
                SearchMatch match = matches.get(0);
                String typed = query.toString();
                runOnUiThread(() -> completeHint(match, typed));
                return true;
            }
            onKeys(new char[]{c}, position);
            return false;
        }

        @Override
        public void onKeys(char[] chars, int position) {
            for (char c : chars) {
                if (c == '\r' || c == '\n') {
                    String command = query.toString().trim();
                    if (!command.isEmpty()) {
                        new Thread(new CompletionSaveTask(Collections.singletonList(command))).start();
                    }
                    query.setLength(0);
                } else if (c == '\b' || c == 0x7f) {
                    query.setLength(Math.max(0, query.length() - 1));
                } else if (c >= ' ') {
                    query.append(c);
                } else {
                    // a control key or an escape sequence: the line is no longer known
                    query.setLength(0);
                    break;
                }
            }
            TerminalFragment fragment = getCurrentFragment();
            TerminalSession session = fragment == null || fragment.getTerminalView() == null ? null
                    : fragment.getTerminalView().getTerminalSession();
            boolean routerOs = session != null && session.getOSType() == OsType.RouterOS;
            matches = isAutocompleteOn() ? findCompletions(query.toString(), routerOs) : new ArrayList<>();
            SearchState state = new SearchState(query.toString(), matches, position + chars.length);
            runOnUiThread(() -> showCompletions(state, fragment));
        }

        @Override
        public void onInput() {
            runOnUiThread(TerminalActivity.this::moveCompletions);
        }
    };

    /**
     * Up to three commands that start with the typed text: history first, then snippets and the
     * dictionary (the vendor's on RouterOS), each by rating.
     */
    private static List<SearchMatch> findCompletions(String query, boolean routerOs) {
        List<SearchMatch> found = new ArrayList<>();
        if (query.trim().isEmpty()) {
            return found;
        }
        AutocompleteManager manager = AutocompleteManager.getInstance();
        List<String> texts = new ArrayList<>();
        for (CompletionSource source : new CompletionSource[]{manager.getHistorySource(),
                manager.getSnippetSource(), routerOs ? manager.getVendorDictionarySource() : manager.getDictionarySource()}) {
            if (source == null) {
                continue;
            }
            List<SearchMatch> candidates = new ArrayList<>();
            for (SearchMatch match : source.getItems()) {
                String text = match.toString();
                if (text.startsWith(query) && text.length() > query.length() && !texts.contains(text)) {
                    candidates.add(match);
                    texts.add(text);
                }
            }
            Collections.sort(candidates, (left, right) -> Integer.compare(right.getRating(), left.getRating()));
            for (SearchMatch match : candidates) {
                if (found.size() < COMPLETION_ROWS) {
                    found.add(match);
                }
            }
        }
        return found;
    }

    /**
     * Shows the completions of the typed text at the cursor of the page, or hides them when there
     * are none.
     */
    private void showCompletions(SearchState state, TerminalFragment fragment) {
        TerminalView view = fragment == null ? null : fragment.getTerminalView();
        if (view == null || view.getTerminalSession() == null || isFinishing()) {
            return;
        }
        boolean found = !state.getMatches().isEmpty();
        view.getTerminalSession().getEmulator().setSearchState(found ? state : null);
        view.postInvalidate();
        completionRows.clear();
        completionRows.addAll(state.getMatches());
        if (!found) {
            if (completionPopup != null) {
                completionPopup.dismiss();
            }
            return;
        }
        if (completionPopup == null) {
            completionTable = new CompletionTable(completionRows);
            completionPopup = new CompletionPopup(this, completionTable);
        }
        completionTable.setMatchLength(state.getQuery().length());
        completionTable.setRowClickListener(index -> onCompletionRowClick(state.getQuery(), fragment, index));
        completionTable.refresh();
        completionPopup.show(completionRows.size(), view);
    }

    /** The view scrolled or changed its font: the popup follows the cursor. */
    private void moveCompletions() {
        TerminalView view = getCurrentTerminalView();
        if (completionPopup != null && completionPopup.isShowing() && view != null) {
            completionPopup.show(completionRows.size(), view);
        }
    }

    /** A tapped row completes the typed text to its command and runs it. */
    private void onCompletionRowClick(String query, TerminalFragment fragment, int index) {
        TerminalView view = fragment.getTerminalView();
        if (view != null) {
            view.sendText(completionTable.getItem(index).toString().substring(query.length()) + "\r");
        }
    }

    /** Tab types the hint the terminal shows: the first completion up to its next space. */
    private void completeHint(SearchMatch match, String query) {
        TerminalView view = getCurrentTerminalView();
        String rest = match.toString().substring(query.length());
        int space = rest.indexOf(' ', 1);
        if (view != null) {
            view.sendText(space == -1 ? rest : rest.substring(0, space));
        }
    }

    // ------------------------------------------------------------------ bus events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionsChanged(ConnectionsChangedEvent event) {
        syncSessions();
    }

    /**
     * A session started from the side panel gets its page and is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionConnected(SessionConnectionInfo info) {
        if (info.terminalSession instanceof TerminalSession && !sessionIds.contains(info.sessionId)) {
            addSession(info.sessionId);
        }
        selectSession(info.sessionId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTitleChanged(TerminalFragment.TitleChangedEvent event) {
        tabsPanel.refreshTabs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTerminalUpdated(TerminalEvents.UpdateEvent event) {
        TerminalFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.getTerminalView() != null) {
            fragment.getTerminalView().setContentDescription(event.getTitle());
        }
    }

    /** A fingerprint swipe from FingerprintGestureService, run on the main thread. */
    @Subscribe
    public void onTerminalEvent(TerminalEvent event) {
        runOnUiThread(new FingerprintGestureRunnable(this, event));
    }

    /** Runs the action the fingerprint settings give the swipe's direction. */
    public static void runFingerprintGesture(TerminalActivity activity, TerminalEvent event) {
        TerminalSettings settings = activity.terminalSettings;
        switch (event.getGesture()) {
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP:
                activity.runGestureAction(settings.getFingerprintUpAction());
                break;
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN:
                activity.runGestureAction(settings.getFingerprintDownAction());
                break;
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT:
                activity.runGestureAction(settings.getFingerprintLeftAction());
                break;
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT:
                activity.runGestureAction(settings.getFingerprintRightAction());
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSidePanelReady(ReadyEvent event) {
        hideSoftKeyboard();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAutocompleteStateChanged(AutocompleteStateChangedEvent event) {
        updateKeyStates();
        refreshKeyRows();
    }

    // ------------------------------------------------------------------ TerminalStatusListener

    @Override
    public void onKeyPressed(String key) {
    }

    @Override
    public void onFontSizeChanged(TerminalView view) {
    }

    @Override
    public void onScrollChanged(int col, int row, int rows, int cols) {
        runOnUiThread(this::moveCompletions);
    }

    @Override
    public void onModifierChanged(TerminalView view, TerminalKey key, boolean pressed) {
        if (view == getCurrentTerminalView()) {
            updateKeyStates();
            refreshKeyRows();
        }
    }

    /**
     * Tapped words are offered in a list: a web address opens in the browser, other words are
     * typed.
     */
    @Override
    public void onWordsTapped(TerminalView view, ArrayList<String> words, MotionEvent event) {
        if (words == null || words.isEmpty()) {
            return;
        }
        final TextListPopup popup = new TextListPopup(this, words);
        popup.setTerminal(view);
        popup.setClickListener(position -> {
            popup.dismiss();
            onWordChosen(view, words.get(position));
        });
        popup.showAtTouch(view, event);
    }

    private void onWordChosen(TerminalView view, String word) {
        if (Patterns.WEB_URL.matcher(word).matches()) {
            String url = word.contains("://") ? word : "http://" + word;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, url, Toast.LENGTH_SHORT).show();
            }
        }
        view.sendText(word);
    }

    /**
     * A tap without a link shows the keyboard.
     */
    @Override
    public void onTapNoLinks(TerminalView view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onEditMode(TerminalView view, boolean editMode) {
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onCopyModeExited() {
        exitCopyMode();
    }

    @Override
    public void onOutOfMemory() {
        Toast.makeText(this, R.string.terminal_out_of_memory, Toast.LENGTH_LONG).show();
    }
}
