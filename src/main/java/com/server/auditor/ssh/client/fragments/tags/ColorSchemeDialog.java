/*
 * Builds its whole view in code: a radio group for colour schemes, a font-size seek bar with an
 * optional default check box, and in settings mode a radio group for fonts. The chosen values live
 * in colorScheme, fontSize and font. Each control writes its own field and then calls
 * notifyListener, which sends all three together. The setters must be called before onCreateView,
 * because the controls start from these fields. In settings mode readSettings first replaces all
 * three with the stored preferences.
 */
package com.server.auditor.ssh.client.fragments.tags;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.valmenex.terminal.colors.ColorSchemes;

import java.util.List;

/**
 * Picks the terminal colour scheme and font size, and in the settings (newInstance(true)) also
 * the font. For a host or group, "default" entries leave a value unset (null), so the default
 * passed in applies. Every change is reported to the listener at once.
 */
public class ColorSchemeDialog extends Fragment implements ItemTyped {

    private static final String ARG_SETTINGS = "settings";
    /**
     * Seek bar progress 0 to 24 maps to sizes 6 to 30, so a size is progress + MIN_FONT_SIZE.
     */
    private static final int MIN_FONT_SIZE = 6;
    private static final int MAX_FONT_SIZE = 30;
    /**
     * Used when neither a size nor a default is given, and when the stored preference is not a
     * number.
     */
    private static final int DEFAULT_FONT_SIZE = 8;

    private ColorSchemeListener listener;
    private String colorScheme;
    /**
     * Boxed so that null can mean "use the default"; the default check box sets it to null.
     */
    private Integer fontSize;
    private String defaultColorScheme;
    private Integer defaultFontSize;
    /**
     * Only when true are the default scheme button and the default size check box built; otherwise
     * a value must always be picked.
     */
    private boolean defaultValuesEnabled;
    /**
     * Set only by readSettings or the font buttons, so outside settings mode the listener always
     * gets a null font.
     */
    private TerminalFontOption font;

    /**
     * Null until onCreateView builds it; updateFontSizeLabel does nothing before then.
     */
    private TextView fontSizeLabel;

