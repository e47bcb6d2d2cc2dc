package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;

/**
 * The two-factor authentication row of the account screen: a switch that shows whether it is on,
 * runs the Authy setup when turned on and asks for a code when turned off.
 */
public class UserProfile2faLayout extends LinearLayout {

    private static final String KEY_TWO_FACTOR_ENABLED = "settings_two_factor_enabled";

    private final SharedPreferences preferences;
    private final TwoFactorManager twoFactorManager;
    private final SwitchCompat twoFactorSwitch;

    public UserProfile2faLayout(Context context) {
        this(context, null);
    }

    public UserProfile2faLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        twoFactorManager = new TwoFactorManager(context);
        twoFactorManager.setStateListener(this::onStateChanged);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        twoFactorSwitch = new SwitchCompat(context);
        twoFactorSwitch.setText(R.string.two_factor_auth_title);
        addView(twoFactorSwitch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    /**
     * Shows the stored state without starting a flow.
     */
    public void refresh() {
        twoFactorSwitch.setOnCheckedChangeListener(null);
        twoFactorSwitch.setChecked(preferences.getBoolean(KEY_TWO_FACTOR_ENABLED, false));
        twoFactorSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
    }

    private void onSwitchChanged(CompoundButton button, boolean checked) {
        if (checked) {
            twoFactorManager.startSetup();
        } else {
            twoFactorManager.disableTwoFactor();
        }
        // Leaving a dialog without finishing the flow keeps the old state.
        twoFactorManager.setOnCancelListener(dialog -> refresh());
    }

    private void onStateChanged(boolean enabled) {
        preferences.edit().putBoolean(KEY_TWO_FACTOR_ENABLED, enabled).apply();
        refresh();
    }
}
