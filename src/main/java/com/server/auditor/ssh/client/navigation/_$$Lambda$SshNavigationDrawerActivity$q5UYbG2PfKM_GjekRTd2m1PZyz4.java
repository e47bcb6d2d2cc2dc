/*
 * LiveData observer that hands each emitted value, cast to Boolean, to a static
 * SshNavigationDrawerActivity method along with the captured activity.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.Observer;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$q5UYbG2PfKM_GjekRTd2m1PZyz4 implements Observer {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$q5UYbG2PfKM_GjekRTd2m1PZyz4(SshNavigationDrawerActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final void onChanged(Object value) {
      // Null passes through the cast as null; values of another type throw ClassCastException.
      SshNavigationDrawerActivity._lambda$q5UYbG2PfKM_GjekRTd2m1PZyz4(this.f$0, (Boolean)value);
   }
}
