/*
 * Shows a number field pre-filled from the default shared preferences under the preference's key.
 * The OK button stays enabled only while the text parses into the min..max range, and on OK the
 * trimmed text goes to the listener. The dialog itself writes nothing, so the listener decides
 * whether the value is stored.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Dialog asking for a whole number for a preference. It opens with the stored value (or the
 * default), accepts only numbers from min to max, and hands the accepted text to the listener as
 * the preference's new value; storing it is up to the listener.
 */
public class NumberInputDialog {

    private final Context context;
    private final Preference preference;
    private final int unitRes;
    private final int min;
    private final int max;
    private final int defaultValue;
    /**
     * May stay null; OK then only closes the dialog.
     */
    private Preference.OnPreferenceChangeListener listener;

    public NumberInputDialog(Context context, Preference preference, int unitRes, int min, int max,
                             int defaultValue) {
        this.context = context;
        this.preference = preference;
        this.unitRes = unitRes;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    public void setListener(Preference.OnPreferenceChangeListener listener) {
        this.listener = listener;
    }

    public AlertDialog show() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(context.getString(unitRes));
        // The stored value is read as a string, so the preference must be saved as a string; with
        // nothing stored, the default shows, e.g. 30 becomes "30".
        input.setText(preferences.getString(preference.getKey(), String.valueOf(defaultValue)));
        // Puts the cursor after the pre-filled text.
        input.setSelection(input.getText().length());

        // Built before the watcher is added because the watcher's callback needs this dialog to
        // reach its OK button.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(preference.getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            // The listener's return value is not used; the dialog closes either
                            // way.
                            listener.onPreferenceChange(preference, input.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isInRange(s.toString()));
            }
        });
        dialog.show();
        // Buttons can be looked up only after show(); this sets the starting state, so a
        // pre-filled value outside the range opens with OK disabled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isInRange(input.getText().toString()));
        return dialog;
    }

    boolean isInRange(String text) {
        try {
            // Parsed as a long, so a long digit string such as "99999999999" simply falls out of
            // range; empty or non-numeric text throws and counts as out of range.
            long value = Long.parseLong(text.trim());
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
