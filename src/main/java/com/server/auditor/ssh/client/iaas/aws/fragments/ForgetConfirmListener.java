/*
 * Dialog button listener that forwards each click, with the dialog and the clicked button's which
 * code, to the buckets fragment's static forget-confirmed handler for the fragment held in its
 * final field.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.content.DialogInterface;

public final class ForgetConfirmListener implements DialogInterface.OnClickListener {

    private final AwsBucketsFragment fragment;

    public ForgetConfirmListener(AwsBucketsFragment awsBucketsFragment) {
        this.fragment = awsBucketsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AwsBucketsFragment.lambdaForgetConfirmed(this.fragment, dialogInterface, which);
    }
}
