/*
 * Drives the terminal's floating copy/paste action menu by feeding selection data and its
 * on-screen rectangle to an ActionMenuController, which draws the menu. setMenu and setSelection
 * must be called before setMode, the enter-mode methods or any item click, because those use menu
 * and selection without null checks. Item clicks gather the selected text into a StringBuilder and
 * pass it to the TerminalCallback, which must be set first. The terminalMode field only records
 * the view mode so that callers can read it.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.valmenex.terminal.selection.SelectionManager;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;

import org.apache.commons.lang3.Validate;

public class BottomPanelMenu implements MenuItem.OnMenuItemClickListener {

    private SelectionManager selection;
    private ActionMenuController controller;
    private Menu menu;
    private MenuMode mode = MenuMode.Copy;
    private TerminalCallback callback;
    private TerminalView.ViewMode terminalMode = TerminalView.ViewMode.DEFAULT_MODE;

    public BottomPanelMenu(Context context, Window window) {
        // setOwner returns the controller itself, so one chained expression both builds the
        // controller and registers this menu as its owner.
        controller = new ActionMenuController(context, window).setOwner(this);
    }

    private void refreshSelectionRect() {
        // Passes true only in Copy mode, so the rectangle depends on the mode most recently given
        // to setMode. Data and rectangle are set before the menu is shown so that it opens with
        // both in place.
        Rect rect = selection.getSelectionRect(mode == MenuMode.Copy);
        controller.setSelectionData(selection.getData());
        controller.setRect(rect);
        controller.showSelectionMenu();
    }


    public TerminalView.ViewMode getTerminalMode() {
        return terminalMode;
    }


    public void setMenu(Menu menu) {
        this.menu = menu;
        controller.setMenu(menu);

    }

    public void setSelection(SelectionManager selection) {
        this.selection = selection;
    }

    public void attachTerminalView(TerminalView view) {
        controller.attachTerminalView(view);
    }

    public void setMode(MenuMode mode) {
        this.mode = mode;
        // At most one of the copy and paste groups is visible at a time, and the choice follows
        // the new mode.
        menu.setGroupVisible(R.id.copy_menu, mode == MenuMode.Copy);
        menu.setGroupVisible(R.id.paste_menu, mode == MenuMode.Paste);
    }

    public void setCallback(TerminalCallback callback) {
        this.callback = callback;
    }

    public SelectionManager getSelection() {
        return selection;
    }

    public void enterCopyMode() {
        // The rectangle is refreshed before terminalMode changes, and it uses the menu's own mode
        // field rather than terminalMode.
        refreshSelectionRect();
        terminalMode = TerminalView.ViewMode.COPY_MODE;
    }

    public void enterPasteMode() {
        refreshSelectionRect();
        terminalMode = TerminalView.ViewMode.PASTE_MODE;
    }

    public void showMenu() {
        controller.showMenu();
    }

    public void exitMode() {
        controller.hideMenu();
        terminalMode = TerminalView.ViewMode.DEFAULT_MODE;
    }

    public void destroy() {
        controller.hideMenu();
        controller.release();
        // After destroy, every other method that touches controller throws a NullPointerException.
        controller = null;
    }

    public boolean isMenuVisible() {
        return controller.isVisible();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Fails at once with an exception when no callback has been set.
        Validate.notNull(callback);
        StringBuilder b = new StringBuilder();
        switch (item.getItemId()) {
            case R.id.copy:
                // appendSelectedText writes into b and returns a length, and the callback receives
                // both.
                int len = selection.appendSelectedText(b);
                callback.copyToClipboard(len, b);
                return false;
            case R.id.select_all:
                selection.selectAll();
                return false;
            case R.id.paste:
                callback.pasteFromClipboard();
                return false;
            case R.id.google:
                len = selection.appendSelectedText(b);
                callback.searchGoogle(len, b.toString());
                return false;
            case R.id.serverfault:
                len = selection.appendSelectedText(b);
                callback.searchServerFault(len, b.toString());
                return false;
        }
        // Every branch returns false, including unknown ids, so the click is never reported as
        // consumed.
        return false;
    }

    public enum MenuMode {
        Copy, Paste;
    }
}
