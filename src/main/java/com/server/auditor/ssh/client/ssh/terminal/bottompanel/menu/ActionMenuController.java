/*
 * Shows the selection menu as a popup bar of buttons over the terminal. The owner, the menu and
 * the terminal view are set first, and setRect and setSelectionData then describe the selection.
 * showSelectionMenu rebuilds the buttons from the menu's visible items and places the popup from
 * the terminal view's position in the window. Clicks go to the owner, and release dismisses the
 * popup and drops the owner, the menu and the view.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valmenex.terminal.view.TerminalView;

/**
 * Floating bar with the visible items of the selection menu, shown above the selected text (or
 * below it when there is no room) over the terminal view.
 */
public class ActionMenuController {

    private final Context context;
    private final Window window;
    private final PopupWindow popup;
    private final LinearLayout bar;
    private BottomPanelMenu owner;
    private Menu menu;
    private TerminalView terminalView;
    private final Rect rect = new Rect();
    private String selectionData;

    public ActionMenuController(Context context, Window window) {
        this.context = context;
        this.window = window;
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // The popup uses wrap-content size, so the bar is measured by hand in showSelectionMenu
        // before it is placed.
        popup = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        popup.setElevation(8 * context.getResources().getDisplayMetrics().density);
        // Not focusable and not outside-touchable, so the popup does not take focus from the
        // terminal and does not react to touches outside the bar.
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
    }

    /**
     * The menu clicks go to the owner.
     */
    public ActionMenuController setOwner(BottomPanelMenu owner) {
        this.owner = owner;
        return this;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void attachTerminalView(TerminalView terminalView) {
        this.terminalView = terminalView;
    }

    /**
     * Selection bounds in the terminal view's coordinates.
     */
    public void setRect(Rect rect) {
        if (rect == null) {
            // Null clears the bounds, and an empty rect places the bar at the top of the terminal
            // view.
            this.rect.setEmpty();
        } else {
            this.rect.set(rect);
        }
    }

    /**
     * The selected text; items that act on it are left out while it is empty.
     */
    public void setSelectionData(String selectionData) {
        this.selectionData = selectionData;
    }

    /**
     * Shows the bar at the top of the terminal view.
     */
    public void showMenu() {
        rect.setEmpty();
        showSelectionMenu();
    }

    /**
     * Shows the bar next to the selection bounds.
     */
    public void showSelectionMenu() {
        // Nothing is shown without a menu or a view, or while the view has no window token, that
        // is, while it is not attached.
        if (menu == null || terminalView == null || terminalView.getWindowToken() == null) {
            return;
        }
        buildButtons();
        // With no visible items, a bar that is already showing is dismissed instead.
        if (bar.getChildCount() == 0) {
            hideMenu();
            return;
        }
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] origin = new int[2];
        terminalView.getLocationInWindow(origin);
        int barHeight = bar.getMeasuredHeight();
        // The bar is centred on the selection, but its left edge is clamped to the view's left
        // edge: with centerX 40 and a bar 200 wide, 40 - 100 = -60 is clamped to 0, so x is the
        // view's own x.
        int x = origin[0] + Math.max(0, rect.centerX() - bar.getMeasuredWidth() / 2);
        int y = origin[1] + rect.top - barHeight;
        // The bar goes above the selection unless it would cross the view's top, in which case it
        // goes below the selection's bottom, or at the view's top when there is no rect. For
        // example, top 30 and height 48 give 18 above the origin, so the bar moves below the
        // selection.
        if (rect.isEmpty() || y < origin[1]) {
            y = origin[1] + (rect.isEmpty() ? 0 : rect.bottom);
        }
        if (popup.isShowing()) {
            // Passing -1 for width and height moves the popup and keeps its current size.
            popup.update(x, y, -1, -1);
        } else {
            popup.showAtLocation(window.getDecorView(), Gravity.NO_GRAVITY, x, y);
        }
    }

    private void buildButtons() {
        bar.removeAllViews();
        boolean hasSelection = selectionData != null && !selectionData.isEmpty();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(item.getTitle());
            // Copy and the two searches are disabled rather than hidden while no text is selected.
            button.setEnabled(hasSelection || !isSelectionAction(item));
            button.setOnClickListener(view -> {
                if (owner != null) {
                    owner.onMenuItemClick(item);
                }
            });
            bar.addView(button);
        }
    }

    /**
     * Copy and the searches need selected text; select all and paste do not.
     */
    private boolean isSelectionAction(MenuItem item) {
        int id = item.getItemId();
        return id == com.server.auditor.ssh.client.R.id.copy
                || id == com.server.auditor.ssh.client.R.id.google
                || id == com.server.auditor.ssh.client.R.id.serverfault;
    }

    public void hideMenu() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    public boolean isVisible() {
        return popup.isShowing();
    }

    public void release() {
        hideMenu();
        bar.removeAllViews();
        owner = null;
        menu = null;
        terminalView = null;
    }
}
