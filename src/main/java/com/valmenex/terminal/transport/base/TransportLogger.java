/*
 * Keeps every log line with its level in memory, tells an optional listener about each one and
 * echoes it to the global logger.
 */
package com.valmenex.terminal.transport.base;

import android.util.Pair;

import logging.core.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

public class TransportLogger {

    protected CopyOnWriteArrayList<Pair<Integer, String>> lines;
    protected LogLineListener listener;

    public TransportLogger() {
        lines = new CopyOnWriteArrayList<>();
    }

    /**
     * Levels are dropped; each line, the last included, is followed by a newline, and an empty log
     * gives an empty string.
     */
    public String getText() {
        StringBuilder b = new StringBuilder();
        for (Pair p : lines) {
            b.append(p.second);
            b.append("\n");
        }

        return b.toString();
    }

    /**
     * The listener runs before the line is stored, so a getText call made from it does not yet
     * include the new line.
     */
    public void log(int level, String line) {
        Pair<Integer, String> pair = new Pair<>(level, line);
        if (listener != null) {
            listener.onLogLineReceived(pair);
        }
        lines.add(pair);
        Logger.log("Level: %d; Message: %s", level, line);
    }

    public void setListener(LogLineListener listener) {
        this.listener = listener;
    }

    public void info(String text) {
        log(0, text);
    }

    public interface LogLineListener {

        void onLogLineReceived(Pair<Integer, String> line);
    }
}
