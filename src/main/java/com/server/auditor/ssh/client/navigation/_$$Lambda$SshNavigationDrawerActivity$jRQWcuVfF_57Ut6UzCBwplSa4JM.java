/*
 * LiveData observer that casts each emitted value to Boolean and forwards it, together with the
 * captured activity, to a static SshNavigationDrawerActivity method.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.Observer;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$jRQWcuVfF_57Ut6UzCBwplSa4JM implements Observer {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$jRQWcuVfF_57Ut6UzCBwplSa4JM(SshNavigationDrawerActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final void onChanged(Object value) {
      // A null value passes the cast unchanged, while any non-Boolean value throws
      // ClassCastException.
      SshNavigationDrawerActivity._lambda$jRQWcuVfF_57Ut6UzCBwplSa4JM(this.f$0, (Boolean)value);
   }
}
