/*
 * LiveData observer that casts each region value it receives to String and passes it, with its
 * fragment, to the import fragment's static region-changed handler.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

public final class RegionChangedObserver implements Observer {

    private final AwsImportFragment fragment;

    public RegionChangedObserver(AwsImportFragment awsImportFragment) {
        this.fragment = awsImportFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        AwsImportFragment.lambdaRegionChanged(this.fragment, (String) obj);
    }
}
