package com.haibison.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

// Stand-in for the lock-pattern library's Settings: keeps its options and the saved pattern in its own preferences file.
public final class Settings {

    private static final String PREFERENCES_NAME = "lockpattern_settings";

    private Settings() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static final class Security {
        private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";
        private static final String KEY_PATTERN = "pattern";

        private Security() {
        }

        /**
         * When on, a pattern created by LockPatternActivity is stored, and later compared against
         * when the compare intent carries none.
         */
        public static void setAutoSavePattern(Context context, boolean autoSave) {
            getPreferences(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return getPreferences(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        public static char[] getPattern(Context context) {
            String pattern = getPreferences(context).getString(KEY_PATTERN, null);
            return pattern == null ? null : pattern.toCharArray();
        }

        public static void setPattern(Context context, char[] pattern) {
            getPreferences(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).apply();
        }
    }
}
