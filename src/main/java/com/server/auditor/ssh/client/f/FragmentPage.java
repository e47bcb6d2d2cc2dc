package com.server.auditor.ssh.client.f;

/**
 * A page shown in a pager or side panel. Every hook has a neutral default, so pages implement
 * only what they need.
 */
public interface FragmentPage {

    /**
     * Title shown for the page; pages that report an item type use it as their title.
     */
    default int getTitleRes() {
        return this instanceof ItemTyped ? ((ItemTyped) this).getItemType() : 0;
    }

    /**
     * Returns true when the page consumed the key.
     */
    default boolean handleKeyEvent(int keyCode) {
        return false;
    }

    default void onPanelShow() {
    }

    default void onPanelHide() {
    }

    /**
     * A page's own request to connect. The side panel's SFTP page answers it with nothing; as an
     * SftpFragment it still connects when its view is made.
     */
    default void tryConnect() {
    }

    default void onPageShown() {
    }

    default void onPageHidden() {
    }

    default int getPageType() {
        return 0;
    }

    default void refresh() {
    }

    default void reloadIfNeeded() {
    }

    default void clearSelection() {
    }

    default boolean isItemSelectable(int position) {
        return true;
    }

    default boolean canScroll(int direction) {
        return false;
    }

    default boolean canScrollHorizontally(int direction) {
        return false;
    }
}
