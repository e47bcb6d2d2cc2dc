package com.server.auditor.ssh.client.models.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one spinner card row, kept as the row's tag.
 */
public class CardViewHolder {
    public TextView headerText;
    public TextView footerText;
    public ImageView iconImage;
}
