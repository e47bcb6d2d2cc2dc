package com.server.auditor.ssh.client.utils;

/**
 * Hides a password for display: one bullet per character, empty for none.
 */
public final class PasswordFormatter {

    private static final char MASK = '\u2022';

    private PasswordFormatter() {
    }

    public static String format(String password) {
        if (password == null) {
            return "";
        }
        char[] masked = new char[password.length()];
        java.util.Arrays.fill(masked, MASK);
        return new String(masked);
    }
}
