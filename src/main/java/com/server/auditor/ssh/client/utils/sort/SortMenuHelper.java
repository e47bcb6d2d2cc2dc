package com.server.auditor.ssh.client.utils.sort;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;

/**
 * The "sort" toolbar item of a list: lets the user pick by name or by date, keeps the choice in
 * the preferences under the list's own key and tells the list to re-sort.
 */
public class SortMenuHelper {

    public interface SortTypeListener {
        void onSortTypeChanged();
    }

    public static final SortType DEFAULT_SORT_TYPE = SortType.ByName;

    private final String prefKey;
    private final SortTypeListener listener;

    public SortMenuHelper(FragmentActivity activity, String prefKey, SortTypeListener listener) {
        this.prefKey = prefKey;
        this.listener = listener;
    }

    /**
     * Adds the sort item to the toolbar menu unless the menu already has one.
     */
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        if (menu.findItem(R.id.sort_type) == null) {
            MenuItem item = menu.add(Menu.NONE, R.id.sort_type, Menu.CATEGORY_SECONDARY, R.string.sort_title);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    public void showSortDialog(FragmentActivity activity) {
        final SortType[] types = SortType.values();
        String[] labels = new String[types.length];
        int checked = 0;
        SortType current = getSortType();
        for (int i = 0; i < types.length; i++) {
            labels[i] = activity.getString(types[i] == SortType.ByDate ? R.string.sort_by_date : R.string.sort_by_name);
            if (types[i] == current) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sort_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    setSortType(types[which]);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The stored type, or the default when nothing or an unknown name is stored.
     */
    public SortType getSortType() {
        String value = getPreferences().getString(prefKey, DEFAULT_SORT_TYPE.name());
        try {
            return SortType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return DEFAULT_SORT_TYPE;
        }
    }

    private void setSortType(SortType type) {
        if (type == getSortType()) {
            return;
        }
        getPreferences().edit().putString(prefKey, type.name()).apply();
        if (listener != null) {
            listener.onSortTypeChanged();
        }
    }

    private SharedPreferences getPreferences() {
        return AppComponent.getInstance().getPreferences();
    }
}
