package com.server.auditor.ssh.client.utils.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;

/**
 * A modal spinner with a message (and optional title) that can be shown and dismissed repeatedly.
 */
public class ProgressDialogHelper {

    private final String title;
    private final String message;
    private ProgressDialog dialog;
    private Float dimAmount;

    public ProgressDialogHelper(String message) {
        this(null, message);
    }

    public ProgressDialogHelper(String title, String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * Shows a new dialog, first dismissing one still shown from an earlier call.
     */
    public void show(Context context) {
        dismiss();
        dialog = new ProgressDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        applyDimAmount();
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // The window is already gone together with its activity.
                }
            }
            dialog = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * How much the screen behind darkens, 0 (not at all) to 1 (black); kept for later shows.
     */
    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        applyDimAmount();
    }

    private void applyDimAmount() {
        if (dialog == null || dimAmount == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(dimAmount);
        }
    }
}
