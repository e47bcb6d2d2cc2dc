package com.server.auditor.ssh.client.models.viewholders;

import android.widget.TextView;

/**
 * A card row with an extra clickable info text.
 */
public class SpinnerCardViewHolder extends CardViewHolder {
    public TextView additionalInfoText;
}
