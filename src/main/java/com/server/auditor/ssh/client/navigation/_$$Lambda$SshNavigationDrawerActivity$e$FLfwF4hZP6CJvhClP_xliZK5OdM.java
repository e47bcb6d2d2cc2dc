/*
 * Host-change listener that passes the changed host id and the captured CallbackRegistry to a
 * static CallbackRegistry method.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.fragments.hosts.HostsNotifier;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$e$FLfwF4hZP6CJvhClP_xliZK5OdM implements HostsNotifier.HostsChangeListener {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity.CallbackRegistry f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$e$FLfwF4hZP6CJvhClP_xliZK5OdM(SshNavigationDrawerActivity.CallbackRegistry registry) {
      this.f$0 = registry;
   }

   @Override
   public final void notifyHostsChanged(Long hostId) {
      // hostId is a boxed Long and is passed on as received, including null.
      SshNavigationDrawerActivity.CallbackRegistry._lambda$FLfwF4hZP6CJvhClP_xliZK5OdM(this.f$0, hostId);
   }
}
