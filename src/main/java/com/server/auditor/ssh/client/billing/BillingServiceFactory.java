/*
 * Every call builds a new BillingServiceImpl bound to the given activity.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;

public final class BillingServiceFactory {
    public static BillingService create(Activity activity) {
        return new BillingServiceImpl(activity);
    }
}
