/*
 * LiveData observer that casts each emitted value to Boolean and passes it, with the captured
 * activity, to a static SshNavigationDrawerActivity method.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.Observer;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$jJI3SzjseXZaQDxViduPCez4Zf8 implements Observer {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$jJI3SzjseXZaQDxViduPCez4Zf8(SshNavigationDrawerActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final void onChanged(Object value) {
      // A null emission survives the cast as null; a non-Boolean value throws ClassCastException.
      SshNavigationDrawerActivity._lambda$jJI3SzjseXZaQDxViduPCez4Zf8(this.f$0, (Boolean)value);
   }
}
