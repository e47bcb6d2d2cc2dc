/*
 * Kotlin one-argument function that captures a presenter, a host, a port-forwarding rule and a
 * numeric id. When invoked, it hands them and its own Boolean argument to the presenter's
 * connectOrWarn.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.models.Host;
import kotlin.jvm.functions.Function1;

public final class PFRulesPresenterConnectCallback implements Function1 {
    /**
     * Passed to connectOrWarn unchanged, beside the host and rule.
     */
    private final long id;
    private final PFRulesPresenter presenter;
    private final Host host;
    private final IPFRule rule;

    public PFRulesPresenterConnectCallback(PFRulesPresenter pFRulesPresenter, Host host, IPFRule iPFRule, long j) {
        this.presenter = pFRulesPresenter;
        this.host = host;
        this.rule = iPFRule;
        this.id = j;
    }

    /**
     * The argument must be a Boolean or null, since any other type fails the cast with
     * ClassCastException.
     */
    @Override
    public final Object invoke(Object obj) {
        // Whatever connectOrWarn returns goes back to the Kotlin caller as is.
        return this.presenter.connectOrWarn(this.host, this.rule, this.id, (Boolean) obj);
    }
}
