/*
 * Renders a terminal session in an Android View and turns hardware keys, soft-keyboard input,
 * on-screen key pad presses and touches into characters or key events sent to the attached
 * TerminalSession. Hardware keys enter through onKey and go to dispatchKey. dispatchKey first
 * tries the special-key table in handleKeyDown, then falls back to writeKeyEvent and writeChars,
 * where one-shot Ctrl and Alt are applied and then cleared unless locked. Touches go either to a
 * GestureDetector for taps, double taps and long press or, in copy mode, straight to the
 * SelectionManager. Rows and columns are derived from the measured size and the settings'
 * character size. setTerminalSession must be called before anything that reaches the emulator or
 * the selection manager.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.valmenex.terminal.KeyMapper;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.gesture.GestureCallbacks;
import com.valmenex.terminal.gesture.KeyPadListener;
import com.valmenex.terminal.gesture.TerminalGestureListener;
import com.valmenex.terminal.gesture.TouchHandler;
import com.valmenex.terminal.render.Emulator;
import com.valmenex.terminal.render.SessionCallbacks;
import com.valmenex.terminal.selection.SelectionListener;
import com.valmenex.terminal.selection.SelectionManager;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.utils.LinkFinder;
import com.valmenex.terminal.utils.TerminalUtils;
import com.valmenex.terminal.util.logging.Logger;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.TerminalFragment;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.ArrayList;

/**
 * Serves both as its own key listener and as the KeyPadListener for on-screen keys, so both kinds
 * of input reach the same session and modifier state.
 */
