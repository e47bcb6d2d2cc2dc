/*
 * Builds its label list each time the dialog is created: index 0 is the default entry, and index
 * i+1 is the i-th name from Charset.availableCharsets. A tap maps the index back through the same
 * list, reports it and closes the dialog. setChoice should be called before show, because it
 * supplies both the preselected charset and the listener.
 */
package com.server.auditor.ssh.client.fragments.tags;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of the charsets the device supports. The first entry is the default
 * charset; picking it passes an empty choice, so the connection keeps no charset of its own.
 */
public class CharsetPickerDialog extends DialogFragment {

    private static final String TAG = "charset_picker";

    private String currentCharset;
    /**
     * Used only in the default entry's label; it never changes the value that is reported.
     */
    private String defaultCharset = "UTF-8";
    /**
     * When null, a tap only closes the dialog.
     */
    private SingleChoiceFragment.ChoiceListener<String> listener;

    public void setChoice(String currentCharset, SingleChoiceFragment.ChoiceListener<String> listener) {
        this.currentCharset = currentCharset;
        this.listener = listener;
    }

    public void setDefaultCharset(String defaultCharset) {
        this.defaultCharset = defaultCharset;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lambda below captures this same list, so the index which - 1 always points at the
        // name shown at which.
        final List<String> charsets = new ArrayList<>(Charset.availableCharsets().keySet());
        String[] labels = new String[charsets.size() + 1];
        labels[0] = getString(R.string.default_string) + " (" + defaultCharset + ")";
        // Stays 0, the default entry, when currentCharset is empty or matches no name; the match
        // ignores case, so "utf-8" checks the "UTF-8" entry.
        int checked = 0;
        for (int i = 0; i < charsets.size(); i++) {
            labels[i + 1] = charsets.get(i);
            if (!TextUtils.isEmpty(currentCharset) && charsets.get(i).equalsIgnoreCase(currentCharset)) {
                checked = i + 1;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    if (listener != null) {
                        // Index 0 gives "" and any other index gives the name one earlier in the
                        // list; for example, which = 3 reports charsets.get(2).
                        listener.onChoice(which == 0 ? "" : charsets.get(which - 1));
                    }
                    // Cancel closes the dialog without calling the listener, so the stored charset
                    // stays as it was.
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
