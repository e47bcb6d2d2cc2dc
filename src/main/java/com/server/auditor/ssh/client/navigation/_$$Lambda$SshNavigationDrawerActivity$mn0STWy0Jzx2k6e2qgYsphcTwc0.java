/*
 * LiveData observer forwarding each emitted value, cast to Boolean, and the captured activity to a
 * static SshNavigationDrawerActivity method.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.Observer;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$mn0STWy0Jzx2k6e2qgYsphcTwc0 implements Observer {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$mn0STWy0Jzx2k6e2qgYsphcTwc0(SshNavigationDrawerActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final void onChanged(Object value) {
      // The cast lets null through but throws ClassCastException for any value that is not a
      // Boolean.
      SshNavigationDrawerActivity._lambda$mn0STWy0Jzx2k6e2qgYsphcTwc0(this.f$0, (Boolean)value);
   }
}
