/*
 * Callbacks the terminal view fires toward its host screen. They report key presses, font and
 * scroll changes, modifier toggles, taps with or without links, edit and copy mode, back and
 * running out of memory.
 */
package com.valmenex.terminal.view;

import android.view.MotionEvent;

import com.valmenex.terminal.TerminalKey;

import java.util.ArrayList;

/**
 * Reports from the terminal view to the screen that hosts it.
 */
public interface TerminalStatusListener {

    void onKeyPressed(String key);

    void onFontSizeChanged(TerminalView view);

    void onScrollChanged(int col, int row, int rows, int cols);

    void onModifierChanged(TerminalView view, TerminalKey key, boolean pressed);

    void onWordsTapped(TerminalView view, ArrayList<String> words, MotionEvent event);

    void onTapNoLinks(TerminalView view);

    void onEditMode(TerminalView view, boolean editMode);

    void onBack();

    void onCopyModeExited();

    void onOutOfMemory();
}
