/*
 * Lets the user pick a terminal color scheme and font size for a connection and shows the chosen
 * scheme on a button. A tap on the layout or its button opens ColorSchemeDialog in the content
 * frame. The dialog gets the current values and defaults, and its callback writes the picks back
 * into the connection properties and relabels the button. Defaults come from the group's merged
 * values when a group is set, else from the shared preferences. Call setConfig and
 * setFragmentManagerAndGroup before any tap or relabel, since both fields are used without null
 * checks.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.valmenex.terminal.colors.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.tags.ColorSchemeDialog;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

/**
 * View to edit theme and font size settings
 */
public class FontEditorLayout extends ConstraintLayout {
    /**
     * Kept for inflating, resolving the hint color and opening the default shared preferences.
     */
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * May be null, in which case both defaults come only from the preferences.
     */
    private GroupDBModel group;
    private ConstraintLayout contentLayout;
    /**
     * Set by setConfig; read when the dialog opens and updated by the dialog callback.
     */
    private ConnectionProperties connectionProperties;
    private Button fontSettingsButton;
    private SharedPreferences preferences;

    public FontEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public FontEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public FontEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);

        // With a non-null root the inflater attaches the children to this view and returns the
        // root, so contentLayout is this layout itself and its click listener covers the whole
        // view.
        contentLayout = (ConstraintLayout) inflater.inflate(R.layout.font_editor_item_layout, this);
        fontSettingsButton = (Button) contentLayout.findViewById(R.id.font_settings_button);

        FontEditorLayout.OpenSettingsClickListener clickListener = new FontEditorLayout.OpenSettingsClickListener();
        contentLayout.setOnClickListener(clickListener);
        fontSettingsButton.setOnClickListener(clickListener);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void showFontPicker() {
        ColorSchemeDialog.ColorSchemeListener listener = new ColorSchemeDialog.ColorSchemeListener() {
            @Override
            public void onFontChanged(Integer fontSize, String colorScheme, ColorSchemeDialog.TerminalFontOption fontType) {
                // The chosen font type is ignored; only size and scheme are stored.
                connectionProperties.setFontSize(fontSize);
                connectionProperties.setColorScheme(colorScheme);
                setFontSizeAndColor(colorScheme);
            }
        };

        ColorSchemeDialog dialog = new ColorSchemeDialog();
        dialog.setListener(listener);
        dialog.setColorScheme(connectionProperties.getColorScheme());
        dialog.setFontSize(connectionProperties.getFontSize());
        dialog.setDefaultColorScheme(getCurrentDefaultColorScheme());
        // Turning on default values lets the dialog offer the resolved group or app defaults
        // computed below.
        dialog.setDefaultValuesEnabled(true);
        dialog.setDefaultFontSize(getCurrentDefaultFontSize());
        // Added to the back stack so Back closes the picker and returns to the editor.
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, dialog)
                .addToBackStack((String) null)
                .commit();
    }

    // The group's merged value wins; otherwise the app-wide preference is used
    private String getCurrentDefaultColorScheme() {
        String mergedColorScheme = group != null ? connectionProperties.getMergedColorScheme(group.getIdInDatabase()) : null;
        // Null and empty strings both fall back to the saved app preference, then to the library's
        // default scheme name.
        if(TextUtils.isEmpty(mergedColorScheme)) {
            return preferences.getString("color_scheme_settings", ColorSchemes.getDefaultSchemeName());
        }
        return mergedColorScheme;
    }

    // The group's merged value wins; otherwise the app-wide preference is used
    private Integer getCurrentDefaultFontSize() {
        Integer mergedFontSize = group != null ? connectionProperties.getMergeFontSize(group.getIdInDatabase()) : null;
        // A missing or non-positive group size falls back to the saved preference, which is stored
        // as a string.
        if(mergedFontSize == null || mergedFontSize <= 0) {
            String value = preferences.getString("fontSize", "8");
            try {
                mergedFontSize = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // An unparsable preference such as "abc" gives the fixed size 8.
                mergedFontSize = Integer.parseInt("8");
            }
        }
        return mergedFontSize;
    }

    public void setFragmentManagerAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    public <T extends ConnectionProperties> void setConfig(T properties) {
        connectionProperties = properties;
    }

    /**
     * When the properties hold no scheme of their own, the label shows the passed scheme, or the
     * default if that is empty, in the hint color to mark it as inherited. Otherwise it shows the
     * stored scheme in normal color and ignores the argument.
     */
    public void setFontSizeAndColor(String colorScheme) {
        String defColorScheme = getCurrentDefaultColorScheme();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (TextUtils.isEmpty(connectionProperties.getColorScheme())) {
            int color = ContextCompat.getColor(context, R.color.label_like_hint_text_color);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);

            spannableStringBuilder.append(TextUtils.isEmpty(colorScheme) ? defColorScheme : colorScheme);
            // The span covers the whole appended text; for a 9-character default name it spans 0
            // to 9.
            spannableStringBuilder.setSpan(foregroundColorSpan, 0, TextUtils.isEmpty(colorScheme) ? defColorScheme.length() : colorScheme.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableStringBuilder.append(connectionProperties.getColorScheme());
        }
        fontSettingsButton.setText(spannableStringBuilder);
    }

    /**
     * One instance serves both the layout and the button.
     */
    private class OpenSettingsClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            showFontPicker();
        }
    }

}
