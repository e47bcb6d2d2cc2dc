/*
 * Shows the completion list in a floating window next to the terminal cursor. The constructor
 * inflates the layout, picks a background from the saved terminal style and hands the table view
 * to CompletionTable. show works out the cursor's pixel column and the popup height, then calls
 * updatePosition, which either opens the window or moves it. While the window is open, a global
 * layout listener on the terminal view repeats the placement, and dismiss closes the window and
 * removes that listener.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;

import com.valmenex.terminal.render.Emulator;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.utils.TerminalUtils;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;

public class CompletionPopup {
    private PopupWindow popupWindow;
    private Activity activity;
    private CompletionTable completionTable;
    private SharedPreferences preferences = AppComponent.getInstance().getPreferences();
    private int anchorX;
    private int popupHeight;
    private TerminalView terminalView;
    private float density;
    private int lastY;
    private String terminalStyle;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private TerminalView layoutListenerView;

    public CompletionPopup(Activity activity, CompletionTable completionTable) {
        this.activity = activity;
        this.completionTable = completionTable;
        this.terminalStyle = preferences.getString("terminal_style_setting", "Material Light");
        // The style must reach the table before attach runs below, because attach picks its
        // colours from it.
        this.completionTable.setTerminalStyle(terminalStyle);

        LinearLayout completionLayout = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.completion_popup_layout, null);
        LinearLayout windowRoot = (LinearLayout) completionLayout.findViewById(R.id.completion_window_root);
        LinearLayout root = new LinearLayout(this.activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Any stored style other than "Material Light" gets the dark background.
        if (terminalStyle.equals("Material Light")) {
            windowRoot.setBackgroundResource(R.color.additional_keyboard_btn_pressed_color_light);
        } else {
            windowRoot.setBackgroundResource(R.color.additional_keyboard_background_color_dark);
        }
        // The width of 1 given here is replaced by WRAP_CONTENT on the next line, so the window
        // sizes to its content.
        popupWindow = new PopupWindow(root, 1, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        updateDensity(this.activity);

        root.addView(completionLayout);
        completionTable.attach((TableLayout) windowRoot.findViewById(R.id.completion_table));
    }

    /**
     * Reads the display's density factor, which scales the bottom margin in updatePosition and the
     * per-row padding in show.
     */
    private void updateDensity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
    }

    /**
     * Needs terminalView and popupHeight, which show sets first. The target row is the terminal's
     * visible top plus its top padding plus the emulator's screen and cursor row offsets. For
     * example, with density 2, popupHeight 150 and a terminal bottom of 1000, a y of 900 gives
     * 1050, which is more than 1000 - 76 = 924, so the popup moves above, to the screen offset
     * minus 150.
     */
    private void updatePosition() {
        Rect terminalRect = new Rect();
        terminalView.getGlobalVisibleRect(terminalRect);

        int marginTop = terminalRect.top + terminalView.getPaddingTop();
        int cursorVOffset = terminalView.getTerminalSession().getEmulator().getCursorRowOffset();
        int screenOffset = terminalView.getTerminalSession().getEmulator().getScreenOffset();
        int y = marginTop + screenOffset + cursorVOffset;

        int terminalBottom = terminalRect.bottom;
        if (y + popupHeight > terminalBottom - 38 * density) {
            // Not enough room below, place the popup above instead
            y = marginTop + screenOffset - popupHeight;
        }

        float scaledMarginRight = activity.getResources().getDimension(R.dimen.popup_table_layout_margin);
        int margin = (int) scaledMarginRight;

        // When the window is hidden or the row is unchanged, it is shown at the location, the
        // table is focused and the layout listener is registered again. A changed row on an open
        // window is only moved, without being shown again.
        if (!popupWindow.isShowing() || lastY == y) {
            popupWindow.showAtLocation(terminalView, Gravity.NO_GRAVITY, anchorX - margin, y);
            completionTable.requestTableFocus();

            registerLayoutListener();
        } else {
            // -1 keeps the current width and height
            popupWindow.update(anchorX - margin, y, -1, -1);
        }

        // Remembered so the next call can tell whether the row moved.
        lastY = y;
    }

    /**
     * Any earlier listener is removed first, so at most one is attached. The view it was added to
     * is kept so that it is removed from that same view, even if terminalView later changes.
     */
    private void registerLayoutListener() {
        removeLayoutListener();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener may still be registered while hidden. This check makes it do
                // nothing then.
                if (popupWindow != null && popupWindow.isShowing()) {
                    updatePosition();
                }
            }
        };
        layoutListenerView = terminalView;
        terminalView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void removeLayoutListener() {
        if (layoutListener != null && layoutListenerView != null) {
            layoutListenerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        layoutListenerView = null;
    }

    /**
     * rows is the number of completion rows to size the popup for. Each row takes the item height,
     * cut to whole pixels, plus one density unit: with a 48 px item, density 2 and 3 rows, the
     * height is 144 + 6 = 150. The anchor is the cursor column turned into pixels by the font
     * width, plus the view's left padding.
     */
    public void show(int rows, TerminalView terminalView) {
        Emulator emulator = terminalView.getTerminalSession().getEmulator();
        TerminalSettings terminalSettings = emulator.getSettings();
        int terminalCursorX = emulator.getCursorPosition().x;
        anchorX = TerminalUtils.columnToPixel(terminalCursorX,
                terminalSettings.getFontWidth()) + terminalView.getPaddingLeft();

        float initialHeight = activity.getResources().getDimension(R.dimen.completion_list_item_height);
        popupHeight = (int) ((int) initialHeight * rows + rows * density);
        this.terminalView = terminalView;

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        updatePosition();
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Closes the window only if it is open, but removes the layout listener in either case so that
     * later layouts no longer move or reopen it.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        removeLayoutListener();
    }
}
