package com.valmenex.terminal.selection;

/**
 * Events of the copy-mode selection.
 */
public interface SelectionListener {

    /**
     * The selection was dragged to an edge: scroll rows lines back into the scrollback (true) or
     * towards the live screen (false).
     */
    void onScrollRequested(int rows, boolean selectAll);

    void onSelectionActive(boolean active);

    void onSelectionEnded();
}
