/*
 * Passes each value a LiveData observer receives to the AWS import fragment: the value is cast to
 * String and given, with the fragment, to its static access-key handler.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

public final class AccessKeyChangedObserver implements Observer {

    private final AwsImportFragment fragment;

    public AccessKeyChangedObserver(AwsImportFragment awsImportFragment) {
        this.fragment = awsImportFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        AwsImportFragment.lambdaAccessKeyChanged(this.fragment, (String) obj);
    }
}
