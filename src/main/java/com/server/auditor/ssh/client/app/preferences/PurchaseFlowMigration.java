/*
 * When the purchase-test flag is stored as true, the purchase flow type is set to "a_type". A
 * missing flag reads as false, so nothing is written.
 */
package com.server.auditor.ssh.client.app.preferences;

import android.content.SharedPreferences;

public class PurchaseFlowMigration implements Migration {


    @Override
    public void migrate(SharedPreferences sharedPreferences) {
        if (sharedPreferences.getBoolean("key_should_init_purchase_test", false)) {
            sharedPreferences
                    .edit()
                    .putString("key_purchase_flow_a_b_type", "a_type")
                    .apply();

        }
    }
}
