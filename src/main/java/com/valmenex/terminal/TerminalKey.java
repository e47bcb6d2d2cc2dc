package com.valmenex.terminal;

/**
 * Special keys of the terminal keyboard. The _APP variants are sent while the host has switched
 * the cursor keys to application mode; F5-F10 exist in a VT100 and an xterm encoding.
 */
public enum TerminalKey {
    Key_Alt,
    Key_Ctrl,
    Key_Esc,
    Key_BackSpace,
    Key_Delete,
    Key_Home,
    Key_Home_APP,
    Key_End,
    Key_End_APP,
    Key_Page_Up,
    Key_Page_Down,
    Key_UpArrow,
    Key_UpArrow_APP,
    Key_DownArrow,
    Key_DownArrow_APP,
    Key_LeftArrow,
    Key_LeftArrow_APP,
    Key_RightArrow,
    Key_RightArrow_APP,
    Key_F1,
    Key_F2,
    Key_F3,
    Key_F4,
    Key_F5_VT100,
    Key_F6_VT100,
    Key_F7_VT100,
    Key_F8_VT100,
    Key_F9_VT100,
    Key_F10_VT100,
    Key_F5_XTERM,
    Key_F6_XTERM,
    Key_F7_XTERM,
    Key_F8_XTERM,
    Key_F9_XTERM,
    Key_F10_XTERM,
    Key_F11_XTERM,
    Key_F12_XTERM
}
