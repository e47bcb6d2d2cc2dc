/*
 * Base class for the terminal's extra-key popups: it builds a PopupWindow holding a key GridView,
 * themes it from the saved terminal style and places it over the key that opened it. The
 * constructor reads the style and measures the screen before any subclass code runs, so subclasses
 * can size the popup from density and screenWidth. A subclass then calls initPopup, which inflates
 * the layout and sets gridView, and only after that populateKeys, which fills the grid. Key events
 * that reach the popup go to the attached TerminalView, and dismissing the popup resets the key it
 * was shown at.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.b;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePopup {
    /**
     * These three values are static, so all popups share them, and each new popup's constructor
     * overwrites them from the current display.
     */
    protected static int keyboardY;
    protected static float density;
    protected static int screenWidth;

    protected Context context;
    protected TerminalView terminal;
    protected PopupWindow popup;
    protected List<String> keys = new ArrayList<>();
    protected GridView gridView;
    protected KeyTextView anchorKey;
    protected Point offset = new Point();
    protected View contentView;
    protected String terminalStyle;

    /**
     * The context must be an Activity, because measureScreen casts it to one to read the window's
     * visible frame.
     */
    public BasePopup(Context context) {
        this.context = context;
        loadStyle();
        measureScreen();
    }

    private void loadStyle() {
        terminalStyle = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("terminal_style_setting", "Material Light");
    }

    private void measureScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        Rect r = new Rect();
        Window window = ((Activity) context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        // 38 dp above the bottom of the visible frame; for example a bottom of 1800 px at density
        // 2 gives 1800 - 76 = 1724.
        keyboardY = (int) (r.bottom - 38 * density);
    }

    private void setupDismissListener() {
        // Closing the popup by any path (Back, dismiss(), touch outside) returns the anchor key to
        // its initial look.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(anchorKey != null) {
                    anchorKey.setDefaultInitial();
                }
            }
        });
    }

    /**
     * Must run before populateKeys and before any show or dismiss call, since those use popup and
     * gridView; w and h are in pixels.
     */
    protected void initPopup(int w, int h, int layoutResId) {
        popup = new PopupWindow(context);
        popup.setWidth(w);
        popup.setHeight(h);
        popup.setTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        // Any style other than "Material Light" gets the dark background.
        if (terminalStyle.equals("Material Light")) {
            popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.keyboard_popup_panel_trans_background_light));
        }
        else {
            popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.keyboard_popup_panel_trans_background_dark));
        }

        contentView = LayoutInflater.from(context).inflate(layoutResId, null);
        popup.setContentView(contentView);
        // The inflated layout must contain R.id.grid_view_keys, or gridView stays null and
        // populateKeys fails.
        gridView = (GridView) contentView.findViewById(R.id.grid_view_keys);
        setupDismissListener();
        popup.getContentView().setFocusableInTouchMode(true);

        // Back closes the popup; every key event is also forwarded to the terminal
        popup.getContentView().setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dismiss();
                        }
                        if(terminal != null) {
                            terminal.dispatchKeyEvent(event);
                        }
                        // Returning true consumes every key event, so nothing below the popup
                        // receives it.
                        return true;
                    }
                }
        );
    }

    /**
     * Called by each subclass constructor after initPopup; it fills keys and sets the adapter and
     * columns on gridView.
     */
    protected abstract void populateKeys();

    public void showAtKey(View v) {
        anchorKey = (KeyTextView) v;
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Rect rect = new Rect(location[0],
                location[1],
                location[0] + v.getWidth(),
                location[1] + v.getHeight());
        offset.x = rect.left;
        // Popup height is subtracted so the popup sits directly above the key: a key top of 800 px
        // and a popup height of 228 px gives y = 572.
        offset.y = rect.top - popup.getHeight();
        popup.showAtLocation(v, Gravity.NO_GRAVITY, offset.x, offset.y);
    }

    public void setTerminal(TerminalView terminal) {
        this.terminal = terminal;
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * Does nothing when the popup is not showing, so it can be called more than once.
     */
    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
