/*
 * SessionCreatedListener that holds one HistoryDetailsFragment and, for each call, passes that
 * fragment and the received int to HistoryDetailsFragment._lambda$NWlN1fnyP_fxQMxTnq4XY6Rel4c.
 */
package com.server.auditor.ssh.client.fragments.history;

import com.server.auditor.ssh.client.ssh.SessionCreatedListener;

public final class _$$Lambda$d$NWlN1fnyP_fxQMxTnq4XY6Rel4c implements SessionCreatedListener {
    private final HistoryDetailsFragment f$0;

    public _$$Lambda$d$NWlN1fnyP_fxQMxTnq4XY6Rel4c(HistoryDetailsFragment historyDetailsFragment) {
        this.f$0 = historyDetailsFragment;
    }

    @Override
    public final void onSessionCreated(int i) {
        HistoryDetailsFragment._lambda$NWlN1fnyP_fxQMxTnq4XY6Rel4c(this.f$0, i);
    }
}
