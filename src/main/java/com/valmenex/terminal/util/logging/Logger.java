/*
 * Provides a process-wide log sink: until a sink is registered, callers get a default Logger that
 * writes events to the core logger and prints exception stack traces.
 */
package com.valmenex.terminal.util.logging;


public class Logger {
    private LogSink sink;
    private static Logger instance;
    private static boolean isDefault = false;

    private Logger() {
        this.sink = new LogSink() {
            @Override
            public void logEvent(String action, String label) {
                logging.core.Logger.tag("Exception");
                logging.core.Logger.error("Action = %s; Label = %s;", action, label);
            }

            @Override
            public void logException(Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void logExceptionWithMessage(Throwable t, String detailMessage) {
                t.printStackTrace();
            }
        };
        isDefault = true;
    }

    private Logger(LogSink sink) {
        this.sink = sink;
        isDefault = false;
    }

    public static Logger getInstance() {
        if (instance != null)
            return instance;
        // The default instance is not stored, so each call before registration creates a new one.
        return new Logger();
    }

    public static Logger getInstance(LogSink sink) {
        // A registered sink replaces the default, but once a custom instance is stored, later
        // sinks are ignored and that instance is returned.
        if (instance == null || isDefault) {
            instance = new Logger(sink);
        }
        return instance;
    }

    public LogSink getSink() {
        return sink;
    }

}
