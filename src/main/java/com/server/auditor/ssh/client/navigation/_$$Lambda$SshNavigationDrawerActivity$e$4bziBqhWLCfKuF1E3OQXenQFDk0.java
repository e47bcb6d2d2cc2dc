/*
 * History-change listener that forwards each notification to a static method of the captured
 * CallbackRegistry.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.fragments.history.ConnectionActions;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$e$4bziBqhWLCfKuF1E3OQXenQFDk0 implements ConnectionActions.HistoryChangeListener {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity.CallbackRegistry f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$e$4bziBqhWLCfKuF1E3OQXenQFDk0(SshNavigationDrawerActivity.CallbackRegistry registry) {
      this.f$0 = registry;
   }

   public final void notifyHistoryChanged() {
      // The notification carries no arguments, so the registry is the only data passed on.
      SshNavigationDrawerActivity.CallbackRegistry._lambda$4bziBqhWLCfKuF1E3OQXenQFDk0(this.f$0);
   }
}
