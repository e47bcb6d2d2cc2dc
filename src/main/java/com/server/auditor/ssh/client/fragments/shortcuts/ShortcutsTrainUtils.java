/*
 * Builds the shortcut groups table from flat lists of key names, four keys per group.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.AdditionalKeyboardConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsTrainUtils {


    /**
     * Keys fill a four-slot array in order, and each full array is stored as one group before a
     * fresh array is started; a trailing set of one to three keys is never stored.
     */
    public static void insertShortcutGroups(List<String> shortcuts) {
        ShortcutsTrainDBAdapter dbAdapter = AppComponent.getInstance().getShortcutsTrainDBAdapter();
        String[] keys = {"", "", "", ""};
        int keyIndex = 0;
        for (int shortcutIndex = 0; shortcutIndex < shortcuts.size(); shortcutIndex++) {
            keys[keyIndex] = shortcuts.get(shortcutIndex);

            if (keyIndex == 3) {
                // Each full group of four keys is stored with a sort order spaced by 100
                dbAdapter.add(new ShortcutsTrainDBModel(keys, (shortcutIndex / 4) * 100));
                keyIndex = 0;
                keys = new String[]{"", "", "", ""};
            } else {
                keyIndex++;
            }

        }
    }

    /**
     * Stored groups are cleared first, then rebuilt from the default list, optionally preceded by
     * the pro shortcuts.
     */
    public static void loadDefaultShortcuts(boolean withoutPromo) {
        AppComponent.getInstance().getShortcutsTrainDBAdapter().remove(null);

        List<String> shortcuts = new ArrayList<>(AdditionalKeyboardConstants.DEFAULT_SHORTCUTS.length);

        // Pro keys are added before the defaults, so they form the first groups and get the lowest
        // sort orders; a preference flag is then saved to record that they were added.
        if (!withoutPromo && AppSettings.getInstance().shouldPromoteProShortcuts()) {
            shortcuts.addAll(Arrays.asList(AdditionalKeyboardConstants.PRO_SHORTCUTS));
            AppComponent.getInstance().getPreferences().edit().putBoolean("key_pro_shortcuts_promoted_v2.5.5", true).apply();
        }

        shortcuts.addAll(Arrays.asList(AdditionalKeyboardConstants.DEFAULT_SHORTCUTS));
        ShortcutsTrainUtils.insertShortcutGroups(shortcuts);
    }
}
