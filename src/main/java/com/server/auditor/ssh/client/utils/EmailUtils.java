/*
 * Checks whether text looks like an email address: it must be non-empty and match Android's
 * built-in address pattern, and null gives false.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;
import android.util.Patterns;

public final class EmailUtils {

    private EmailUtils() {
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
