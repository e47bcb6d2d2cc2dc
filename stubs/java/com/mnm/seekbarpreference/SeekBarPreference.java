package com.mnm.seekbarpreference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// Stand-in for the seek-bar preference snippet: a platform Preference whose row shows a SeekBar between two labels and persists the chosen int.
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int minValue;
    private int maxValue = 100;
    private int currentValue;
    private String minLabel = "";
    private String maxLabel = "";
    private String valueText = "";
    private TextView valueView;
    private OnSeekBarListener listener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinLabel(String minLabel) {
        this.minLabel = minLabel;
    }

    public void setMaxLabel(String maxLabel) {
        this.maxLabel = maxLabel;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
        if (valueView != null) {
            valueView.setText(valueText);
        }
    }

    public void setOnSeekBarChangeListener(OnSeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object onGetDefaultValue(android.content.res.TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int fallback = defaultValue instanceof Integer ? (Integer) defaultValue : 0;
        currentValue = restorePersistedValue ? getPersistedInt(fallback) : fallback;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View titleRow = super.onCreateView(parent);
        currentValue = getPersistedInt(currentValue);
        Context context = getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleRow);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setText(valueText);
        layout.addView(valueView);

        LinearLayout barRow = new LinearLayout(context);
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        barRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView minView = new TextView(context);
        minView.setText(minLabel);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        TextView maxView = new TextView(context);
        maxView.setText(maxLabel);
        barRow.addView(minView);
        barRow.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        barRow.addView(maxView);
        layout.addView(barRow);
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int value = progress + minValue;
        if (!callChangeListener(value)) {
            seekBar.setProgress(currentValue - minValue);
            return;
        }
        currentValue = value;
        persistInt(value);
        if (listener != null) {
            listener.onSeekBarListener(value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
