/*
 * Reads the terminal's gesture, volume key, shake, bell, sleep, tab and style preferences once and
 * keeps them as fixed values. Each getter returns the value cached in the constructor, so a
 * preference changed later is only seen by a new instance. The shake sensitivity is turned from
 * the stored slider value into a scaled number during construction.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;

import com.valmenex.terminal.TerminalAction;

public class TerminalSettings {

    private boolean additionalPopupShowing;

    /**
     * Each action is built from a stored string, with "Disabled" used when the key is absent.
     */
    private TerminalAction fingerprintUpAction;
    private TerminalAction fingerprintDownAction;
    private TerminalAction fingerprintLeftAction;
    private TerminalAction fingerprintRightAction;
    private TerminalAction volumeUpAction;
    private TerminalAction volumeDownAction;
    private TerminalAction shakeAction;
    private String terminalTabsSetting;

    private double shakeSensitivity;
    private boolean preventSleeping;
    private boolean bellEnabled;
    private boolean bellVibration;
    private boolean bellSound;

    private String terminalStyle;

    public TerminalSettings(SharedPreferences preferences) {
        // These starting values are replaced by the preference reads at the end of the
        // constructor.
        bellEnabled = false;
        bellVibration = false;
        bellSound = false;

        fingerprintUpAction = new TerminalAction(preferences.getString("fingerprintUp", "Disabled"));
        fingerprintDownAction = new TerminalAction(preferences.getString("fingerprintDown", "Disabled"));
        fingerprintLeftAction = new TerminalAction(preferences.getString("fingerprintLeft", "Disabled"));
        fingerprintRightAction = new TerminalAction(preferences.getString("fingerprintRight", "Disabled"));
        volumeUpAction = new TerminalAction(preferences.getString("volumeUp", "Disabled"));
        volumeDownAction = new TerminalAction(preferences.getString("volumeDown", "Disabled"));
        shakeAction = new TerminalAction(preferences.getString("shake_action", "Disabled"));
        // Stored as an int but widened to a double, so the division below is not integer division.
        double last = preferences.getInt("shake_sensitivity", 50);
        // Values under 1, including 0 and negatives, are raised to 1 before scaling.
        if (last < 1) {
            last = 1;
        }
        // Inverts and scales the slider: 50 gives 71 / 100 * 5.4 = 3.834, 100 gives 1.134 and 1
        // gives 6.48, so a higher setting yields a smaller number.
        last = (101 - last + 20) / 100 * 5.4;
        shakeSensitivity = last;
        preventSleeping = preferences.getBoolean("preventSleeping", false);
        additionalPopupShowing = preferences.getBoolean("additional_popup_showing_settings", true);
        // Each of the bell options is on by default when its key is absent.
        bellEnabled = preferences.getBoolean("bell_settings", true);
        bellVibration = preferences.getBoolean("bell_vibration", true);
        bellSound = preferences.getBoolean("bell_sound", true);
        terminalTabsSetting = preferences.getString("terminal_tabs_settings", "show_always");
        terminalStyle = preferences.getString("terminal_style_setting", "Material Light");
    }

    public TerminalAction getFingerprintUpAction() {
        return fingerprintUpAction;
    }

    public TerminalAction getFingerprintDownAction() {
        return fingerprintDownAction;
    }

    public TerminalAction getFingerprintLeftAction() {
        return fingerprintLeftAction;
    }

    public TerminalAction getFingerprintRightAction() {
        return fingerprintRightAction;
    }

    public TerminalAction getVolumeUpAction() {
        return volumeUpAction;
    }

    public TerminalAction getVolumeDownAction() {
        return volumeDownAction;
    }

    public TerminalAction getShakeAction() {
        return shakeAction;
    }

    public double getShakeSensitivity() {
        return shakeSensitivity;
    }

    public boolean isPreventSleeping() {
        return preventSleeping;
    }

    public boolean isBellEnabled() {
        return bellEnabled;
    }

    public boolean isBellVibration() {
        return bellVibration;
    }

    public boolean isBellSound() {
        return bellSound;
    }

    public String getTerminalStyle() {
        return terminalStyle;
    }

    public boolean isAdditionalPopupShowing() {
        return additionalPopupShowing;
    }

}
