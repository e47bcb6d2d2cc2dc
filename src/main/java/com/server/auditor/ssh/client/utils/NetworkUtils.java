package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.preferences.PreferencesMigrator;

import java.net.URI;
import java.util.Locale;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Icon names are kept trimmed and in lower case; null stays null. */
    public static String normalize(String icon) {
        return icon == null ? null : icon.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Turns Base64 text as the server or older versions may send it (URL-safe alphabet, line
     * breaks, missing padding) into standard padded Base64. Null and empty stay as they are.
     */
    public static String normalizeBase64(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        StringBuilder builder = new StringBuilder(data.length() + 2);
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            builder.append(c == '-' ? '+' : c == '_' ? '/' : c);
        }
        while (builder.length() % 4 != 0) {
            builder.append('=');
        }
        return builder.toString();
    }

    /** Stored cipher text as the cryptor reads it. */
    public static String decode(String stored) {
        return normalizeBase64(stored);
    }

    /** Brings the stored preferences up to the current version before keys are migrated. */
    public static void migrateSharedPreferences(SharedPreferences preferences) {
        PreferencesMigrator.migrate(TermiusApplication.getAppContext());
    }

    public static String getHostFromUri(URI uri) {
        String host = uri.getHost();
        return host == null ? "" : host;
    }

    /** user@host:port, leaving out the parts the URI lacks. */
    public static String formatUri(URI uri) {
        return formatAddress(uri.getHost(), uri.getUserInfo(), uri.getPort() > 0 ? uri.getPort() : null);
    }

    /** user@host:port, leaving out an empty user and a missing port. */
    public static String formatAddress(String host, String user, Integer port) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(user)) {
            builder.append(user).append('@');
        }
        builder.append(host == null ? "" : host);
        if (port != null) {
            builder.append(':').append(port);
        }
        return builder.toString();
    }

    public static void hideKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null || !(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        if (focus == null) {
            focus = ((Activity) context).getWindow().getDecorView();
        }
        manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }
}
