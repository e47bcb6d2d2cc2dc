/*
 * Click listener that passes each click, with the clicked view, to the static region handler of
 * the AWS import fragment it was created for.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.view.View;

public final class RegionClickListener implements View.OnClickListener {

    private final AwsImportFragment fragment;

    public RegionClickListener(AwsImportFragment awsImportFragment) {
        this.fragment = awsImportFragment;
    }

    @Override
    public final void onClick(View view) {
        AwsImportFragment.lambdaRegionClicked(this.fragment, view);
    }
}
