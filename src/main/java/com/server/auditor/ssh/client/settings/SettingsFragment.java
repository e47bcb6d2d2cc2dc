/*
 * Hosts the settings screen across two fragments. A headless platform ScreenFragment, found or
 * added by tag in the activity's platform fragment manager, inflates the preference XML and owns
 * its list view, and this support fragment moves that view into its own FrameLayout. On first
 * attach it builds the Terminal, fingerprint, shake, Connection and Security sections on
 * categories looked up by key, and keeps the fingerprint and Security sections to route activity
 * results to them. The list is detached in onDestroyView and the screen fragment is removed in
 * onDestroy.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.f.ItemTyped;
import com.server.auditor.ssh.client.settings.terminal.gestures.FingerprintPreferences;
import com.server.auditor.ssh.client.settings.terminal.gestures.ShakePreferences;

/**
 * The settings drawer section. The platform preference screen lives in a headless platform
 * PreferenceFragment (which owns the PreferenceManager); this support fragment shows its list and
 * builds the Terminal, gesture, Connection and Security sections on its categories.
 */
public class SettingsFragment extends Fragment implements ItemTyped {

    private static final String SCREEN_TAG = "settings_preference_screen";
    /**
     * Results with this code go to the fingerprint section; every other code goes to the Security
     * section.
     */
    private static final int FINGERPRINT_SETTINGS_REQUEST_CODE = 1007;

    private FrameLayout container;
    /**
     * Also marks that the sections were built; onDestroy clears it.
     */
    private SecurityPreferences securityPreferences;
    private FingerprintPreferences fingerprintPreferences;

    /** Holds the inflated screen; it is added without a container and never shown by itself. */
    public static class ScreenFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_preferences);
        }
    }

    @Override
    public int getItemType() {
        return R.string.preferences;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        return container;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ScreenFragment screenFragment = getScreenFragment();
        // Sections are built once per instance; when the view is recreated only the list is moved
        // again.
        if (securityPreferences == null) {
            initSections(screenFragment.getPreferenceScreen());
        }
        View list = screenFragment.getView();
        // A view can have only one parent, so the list is taken out of its previous container
        // before it is added here.
        if (list.getParent() != null) {
            ((ViewGroup) list.getParent()).removeView(list);
        }
        container.addView(list);
    }

    private ScreenFragment getScreenFragment() {
        android.app.FragmentManager manager = getActivity().getFragmentManager();
        ScreenFragment screenFragment = (ScreenFragment) manager.findFragmentByTag(SCREEN_TAG);
        if (screenFragment == null) {
            screenFragment = new ScreenFragment();
            // executePendingTransactions runs the add at once, so onCreate has inflated the screen
            // and its view exists before the caller uses them.
            manager.beginTransaction().add(screenFragment, SCREEN_TAG).commit();
            manager.executePendingTransactions();
        }
        return screenFragment;
    }

    private void initSections(PreferenceScreen screen) {
        TerminalPreferences terminalPreferences = new TerminalPreferences(getActivity(),
                getFragmentManager(), category(screen, "settings_category_terminal"));
        terminalPreferences.init();

        fingerprintPreferences = new FingerprintPreferences(getActivity(),
                category(screen, "settings_category_fingerprint"));
        fingerprintPreferences.init();
        // Activities started by the section go through this fragment, so their results come back
        // to onActivityResult.
        fingerprintPreferences.setActivityLauncher(this::startActivityForResult);
        // The swipe gestures exist from Android O on; below it the whole category goes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateFingerprintState();
        } else {
            screen.removePreference(category(screen, "settings_category_fingerprint"));
        }

        new ShakePreferences(getActivity(), category(screen, "settings_category_shake")).init();
        new ConnectionPreferences(getActivity(), category(screen, "settings_category_connection")).init();

        securityPreferences = new SecurityPreferences(getActivity(),
                category(screen, "settings_category_security"));
        securityPreferences.setLauncher(this::startActivityForResult);
        securityPreferences.init();
    }

    /** The box stays on only while its stored flag is set and the accessibility service runs. */
    private void updateFingerprintState() {
        boolean stored = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(getString(R.string.settings_key_fingerprint_enable), false);
        fingerprintPreferences.setFingerprintEnabled(stored
                && FingerprintUtils.isAccessibilityServiceEnabled(getActivity()));
    }

    /**
     * Returns null when no preference has the key; the cast assumes the key names a
     * PreferenceCategory.
     */
    private static PreferenceCategory category(PreferenceScreen screen, String key) {
        return (PreferenceCategory) screen.findPreference(key);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FINGERPRINT_SETTINGS_REQUEST_CODE) {
            if (fingerprintPreferences != null) {
                // Back from the accessibility settings: turn the gestures on if the service now runs.
                fingerprintPreferences.setFingerprintEnabled(
                        FingerprintUtils.isAccessibilityServiceEnabled(getActivity()));
            }
        } else if (securityPreferences != null) {
            // Any other request code, such as one started by the Security section, is passed on
            // with its result unchanged.
            securityPreferences.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the screen fragment's list so onActivityCreated can add it to a new container.
        container.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Results arriving after this are ignored, since both checks in onActivityResult see null.
        securityPreferences = null;
        fingerprintPreferences = null;
        android.app.FragmentManager manager = getActivity().getFragmentManager();
        android.app.Fragment screenFragment = manager.findFragmentByTag(SCREEN_TAG);
        // A destroyed manager can't run transactions; commitAllowingStateLoss lets the removal go
        // through even after the activity saved its state.
        if (screenFragment != null && !manager.isDestroyed()) {
            manager.beginTransaction().remove(screenFragment).commitAllowingStateLoss();
        }
    }
}
