/*
 * Forwards each checked-state change of a compound button to the import fragment's static save
 * handler. It passes the button and the new checked flag along with the fragment it holds.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.widget.CompoundButton;

public final class SaveCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final AwsImportFragment fragment;

    public SaveCheckedChangeListener(AwsImportFragment awsImportFragment) {
        this.fragment = awsImportFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        AwsImportFragment.lambdaSaveChecked(this.fragment, compoundButton, z);
    }
}
