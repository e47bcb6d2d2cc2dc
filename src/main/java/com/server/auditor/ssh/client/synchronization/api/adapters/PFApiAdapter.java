package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;

/**
 * Local changes to port forwarding rules: new and edited rows are marked changed and deleted rows
 * are marked deleted (or removed when the server never saw them) until the next bulk sync.
 */
public class PFApiAdapter extends ApiAdapterAbstract<RuleDBModel, RuleBulk> {

    public PFApiAdapter(PFRulesDBAdapter adapter) {
        setDBAdapter(adapter);
        setToApiConverter(RuleBulk.REMOTE_CREATOR::createItem);
    }
}
