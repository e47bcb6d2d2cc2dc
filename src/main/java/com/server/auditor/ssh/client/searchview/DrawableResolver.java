/*
 * Maps a dotted name to a drawable id by lowercasing the part after the last dot and looking it up
 * among the app package's drawables, with R.drawable.blank as the fallback when nothing matches.
 */
package com.server.auditor.ssh.client.searchview;

import android.content.Context;

import com.server.auditor.ssh.client.R;

import java.util.Locale;

public class DrawableResolver {
    /**
     * Returns 0 for a null name or context, or when the lookup throws; otherwise the result is
     * always an app drawable id.
     */
    public static int getDrawableId(Context context, String str) {
        if (str == null || context == null) {
            return 0;
        }
        try {
            return getSimpleNameDrawableId(context, str);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static int getSimpleNameDrawableId(Context context, String str) {
        // Limit -1 keeps trailing empty parts, so for "os.Ubuntu" the lookup uses "Ubuntu", but
        // "os.Ubuntu." gives an empty last part.
        String[] split = str.split("\\.", -1);
        if (split.length > 0) {
            return lookupDrawableId(context, split[split.length - 1]);
        }
        return 0;
    }

    private static int lookupDrawableId(Context context, String str) {
        int identifier = context.getResources().getIdentifier(str.toLowerCase(Locale.US), "drawable", context.getPackageName());
        // identifiers below 0x7f000000 are not resources of the app package
        return identifier < 2130706432 ? R.drawable.blank : identifier;
    }
}