public class TerminalView extends View
        implements View.OnKeyListener, KeyPadListener {

    /**
     * In setMode, PASTE_MODE and COPY_MODE both turn off scrolling and selection on the touch
     * handler. DEFAULT_MODE leaves the touch handler as it is.
     */
    public enum ViewMode {
        DEFAULT_MODE, COPY_MODE, PASTE_MODE
    }

    /**
     * Built in initGestureDetector and consulted only by onTouchEvent outside copy mode, so taps
     * and long presses are not recognised while a selection is being made.
     */
    private GestureDetector gestureDetector;

    /**
     * Screen density supplied through setDensityScreen and 0 until then. adjustFontSize uses it to
     * bound the font size and to derive the scrollback value.
     */
    private float density;
    private TerminalSettings terminalSettings;
    private TerminalStatusListener statusListener;
    private TerminalScrollerView scrollerView;
    private SelectionManager selectionManager;
    private TouchHandler touchHandler;
    private TerminalSession terminalSession;

    /**
     * True from init until the first resizeSession call. resetModifiers clears modifier flags only
     * while it is true.
     */
    private boolean initializing;
    private boolean attached;
    /**
     * The active flags apply to the next characters written. The matching locked flags stop
     * writeChars from clearing them afterwards.
     */
    private boolean ctrlActive;
    private boolean altActive;
    private boolean ctrlLocked;
    private boolean altLocked;
    /**
     * Gate for onPinchScale; while false, pinch gestures never change the font size.
     */
    private boolean pinchEnabled;
    /**
     * When set, touches go to the SelectionManager instead of the gesture detector, and
     * updateTerminalSize stops snapping the emulator to the bottom.
     */
    private boolean copyMode;

    /**
     * Receives the gestures that TerminalGestureListener recognises through gestureDetector.
     */
    private GestureCallbacks gestureCallbacks = new GestureCallbacks() {
        @Override
        public void notifyDoubleTap() {
            if(!hasSession())
                return;
            // A double tap types a Tab into the session and then reports it to the listener under
            // the name "Tab".
            terminalSession.sendChars(new char[]{'\t'});

            if (statusListener != null) {
                // sent events to handlers
                statusListener.onKeyPressed("Tab");
            }
        }

        @Override
        public void notifySingleTapConfirmed(MotionEvent e) {

            // Converts the tap's pixel position into a cell using the current character width and
            // height. This happens before the session null check, so the settings must already be
            // set.
            int col = TerminalUtils.columnAt((int) e.getX(), getColumns(), getTerminalSettings().getCharWidth());

            int row = TerminalUtils.rowAt((int) e.getY(), getRows(), getTerminalSettings().getCharHeight());

            TerminalSession session = getTerminalSession();
            if (session == null)
                return;

            // LinkFinder collects the words under the tapped cell. An empty list is reported as a
            // tap without links; otherwise the words and the original event go to the listener.
            LinkFinder finder = new LinkFinder(session);
            final ArrayList<String> words = finder.getWordsAt(col, row);
            if(words.isEmpty()) {
                notifyTapNoLinks();
            } else {
                notifyWordsTapped(words, e);
            }

        }

        // A long press starts a selection only when the touch handler reports long press as
        // enabled.
        @Override
        public void notifyLongPress(MotionEvent e) {

            // Start selection if not disabled
            if (touchHandler.isLongPressEnabled())
                startSelection(e);
        }
    };

    /**
     * Installed on each session in setTerminalSession. Redraws use refresh(true), whose
     * postInvalidate may be called from any thread.
     */
    private SessionCallbacks sessionCallbacks = new SessionCallbacks() {
        @Override
        public void notifyRefresh() {
            refresh(true);
        }

        @Override
        public void notifyMouseEvent(int col, int row) {
            sendMouseEvent(col, row);
        }

        @Override
        public void notifyBack() {
            TerminalView.this.notifyBack();
        }
    };

    /**
     * All three constructors end in init, so every instance starts with default settings, a touch
     * handler, a gesture detector and copy mode off.
     */
    public TerminalView(Context context) {
        super(context);
        init(context);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TerminalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Changes the font size by size steps (callers pass +1 or -1). It rejects no-ops and results
     * above 72*density or below 2*density. For example, with density 2, size 30 plus 1 gives 31,
     * which lies inside 4..144 and is applied. The new size is then pushed to the emulator and the
     * session is resized and redrawn. Scrollback is set to the size divided by density (31/2 gives
     * 15), the listener is told, and the content description becomes the terminal title.
     */
    private void adjustFontSize(int size) {

        // Changing the font size.
        final TerminalSettings terminal = getTerminalSettings();

        final int currentFontSize =  terminal.getFontSize();

        final int newFontSize = currentFontSize + size;

        if (newFontSize == currentFontSize || newFontSize > 72 * density || newFontSize < 2 * density) {
            timber.log.Timber.w("onFontSizeChange()... Incorrect value of size");
            return;
        }

        terminal.setFontSize(newFontSize);

        // Re-applies the settings object to the emulator so the new character size takes effect,
        // and resizes the session.
        setTerminalSettings(terminal);

        resizeSession();
        // A font change counts as user input for the session's input listener.
        if (hasSession() && terminalSession.getInputListener() != null)
            terminalSession.getInputListener().onInput();

        refresh(true);
        // make composite font size is integer
        if (hasSession())
            terminalSession.setScrollback((int)((float)newFontSize / density));

        // The listener receives this view so it can read the new rows and columns.
        if (statusListener != null)
            statusListener.onFontSizeChanged(this);

        if (hasSession())
            setContentDescription(getTerminalSession().getEmulator().getTitle());
    }

    /**
     * Reports a scroll position together with the current grid size. sendMouseEvent uses it when
     * the row lies below the visible rows.
     */
    private void notifyScrollChanged(int col, int row) {
        if (statusListener != null)
            statusListener.onScrollChanged(col, row, getRows(), getColumns());
    }

    /**
     * Fallback for keys that handleKeyDown did not map. It turns the key into characters and
     * passes them through writeChars so Ctrl and Alt apply. Any exception from mapping or sending
     * is printed and swallowed, so it does not propagate into the framework's key dispatch.
     */
    private void writeKeyEvent(int keyCode, KeyEvent event) {
        try {
            final char[] keys;

            if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                // ACTION_MULTIPLE with an unknown key code carries a whole character string
                keys = event.getCharacters().toCharArray();
            } else {
                // Otherwise KeyMapper turns the key code and the event, including its meta state,
                // into a single character.
                keys = new char[]{
                        KeyMapper.toChar(keyCode, event)};
            }
            writeChars(keys);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initializing is set first so that resetModifiers inside setup actually clears the modifier
     * flags. setup receives null settings, so default settings are created.
     */
    private void init(Context context) {
        initializing = true;

        setup(context, null);

        setCopyMode(false);
        setOnKeyListener(this);
    }

    /**
     * Settings are assigned before the touch handler is built because the handler's line height is
     * char height times density; for example, char height 20 and density 2 give 40. statusListener
     * is still null during construction, so the handler gets the listener later through
     * setOnTerminalStatusChangedListener.
     */
    private void setup(final Context context, TerminalSettings terminalSettings) {

        resetModifiers();

        requestFocus();

        this.terminalSettings = terminalSettings;

        // create default settings if none exist
        if (this.terminalSettings == null)
            setTerminalSettings(new TerminalSettings());

        touchHandler = new TouchHandler(this, context, statusListener,
                getResources().getDisplayMetrics().density,
                getTerminalSettings().getCharHeight() * getResources().getDisplayMetrics().density);

        initGestureDetector();
        setOnTouchListener(touchHandler);
        setFocusable(true);
    }

    private void notifyModifierChanged(TerminalKey key, boolean press) {
        if (statusListener != null)
            statusListener.onModifierChanged(this, key, press);
    }

    private void notifyWordsTapped(ArrayList<String> words, MotionEvent e) {
        if (statusListener != null)
            statusListener.onWordsTapped(this, words, e);
    }

    /**
     * Sends each character with the current Ctrl and Alt state. It then clears every modifier that
     * is active but not locked and reports the change, so a single tap of Ctrl affects only the
     * characters of this one call. It needs a session; the key path reaches it only after
     * dispatchKey has checked hasSession.
     */
    private void writeChars(char[] keys) {
        timber.log.Timber.d("--- terminalView writeKey: %d chars", keys.length);

        for (char c : keys) {
            getTerminalSession().sendChar(c, ctrlActive, altActive);
        }

        if (!altLocked && altActive) {
            altActive = false;
            notifyModifierChanged(TerminalKey.Key_Alt, altActive);
        }
        if (!ctrlLocked && ctrlActive) {
            ctrlActive = false;
            notifyModifierChanged(TerminalKey.Key_Ctrl, ctrlActive);
        }

    }

    /**
     * A row past the visible row count is forwarded as a scroll report. Otherwise the session is
     * resized, using the given column and row as its grid size together with the current pixel
     * size.
     */
    private void sendMouseEvent(int col, int row) {

        if (row > getRows())
            notifyScrollChanged(col, row);
        else
            getTerminalSession().resize(col, row, getTerminalWidth(), getTerminalHeight());

    }

    private void startSelection(MotionEvent e) {
        selectAt(e);
    }

    private void notifyEditMode(boolean edit) {
        if (statusListener != null)
            statusListener.onEditMode(this, edit);
    }

    /**
     * Always reports the key as handled, even when writeKeyEvent swallowed an exception, so the
     * system never receives keys that reach this fallback.
     */
    private boolean handleKeyEvent(int keyCode, KeyEvent event) {
        writeKeyEvent(keyCode, event);

        return true;
    }

    /**
     * Maps keys that have dedicated terminal sequences to TerminalKey events. It returns false for
     * anything else so dispatchKey can fall back to character mapping. Home, End and the arrows
     * use their _APP variants while the emulator is in application cursor mode.
     */
    private boolean handleKeyDown(KeyEvent event) {
        boolean appCursor = getTerminalSession().getEmulator().isAppCursorKeys();

        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_ALT_LEFT:
                // Alt becomes active here only when some meta bit other than left Alt is also set.
                // For example, a state holding only META_ALT_LEFT_ON masks to 0 and leaves
                // altActive unchanged; dispatchKey sets it from that same bit anyway.
                if ((event.getMetaState() & ~KeyEvent.META_ALT_LEFT_ON) > 0)
                    altActive = true;
                break;

            case KeyEvent.KEYCODE_ESCAPE:
                terminalSession.sendEvent(TerminalKey.Key_Esc);
                break;

            case KeyEvent.KEYCODE_CTRL_RIGHT:
            case KeyEvent.KEYCODE_CTRL_LEFT:
                // Ctrl keys only arm the modifier, which the next writeChars consumes.
                ctrlActive = true;
                break;

            case KeyEvent.KEYCODE_MOVE_HOME:
                if (appCursor) {
                    terminalSession.sendEvent(TerminalKey.Key_Home_APP);
                } else {
                    terminalSession.sendEvent(TerminalKey.Key_Home);
                }

                break;

            case KeyEvent.KEYCODE_F1:
                terminalSession.sendEvent(TerminalKey.Key_F1);
                break;

            case KeyEvent.KEYCODE_F2:
                terminalSession.sendEvent(TerminalKey.Key_F2);
                break;

            case KeyEvent.KEYCODE_F3:
                terminalSession.sendEvent(TerminalKey.Key_F3);
                break;

            case KeyEvent.KEYCODE_F4:
                terminalSession.sendEvent(TerminalKey.Key_F4);
                break;

            case KeyEvent.KEYCODE_F5:
                // F5 through F10 use one sequence for VT100 sessions and another for every other
                // type. F1 to F4, F11 and F12 send the same sequence whatever the type.
                if(terminalSession.getTerminalSessionType() == TerminalType.VT100)
                    terminalSession.sendEvent(TerminalKey.Key_F5_VT100);
                else
                    terminalSession.sendEvent(TerminalKey.Key_F5_XTERM);
                break;

            case KeyEvent.KEYCODE_F6:
                if(terminalSession.getTerminalSessionType() == TerminalType.VT100)
                    terminalSession.sendEvent(TerminalKey.Key_F6_VT100);
                else
                    terminalSession.sendEvent(TerminalKey.Key_F6_XTERM);
                break;

            case KeyEvent.KEYCODE_F7:
                if(terminalSession.getTerminalSessionType() == TerminalType.VT100)
                    terminalSession.sendEvent(TerminalKey.Key_F7_VT100);
                else
                    terminalSession.sendEvent(TerminalKey.Key_F7_XTERM);
                break;

            case KeyEvent.KEYCODE_F8:
                if(terminalSession.getTerminalSessionType() == TerminalType.VT100)
                    terminalSession.sendEvent(TerminalKey.Key_F8_VT100);
                else
                    terminalSession.sendEvent(TerminalKey.Key_F8_XTERM);
                break;

            case KeyEvent.KEYCODE_F9:
                if(terminalSession.getTerminalSessionType() == TerminalType.VT100)
                    terminalSession.sendEvent(TerminalKey.Key_F9_VT100);
                else
                    terminalSession.sendEvent(TerminalKey.Key_F9_XTERM);
                break;

            case KeyEvent.KEYCODE_F10:
                if(terminalSession.getTerminalSessionType() == TerminalType.VT100)
                    terminalSession.sendEvent(TerminalKey.Key_F10_VT100);
                else
                    terminalSession.sendEvent(TerminalKey.Key_F10_XTERM);
                break;

            case KeyEvent.KEYCODE_F11:
                terminalSession.sendEvent(TerminalKey.Key_F11_XTERM);
                break;

            case KeyEvent.KEYCODE_F12:
                terminalSession.sendEvent(TerminalKey.Key_F12_XTERM);
                break;

            case KeyEvent.KEYCODE_MOVE_END:
                if (appCursor) {
                    terminalSession.sendEvent(TerminalKey.Key_End_APP);
                } else {
                    terminalSession.sendEvent(TerminalKey.Key_End);
                }

                break;

            case KeyEvent.KEYCODE_PAGE_UP:
                terminalSession.sendEvent(TerminalKey.Key_Page_Up);
                break;

            case KeyEvent.KEYCODE_PAGE_DOWN:
                terminalSession.sendEvent(TerminalKey.Key_Page_Down);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (appCursor) {
                    terminalSession.sendEvent(TerminalKey.Key_LeftArrow_APP);
                } else {
                    // When the selection modifier from settings is held, left and right return
                    // false here, so dispatchKey falls through to character mapping instead of
                    // sending the arrow sequence. In application cursor mode the arrow is always
                    // sent.
                    if(matchesSelectionModifier(event)) {
                        return false;
                    }
                    terminalSession.sendEvent(TerminalKey.Key_LeftArrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (appCursor) {
                    terminalSession.sendEvent(TerminalKey.Key_RightArrow_APP);
                } else {
                    if(matchesSelectionModifier(event)) {
                        return false;
                    }
                    terminalSession.sendEvent(TerminalKey.Key_RightArrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (appCursor) {
                    terminalSession.sendEvent(TerminalKey.Key_UpArrow_APP);
                } else {
                    terminalSession.sendEvent(TerminalKey.Key_UpArrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (appCursor) {
                    terminalSession.sendEvent(TerminalKey.Key_DownArrow_APP);
                } else {
                    terminalSession.sendEvent(TerminalKey.Key_DownArrow);
                }
                break;

            case KeyEvent.KEYCODE_DEL:
                // When the setting asks for it, Backspace sends H with Ctrl held (Ctrl-H) instead
                // of the Backspace key event.
                if (terminalSettings.isBackspaceSendsCtrlH()) {
                    terminalSession.sendChar('H', true, false);
                } else {
                    terminalSession.sendEvent(TerminalKey.Key_BackSpace);
                }
                break;

            case KeyEvent.KEYCODE_FORWARD_DEL:
                terminalSession.sendEvent(TerminalKey.Key_Delete);
                break;

            case KeyEvent.KEYCODE_ENTER:
                // The emulator prepares for Enter, then CR is sent, followed by LF when automatic
                // carriage return is on, which gives CR LF.
                getTerminalSession().getEmulator().prepareEnter();
                final boolean crlf = getTerminalSession().getEmulator().isAutoCarriageReturn();
                getTerminalSession().sendChars(new char[]{'\r'});
                if (crlf)
                    getTerminalSession().sendChars(new char[]{'\n'});
                break;

            default:
                // Unlisted keys are left to the caller's fallback path.
                return false;
        }

        return true;
    }

    /**
     * Forced refreshes use postInvalidate, which may be called off the UI thread. Otherwise
     * invalidate is used, which belongs on the UI thread, as in onTouchEvent.
     */
    private void refresh(boolean forced) {
        if (forced)
            postInvalidate();
        else
            invalidate();
    }

    /**
     * Only key-down and multiple-character events act; other actions return false. Typing first
     * snaps the view back to the bottom of scrollback. It then takes Ctrl and left Alt from the
     * event's meta state, so hardware modifiers feed the same one-shot flags as on-screen ones.
     */
    private boolean dispatchKey(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN  || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if(!hasSession())
                return false;
            Emulator emulator = getTerminalSession().getEmulator();

            if (!emulator.isAtBottom()) {
                emulator.scrollToBottom();
                refresh(true);
            }

            if (event.isCtrlPressed())
                ctrlActive = true;

            if (((event.getMetaState() & KeyEvent.META_ALT_LEFT_ON)) > 0)
                altActive = true;


            // Special keys are tried first. Unmapped system keys such as volume are returned to
            // the framework, and everything else is typed as characters.
            handled = handleKeyDown(event);
            if(handled)
                return true;

            // let the system handle system keys
            if(event.isSystem()) {
                return false;
            }

            handled = handleKeyEvent(keyCode, event);
        }

        return handled;
    }

    private TerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    /**
     * Clears modifiers only while initializing is true. After resizeSession has run once, it does
     * nothing.
     */
    private void resetModifiers() {
        if (initializing) {
            ctrlActive = false;
            ctrlLocked = false;
            altActive = false;
            altLocked = false;
        }
    }

    private void initGestureDetector() {
        TerminalGestureListener listener = new TerminalGestureListener();
        listener.setListener(gestureCallbacks);

        gestureDetector = new GestureDetector(getContext(), listener);
    }

    private void notifyBack() {
        if (statusListener != null)
            statusListener.onBack();
    }

    private void notifyTapNoLinks() {
        if (statusListener != null)
            statusListener.onTapNoLinks(this);
    }

    /**
     * Treats the keyboard as shown when the visible window frame is shorter than the screen height
     * below the frame's top. For example, with a 2000 px screen, frame top 50 and frame height
     * 1200, 1200 < 1950, so it counts as visible. A missing or zero-height frame counts as hidden.
     */
    private boolean isSoftKeyboardVisible() {
        // This does not work in Edit Mode
        if (isInEditMode())
            return false;

        int screenHeight = TerminalUtils.getDisplayRect(getContext()).height();

        final Rect rect = TerminalUtils.getVisibleFrame(getContext());
        if (rect == null || rect.height() == 0)
            return false;

        return rect.height() < screenHeight - rect.top;
    }

    private boolean hasSession() {
        return getTerminalSession() != null;
    }

    /**
     * Builds a new SelectionManager over the current emulator's screen each time a session is set,
     * so each session gets a manager over its own screen. Its listener lets the manager scroll the
     * terminal and returns the view to normal mode when the selection ends.
     */
    private void setupSelectionManager() {
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onScrollRequested(int rows, boolean selectAll) {
                // selectAll becomes scrollTerminal's direction flag. down is false, so the
                // manager's own selection is not scrolled back through scrollSelection.
                scrollTerminal(rows, selectAll, false);
            }

            @Override
            public void onSelectionActive(boolean active) {
            }

            @Override
            public void onSelectionEnded() {
                // Leaving copy mode hands touches back to the gesture detector; the redraw removes
                // the selection overlay.
                setCopyMode(false);

                refresh(true);
                if (statusListener != null)
                    statusListener.onCopyModeExited();

            }
        };

        selectionManager = new SelectionManager(getContext(), terminalSession.getEmulator().getScreen(), statusListener);
        selectionManager.setListener(selectionListener);
    }

    private boolean isCopyMode() {
        return copyMode;
    }

    /**
     * On-screen arrows follow the same application cursor rule as hardware arrows and go through
     * sendKey, which also snaps to the bottom. They read the emulator before sendKey's null check,
     * so a session is required.
     */
    @Override
    public void sendUpArrow() {
        if (getTerminalSession().getEmulator().isAppCursorKeys()) {
            sendKey(TerminalKey.Key_UpArrow_APP);
        }
        else {
            sendKey(TerminalKey.Key_UpArrow);
        }
    }

    /**
     * Any scale of 1.0 or more enlarges by one step and anything below shrinks by one, whatever
     * the magnitude. For example, 1.02 and 1.8 both give +1.
     */
    @Override
    public void onPinchScale(float scale) {
        int fontSize = scale >= 1.0f ? 1 : -1;

        if (pinchEnabled) adjustFontSize(fontSize);
    }

    /**
     * A positive rows value selects scrollUp and any other value selects scrollDown with the same
     * count. down passes through so selections scroll in copy mode. Afterwards the current title
     * is posted on the event bus.
     */
    @Override
    public void onSelectionScroll(int rows, boolean down) {
        scrollTerminal(rows, rows > 0, down);
        BusProvider.getInstance().post(new TerminalFragment.TitleChangedEvent(getTerminalSession().getEmulator().getTitle()));
    }

    /**
     * The selectAll flag picks the direction: true calls scrollUp and false calls scrollDown. In
     * copy mode with down set, the selection is scrolled first. The scroller view is reset and the
     * view redrawn afterwards.
     */
    public void scrollTerminal(int rows, boolean selectAll, boolean down) {
        final TerminalSession session = getTerminalSession();

        if (session == null)
            return;

        // Scrolling counts as user input for the session's input listener.
        if (session.getInputListener() != null)
            session.getInputListener().onInput();

        if (isCopyMode() && down) {
            selectionManager.scrollSelection(rows, selectAll);
        }

        if(selectAll)
            session.getEmulator().scrollUp(rows);
        else
            session.getEmulator().scrollDown(rows);

        if(scrollerView != null) scrollerView.reset();
        refresh(true);
    }

    /**
     * Enters copy mode and gives the event to the selection manager, refreshing its settings and
     * session first so it works with what the view currently uses.
     */
    public void selectAt(MotionEvent e) {
        if(getTerminalSession() == null) {
            return;
        }
        setCopyMode(true);

        if (selectionManager != null) {
            selectionManager.setSettings(getTerminalSettings());
            selectionManager.setSession(getTerminalSession());
            selectionManager.onTouch(this, e);
        }

        refresh(true);
    }

    /**
     * Snaps to the bottom of scrollback before sending, as typed keys do. Without a session it
     * does nothing.
     */
    public void sendKey(TerminalKey key) {
        TerminalSession session = getTerminalSession();
        if (session != null) {
            Emulator emulator = session.getEmulator();

            if (!emulator.isAtBottom()) {
                emulator.scrollToBottom();
                refresh(true);
            }

            session.sendEvent(key);
        }
    }

    /**
     * Leaves copy mode and redraws even when no session is attached, then sends the text
     * unchanged.
     */
    public void sendText(String text) {
        setCopyMode(false);
        refresh(true);
        TerminalSession session = getTerminalSession();
        if (session == null)
            return;

        session.sendText(text);
    }

    public void setAppKeypad(boolean state) {
        if (terminalSession != null
                && terminalSession.getEmulator() != null) {
            terminalSession.getEmulator().setAppKeypad(state);
            refresh(true);
        }
    }

    /**
     * Ctrl key mode 1 matches Ctrl alone, with no Shift or Alt. Mode 2 matches Ctrl+Shift without
     * Alt. Any other mode never matches. For example, in mode 2 Ctrl+Shift+Left matches and
     * Ctrl+Left does not.
     */
    public boolean matchesSelectionModifier(KeyEvent e) {
        boolean result;
        switch(terminalSettings.getCtrlKeyMode()) {
            case 1:
                result = e.isCtrlPressed();
                result = result && !e.isShiftPressed();
                result = result && !e.isAltPressed();
                break;
            case 2:
                result = e.isCtrlPressed();
                result = result && e.isShiftPressed();
                result = result && !e.isAltPressed();
                break;
            default:
                result = false;
        }

        return result;
    }

    @Override
    public void sendRightArrow() {
        if (getTerminalSession().getEmulator().isAppCursorKeys()) {
            sendKey(TerminalKey.Key_RightArrow_APP);
        }
        else {
            sendKey(TerminalKey.Key_RightArrow);
        }
    }

    @Override
    public void sendLeftArrow() {
        if (getTerminalSession().getEmulator().isAppCursorKeys()) {
            sendKey(TerminalKey.Key_LeftArrow_APP);
        }
        else {
            sendKey(TerminalKey.Key_LeftArrow);
        }
    }

    @Override
    public void sendDownArrow() {
        if (getTerminalSession().getEmulator().isAppCursorKeys()) {
            sendKey(TerminalKey.Key_DownArrow_APP);
        }
        else {
            sendKey(TerminalKey.Key_DownArrow);
        }
    }

    @Override
    public void sendPageUp() {
        sendKey(TerminalKey.Key_Page_Up);
    }

    @Override
    public void sendPageDown() {
        sendKey(TerminalKey.Key_Page_Down);

    }

    @Override
    public void sendHome() {
        if (getTerminalSession().getEmulator().isAppCursorKeys()) {
            sendKey(TerminalKey.Key_Home_APP);
        }
        else {
            sendKey(TerminalKey.Key_Home);
        }
    }

    /**
     * Integer division of the padded content width by the character width; for example, 1080 px at
     * 15 px per character gives 72 columns. A zero width is logged and yields 1.
     */
    public int getColumns() {
        int cWidth = getTerminalSettings().getCharWidth();

        // Avoid division by zero
        if (cWidth == 0) {
            Logger.getInstance().getSink().log("Char width", Integer.toString(cWidth));
            timber.log.Timber.e("Char width %d", cWidth);
            return 1;
        }

        return getTerminalWidth() / cWidth;
    }

    /**
     * Zero character height is logged and yields 1. The negative guard covers padding larger than
     * the measured height, which makes getTerminalHeight negative.
     */
    public int getRows() {
        int cHeight = getTerminalSettings().getCharHeight();

        // Avoid division by zero
        if (cHeight == 0) {
            Logger.getInstance().getSink().log("Char height", Integer.toString(cHeight));
            timber.log.Timber.e("Char height %d", cHeight);
            return 1;
        }

        int rows = getTerminalHeight() / cHeight;
        return rows < 0 ? 0 : rows;
    }

    /**
     * Before measurement the measured height is 0, so this is minus the padding and can be
     * negative.
     */
    public int getTerminalHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    public SelectionManager getTerminalSelectionManager() {
        return selectionManager;
    }

    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    public int getTerminalWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void sendEnd() {
        if (getTerminalSession().getEmulator().isAppCursorKeys()) {
            sendKey(TerminalKey.Key_End_APP);
        }
        else {
            sendKey(TerminalKey.Key_End);
        }
    }

    /**
     * Runs on every measure pass once the view is attached. It reports whether the soft keyboard
     * is up, keeps the emulator at the bottom unless copying, and resizes the session to the new
     * grid.
     */
    public void updateTerminalSize() {
        if (!attached)
            return;

        notifyEditMode(isSoftKeyboardVisible());

        if (hasSession()) {
            Emulator emulator = getTerminalSession().getEmulator();
            if (!emulator.isAtBottom() && !isCopyMode()) {
                emulator.scrollToBottom();
            }
            resizeSession();
        }
    }

    /**
     * Clears initializing on every call, which ends resetModifiers' effect. A grid with 0 rows or
     * columns skips resizing and returns false. Otherwise it returns the session's resize result,
     * or false without a session.
     */
    public boolean resizeSession() {
        initializing = false;

        final int rows = getRows();
        final int columns = getColumns();

        if (rows == 0 || columns == 0)
            return false;

        return hasSession() && getTerminalSession().resize(columns, rows, getTerminalWidth(), getTerminalHeight());
    }

    public boolean getCtrlActive() {
        return ctrlActive;
    }

    public boolean getAltActive() {
        return altActive;
    }

    public void increaseFontSize() {
        adjustFontSize(1);
    }

    public void decreaseFontSize() {
        adjustFontSize(-1);
    }

    /**
     * Declaring itself a text editor lets the soft keyboard attach to this view.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * No extract UI and no enter action keep the keyboard inline and make its Enter key send a
     * plain Enter. When the default input method is one particular pinyin IME, plain text input is
     * used. Every other IME gets the visible-password variation, which input methods commonly
     * treat as a request to skip suggestions and autocorrection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        if ("com.google.android.inputmethod.pinyin/.PinyinIME".equals(Settings.Secure.getString(TermiusApplication.getAppContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)))
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        else
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        outAttrs.privateImeOptions = "";

        return new BaseInputConnection(this, false) {
            // A delete of zero length still counts as one backspace press
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A delete of zero on both sides still sends one DEL press. Otherwise one DEL
                // key-down is sent per character before the cursor, and afterLength is ignored.
                // For example, deleteSurroundingText(3, 0) sends three DEL presses, which reach
                // handleKeyDown as Backspace.
                if (afterLength == 0 && beforeLength == 0) {
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    for (int i = 0; i < beforeLength; i++) {
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }
                }

                return true;
            }
        };
    }

    /**
     * Skips drawing in the layout editor, without a session, or while the content size is zero.
     * The emulator paints at the top-left padding offset, and the selection overlay is drawn over
     * it. An OutOfMemoryError during drawing is logged and reported to the listener instead of
     * propagating.
     */
    @Override
    protected void onDraw(Canvas canvas) {


        if (isInEditMode())
            return;

        if(terminalSession == null) {
            return;
        }

        try {
            int terminalHeight = getTerminalHeight();
            int terminalWidth = getTerminalWidth();
            if ( terminalHeight == 0 || terminalWidth == 0) {
                return;
            }
            terminalSession.getEmulator().draw(canvas, getPaddingTop(), getPaddingLeft());

            if (isCopyMode() && selectionManager != null && selectionManager.isActive()) {
                selectionManager.draw(canvas);
            }
        } catch (OutOfMemoryError e) {
            Logger.getInstance().getSink().logException(e);
            if(statusListener != null) statusListener.onOutOfMemory();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lets touches give this view focus so the soft keyboard can target it.
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Any key cancels an ongoing selection first. Back is left to the system so navigation still
     * works. The key counts as consumed if either the base onKeyDown or dispatchKey handled it.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(isCopyMode() && selectionManager != null)
            selectionManager.cancel();

        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        boolean handled = super.onKeyDown(keyCode, event);

        return dispatchKey(keyCode, event) || handled;
    }

    /**
     * Each measurement re-derives rows and columns from the new size, so layout and keyboard
     * changes resize the session.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateTerminalSize();
    }

    /**
     * The TouchHandler installed as the OnTouchListener sees events first, and this method runs
     * only for events it does not consume. Outside copy mode gestures are detected. In copy mode
     * the selection manager receives the raw event and the view is redrawn with invalidate.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isCopyMode()) {
            gestureDetector.onTouchEvent(event);
        } else {
            if (!hasSession())
                return super.onTouchEvent(event);

            if (selectionManager != null && getTerminalSession() != null) {
                selectionManager.setSettings(getTerminalSettings());
                selectionManager.setSession(getTerminalSession());
                selectionManager.onTouch(this, event);
            }

            refresh(false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * While false, updateTerminalSize does nothing. The flag is passed to the current emulator now
     * and to any session set later.
     */
    public void setAttachedView(boolean attached) {

        if (hasSession())
            getTerminalSession().getEmulator().setAttached(attached);

        this.attached = attached;
    }


    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }

    public void setDensityScreen(float density) {
        this.density = density;
    }

    /**
     * Scrolling and selection are set opposite to each other: enabling gestures turns scrolling on
     * and selection off, and disabling does the reverse.
     */
    public void setGestureMode(boolean enabled) {
        touchHandler.setScrollEnabled(enabled);
        touchHandler.setSelectionEnabled(!enabled);
    }

    public void setIsLongPressGranted(boolean isLongPressGranted) {
        touchHandler.setLongPressGranted(isLongPressGranted);
    }

    public void setMode(ViewMode mode) {
        switch (mode) {
            case PASTE_MODE:
            case COPY_MODE:
                touchHandler.setScrollEnabled(false);
                touchHandler.setSelectionEnabled(false);
                break;
        }
    }

    /**
     * Forwards the listener to helpers that already exist. A SelectionManager created later
     * receives it in setupSelectionManager.
     */
    public void setOnTerminalStatusChangedListener(TerminalStatusListener statusListener) {
        this.statusListener = statusListener;

        if (selectionManager != null)
            selectionManager.setStatusListener(statusListener);

        if (touchHandler != null)
            touchHandler.setStatusListener(statusListener);
    }

    public void setPinchIsEnabled(boolean pinchEnabled) {
        this.pinchEnabled = pinchEnabled;
    }

    public void setSwipeDetectorTimerTick(int ms) {
        touchHandler.setSwipeTimerTick(ms);
    }

    public void setTerminalScrollerView(TerminalScrollerView scrollerView) {
        this.scrollerView = scrollerView;
    }

    /**
     * Installs the callbacks, passes the attached flag and the settings to the emulator, and then
     * builds a new SelectionManager over this session's screen. It expects a non-null session.
     */
    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
        if(hasSession()) {
            this.terminalSession.setCallbacks(sessionCallbacks);
            this.terminalSession.getEmulator().setAttached(attached);
        }

        this.terminalSession.getEmulator().applySettings(terminalSettings);

        setupSelectionManager();

    }

    /**
     * Applies the settings to the emulator when a session exists, then resizes, since a new
     * character size can change the grid.
     */
    public void setTerminalSettings(TerminalSettings terminalSettings) {
        this.terminalSettings = terminalSettings;

        if (terminalSession != null)
            terminalSession.getEmulator().applySettings(this.terminalSettings);

        resizeSession();
    }

    /**
     * Only activation is reported; turning Alt off changes the flag silently. When locked, Alt
     * stays active across writeChars calls.
     */
    public void setUseAlt(boolean state, boolean locked) {
        altActive = state;
        altLocked = locked;

        if (altActive)
            notifyModifierChanged(TerminalKey.Key_Alt, altActive);
    }

    /**
     * Mirrors setUseAlt for Ctrl: only activation is reported, and the locked flag stops
     * writeChars from clearing it.
     */
    public void setUseCtrl(boolean state, boolean locked) {
        ctrlActive = state;
        ctrlLocked = locked;

        if (ctrlActive)
            notifyModifierChanged(TerminalKey.Key_Ctrl, ctrlActive);
    }
}
