/*
 * Pull-to-refresh listener. Each refresh gesture calls the buckets fragment's static reload
 * handler for the fragment captured when the listener was constructed.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

public final class ReloadRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final AwsBucketsFragment fragment;

    public ReloadRefreshListener(AwsBucketsFragment awsBucketsFragment) {
        this.fragment = awsBucketsFragment;
    }

    @Override
    public final void onRefresh() {
        AwsBucketsFragment.lambdaReloadBuckets(this.fragment);
    }
}
