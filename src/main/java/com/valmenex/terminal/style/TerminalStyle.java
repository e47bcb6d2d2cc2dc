package com.valmenex.terminal.style;

import com.valmenex.terminal.settings.TerminalSettings;

/**
 * The view settings under the name the connection settings use for them.
 */
public class TerminalStyle extends TerminalSettings {
}
