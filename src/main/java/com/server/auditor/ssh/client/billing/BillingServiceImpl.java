package com.server.auditor.ssh.client.billing;

import android.app.Activity;

/**
 * The store billing the app uses: Google Play through SubscriptionBillingManager2. When Play
 * billing is unavailable, isStoreAvailable, isReady and hasActiveSubscription answer false, so no
 * purchase starts and nothing is sent to the server; the plan itself only ever comes from the
 * server.
 */
class BillingServiceImpl extends SubscriptionBillingManager2 {

    BillingServiceImpl(Activity activity) {
        super(activity);
    }
}
