/*
 * Spinner adapter for ConnectionPickerFragment items; it keeps the base card row and only fills in
 * the item's title, subtitle and a fixed host icon.
 */
package com.server.auditor.ssh.client.adapters.spinner;

import android.content.Context;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestions.picker.ConnectionPickerFragment;
import com.server.auditor.ssh.client.models.viewholders.CardViewHolder;

public class HostSpinnerAdapter extends BaseSpinnerAdapter<ConnectionPickerFragment> {
    public HostSpinnerAdapter(Context context) {
        super(context);
    }

    @Override
    protected CardViewHolder bindHolder(int position, View convertView) {
        ConnectionPickerFragment item = getItem(position);
        CardViewHolder cardViewHolder = super.bindHolder(position, convertView);

        // Passes null typed as String[] to getTitle.
        cardViewHolder.headerText.setText(item.getTitle((String[]) null));
        cardViewHolder.footerText.setText(item.getSubtitle());
        cardViewHolder.iconImage.setImageResource(R.drawable.ic_host_active);

        return cardViewHolder;
    }
}
