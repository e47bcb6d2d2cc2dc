/*
 * Click listener that passes each click, with the clicked view, to the static import handler of
 * the AWS import fragment it was built with.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.view.View;

public final class ImportClickListener implements View.OnClickListener {

    private final AwsImportFragment fragment;

    public ImportClickListener(AwsImportFragment awsImportFragment) {
        this.fragment = awsImportFragment;
    }

    @Override
    public final void onClick(View view) {
        AwsImportFragment.lambdaImportClicked(this.fragment, view);
    }
}
