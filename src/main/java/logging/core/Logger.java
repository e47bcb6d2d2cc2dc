/*
 * Static helpers that pass each call straight to Timber, with messages and format arguments going
 * to debug level and errors and throwables going to error level.
 */
package logging.core;

import timber.log.Timber;

/**
 * Static app log over Timber. Messages take printf-style arguments.
 */
public final class Logger {

    private Logger() {
    }

    /** Tag for the next message only. */
    public static void tag(String tag) {
        // Call this right before the message that should carry the tag.
        Timber.tag(tag);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    /**
     * Both log and logf go to Timber.d, the same as debug.
     */
    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void logf(String format, Object... args) {
        Timber.d(format, args);
    }

    public static void log(Throwable t) {
        Timber.e(t);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }
}
