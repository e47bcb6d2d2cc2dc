/*
 * Runnable that calls a static SshNavigationDrawerActivity method with the captured activity each
 * time it runs.
 */
package com.server.auditor.ssh.client.navigation;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$Q7aCGtqU5QsCgD1fCL1qs2872F4 implements Runnable {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$Q7aCGtqU5QsCgD1fCL1qs2872F4(SshNavigationDrawerActivity activity) {
      // The activity stays referenced while this runnable is queued or stored.
      this.f$0 = activity;
   }

   @Override
   public final void run() {
      SshNavigationDrawerActivity._lambda$Q7aCGtqU5QsCgD1fCL1qs2872F4(this.f$0);
   }
}
