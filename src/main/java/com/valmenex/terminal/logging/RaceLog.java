package com.valmenex.terminal.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to an in-memory log, used to trace the order of session events.
 */
public final class RaceLog {

    private RaceLog() {
    }

    public static void log(StringBuilder buffer, String tag, String message) {
        if (buffer == null) {
            return;
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (buffer) {
            buffer.append(time).append(' ').append(tag).append(": ").append(message).append('\n');
        }
    }
}
