package com.server.auditor.ssh.client.fragments.portforwarding;

import android.view.View;

/**
 * Bound to one view holder and its rule-select listener, and passes both with the clicked view to
 * onItemClicked.
 */
public final class PFRuleViewHolderClickListener2 implements View.OnClickListener {
    private final PFRulesAdapter.OnRuleSelectListener listener;
    private final PFRulesAdapter.PFRuleViewHolder viewHolder;

    public PFRuleViewHolderClickListener2(PFRulesAdapter.PFRuleViewHolder pFRuleViewHolder, PFRulesAdapter.OnRuleSelectListener onRuleSelectListener) {
        this.viewHolder = pFRuleViewHolder;
        this.listener = onRuleSelectListener;
    }

    @Override
    public final void onClick(View view) {
        this.viewHolder.onItemClicked(this.listener, view);
    }
}
