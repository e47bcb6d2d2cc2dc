package com.server.auditor.ssh.client.ssh.terminal;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.annotation.TargetApi;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.TerminalEvent;

/**
 * The app's accessibility service (see FingerprintUtils): passes swipes on the fingerprint sensor
 * to the terminal screen while the fingerprint gestures setting is on.
 */
@TargetApi(Build.VERSION_CODES.O)
public class FingerprintGestureService extends AccessibilityService {

    private final FingerprintGestureController.FingerprintGestureCallback callback =
            new FingerprintGestureController.FingerprintGestureCallback() {
                @Override
                public void onGestureDetected(int gesture) {
                    if (PreferenceManager.getDefaultSharedPreferences(FingerprintGestureService.this)
                            .getBoolean(getString(R.string.settings_key_fingerprint_enable), false)) {
                        BusProvider.getInstance().post(new TerminalEvent(gesture));
                    }
                }
            };

    @Override
    protected void onServiceConnected() {
        getFingerprintGestureController().registerFingerprintGestureCallback(callback, null);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
