/*
 * createDialog reads the three stored flags into one array, each defaulting to true. The
 * multi-choice list both displays this array and updates it on each tap. OK passes the array's
 * current values to whatever listener is set at the moment of the click, and Cancel leaves them
 * unreported. Every call builds a fresh dialog from the current preferences.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * Dialog with the three terminal bell switches (bell on, vibration, sound). It opens with the
 * stored choices and reports the new ones to the listener on OK; storing them is up to the
 * listener.
 */
public class BellSettingsDialog {

    /**
     * Called once per OK press, with the values in the order the rows appear in the list.
     */
    public interface BellSettingsListener {
        void onBellSettingsChanged(boolean enableBell, boolean enableVibration, boolean enableSound);
    }

    private final Context context;
    /**
     * May stay null; OK then only closes the dialog.
     */
    private BellSettingsListener listener;

    public BellSettingsDialog(Context context) {
        this.context = context;
    }

    public void setListener(BellSettingsListener listener) {
        this.listener = listener;
    }

    public AlertDialog createDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same keys and defaults as the settings screen reads.
        final boolean[] checked = {
                preferences.getBoolean("bell_settings", true),
                preferences.getBoolean("bell_vibration", true),
                preferences.getBoolean("bell_sound", true)
        };
        // The item order must match the checked array, because the click handler indexes both by
        // the same row number.
        CharSequence[] items = {
                context.getString(R.string.settings_bell_enable),
                context.getString(R.string.settings_bell_vibration),
                context.getString(R.string.settings_bell_sound)
        };
        return new AlertDialog.Builder(context)
                .setTitle(R.string.settings_bell_title)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the tapped row, 0 to 2. The final array is shared with the OK
                        // handler, so it carries the choices between the two callbacks.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read at click time, so one set after createDialog still
                        // receives the result.
                        if (listener != null) {
                            listener.onBellSettingsChanged(checked[0], checked[1], checked[2]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