    /**
     * With settings true the current values are read from the preferences and the font can be
     * chosen too.
     */
    public static ColorSchemeDialog newInstance(boolean settings) {
        ColorSchemeDialog dialog = new ColorSchemeDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SETTINGS, settings);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ColorSchemeListener listener) {
        this.listener = listener;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public void setDefaultColorScheme(String defaultColorScheme) {
        this.defaultColorScheme = defaultColorScheme;
    }

    public void setDefaultFontSize(Integer defaultFontSize) {
        this.defaultFontSize = defaultFontSize;
    }

    public void setDefaultValuesEnabled(boolean defaultValuesEnabled) {
        this.defaultValuesEnabled = defaultValuesEnabled;
    }

    private boolean isSettings() {
        // A fragment made without newInstance has no arguments and counts as not in settings mode.
        return getArguments() != null && getArguments().getBoolean(ARG_SETTINGS, false);
    }

    @Override
    public int getItemType() {
        return R.string.chooseColorScheme;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before the controls are built so that they show the stored values; anything given
        // through the setters is overwritten.
        if (isSettings()) {
            readSettings();
        }
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);

        addTitle(content, getString(R.string.chooseColorScheme));
        content.addView(createSchemeChoice());
        // Created empty here; updateFontSizeLabel fills it in once the size controls exist.
        fontSizeLabel = addTitle(content, "");
        content.addView(createFontSizeChoice());
        if (isSettings()) {
            addTitle(content, getString(R.string.font_title));
            content.addView(createFontChoice());
        }
        updateFontSizeLabel();
        return scrollView;
    }

    private void readSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        colorScheme = preferences.getString("color_scheme_settings", null);
        try {
            // The size is stored as a string: "12" gives 12, and a non-numeric value falls back to
            // 8.
            fontSize = Integer.parseInt(preferences.getString("fontSize", String.valueOf(DEFAULT_FONT_SIZE)));
        } catch (NumberFormatException e) {
            fontSize = DEFAULT_FONT_SIZE;
        }
        String fontPath = preferences.getString("fontTerminal", null);
        String[] names = getResources().getStringArray(R.array.FontArray);
        String[] paths = getResources().getStringArray(R.array.FontValues);
        // Pairs names with paths up to the shorter array. The first pair is taken when font is
        // null, and any later pair whose path equals the stored one replaces it; with no stored
        // path the first font stays.
        for (int i = 0; i < paths.length && i < names.length; i++) {
            if (font == null || paths[i].equals(fontPath)) {
                font = new TerminalFontOption(names[i], paths[i]);
            }
        }
    }

    private TextView addTitle(LinearLayout parent, String text) {
        TextView title = new TextView(getContext());
        title.setText(text);
        title.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        // A top margin of 16 dp turned into pixels; at density 2 this is 32 px.
        title.setPadding(0, (int) (16 * getResources().getDisplayMetrics().density), 0, 0);
        parent.addView(title);
        return title;
    }

    private RadioGroup createSchemeChoice() {
        RadioGroup group = new RadioGroup(getContext());
        final List<String> names = ColorSchemes.schemeNames;
        if (defaultValuesEnabled) {
            RadioButton defaultButton = new RadioButton(getContext());
            // RadioGroup tracks its checked button by view id, so each button needs a unique one
            // for picking one to clear the others.
            defaultButton.setId(View.generateViewId());
            defaultButton.setText(getString(R.string.default_string)
                    + (TextUtils.isEmpty(defaultColorScheme) ? "" : " (" + defaultColorScheme + ")"));
            // Checked when no scheme is set, whether it is null or empty.
            defaultButton.setChecked(TextUtils.isEmpty(colorScheme));
            defaultButton.setOnClickListener(v -> {
                // Stores null, not the default scheme's name, so the item keeps following the
                // default if it changes.
                colorScheme = null;
                notifyListener();
            });
            group.addView(defaultButton);
        }
        for (final String name : names) {
            RadioButton button = new RadioButton(getContext());
            button.setId(View.generateViewId());
            button.setText(name);
            // A scheme name missing from the list leaves no button checked.
            button.setChecked(name.equals(colorScheme));
            button.setOnClickListener(v -> {
                colorScheme = name;
                notifyListener();
            });
            group.addView(button);
        }
        return group;
    }

    private View createFontSizeChoice() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        // Starts from the item's own size, then the default size, then 8.
        int shownSize = fontSize != null ? fontSize : (defaultFontSize != null ? defaultFontSize : DEFAULT_FONT_SIZE);
        // Clamped into the bar's range: a size of 40 gives progress 24 (size 30), and a size of 4
        // gives progress 0 (size 6).
        seekBar.setProgress(Math.max(0, Math.min(MAX_FONT_SIZE, shownSize) - MIN_FONT_SIZE));
        if (defaultValuesEnabled) {
            final CheckBox useDefault = new CheckBox(getContext());
            useDefault.setText(getString(R.string.default_string)
                    + (defaultFontSize == null ? "" : " (" + defaultFontSize + ")"));
            useDefault.setChecked(fontSize == null);
            // While the default is in use, the bar shows the default size but cannot be dragged.
            seekBar.setEnabled(fontSize != null);
            useDefault.setOnCheckedChangeListener((buttonView, checked) -> {
                seekBar.setEnabled(!checked);
                // Unchecking takes the size from the bar's current position; for example, progress
                // 6 gives size 12.
                fontSize = checked ? null : seekBar.getProgress() + MIN_FONT_SIZE;
                updateFontSizeLabel();
                notifyListener();
            });
            layout.addView(useDefault);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made by setProgress are ignored, so only the user's drags write
                // fontSize.
                if (fromUser) {
                    fontSize = progress + MIN_FONT_SIZE;
                    updateFontSizeLabel();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The label updates during the drag, but the listener hears about it once, when
                // the drag ends.
                notifyListener();
            }
        });
        layout.addView(seekBar);
        return layout;
    }

    private RadioGroup createFontChoice() {
        RadioGroup group = new RadioGroup(getContext());
        String[] names = getResources().getStringArray(R.array.FontArray);
        String[] paths = getResources().getStringArray(R.array.FontValues);
        for (int i = 0; i < names.length && i < paths.length; i++) {
            final TerminalFontOption option = new TerminalFontOption(names[i], paths[i]);
            RadioButton button = new RadioButton(getContext());
            button.setId(View.generateViewId());
            button.setText(option.name);
            // Matched by path, so the check depends on the stored path, not on the shown name.
            button.setChecked(font != null && option.path.equals(font.path));
            button.setOnClickListener(v -> {
                font = option;
                notifyListener();
            });
            group.addView(button);
        }
        return group;
    }

    private void updateFontSizeLabel() {
        if (fontSizeLabel == null) {
            return;
        }
        // Shows the item's own size, otherwise the default; if both are null only the title
        // remains.
        Integer shown = fontSize != null ? fontSize : defaultFontSize;
        fontSizeLabel.setText(getString(R.string.font_size_title) + (shown == null ? "" : ": " + shown));
    }

    private void notifyListener() {
        if (listener != null) {
            // Sends all three values on every change, not only the one that changed.
            listener.onFontChanged(fontSize, colorScheme, font);
        }
    }

    /**
     * Receives the chosen values: a null size or scheme means the default; the font is set only
     * in the settings.
     */
    public interface ColorSchemeListener {
        void onFontChanged(Integer fontSize, String colorScheme, TerminalFontOption font);
    }

    /**
     * A terminal font: the name shown and the asset path of its file.
     */
    public static class TerminalFontOption {
        public final String name;
        public final String path;

        public TerminalFontOption(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }
}
