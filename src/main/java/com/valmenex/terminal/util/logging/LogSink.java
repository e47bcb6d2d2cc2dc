package com.valmenex.terminal.util.logging;

/**
 * Receives error reports and events. The default methods are the other names callers use for
 * the same three operations.
 */
public interface LogSink {

    void logEvent(String action, String label);

    void logException(Throwable t);

    void logExceptionWithMessage(Throwable t, String detailMessage);

    default void log(Throwable t) {
        logException(t);
    }

    default void log(Throwable t, String detailMessage) {
        logExceptionWithMessage(t, detailMessage);
    }

    default void logException(Throwable t, String detailMessage) {
        logExceptionWithMessage(t, detailMessage);
    }

    default void record(Throwable t) {
        logException(t);
    }

    default void report(Throwable t) {
        logException(t);
    }

    default void log(String action, String label) {
        logEvent(action, label);
    }
}
