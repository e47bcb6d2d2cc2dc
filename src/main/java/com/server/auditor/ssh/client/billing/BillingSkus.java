/*
 * Holds the annual subscription product ID as a public static string that other code can read.
 */
package com.server.auditor.ssh.client.billing;

public class BillingSkus {

    public static String annualSku = "annual_v4_59.88";
}
