/*
 * Callback pair that billing services report to through addListener: one call for a state change,
 * one for a failure.
 */
package com.server.auditor.ssh.client.billing;

public interface BillingListener {

    void onStateChanged();

    void onFailure();
}
