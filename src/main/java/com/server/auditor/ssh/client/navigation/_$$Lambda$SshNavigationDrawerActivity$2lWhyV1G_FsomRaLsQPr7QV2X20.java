/*
 * Adapts a Kotlin one-argument function to a static SshNavigationDrawerActivity method, passing
 * the captured activity along with the argument.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.functions.Function1;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$2lWhyV1G_FsomRaLsQPr7QV2X20 implements Function1 {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$2lWhyV1G_FsomRaLsQPr7QV2X20(SshNavigationDrawerActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final Object invoke(Object value) {
      // The argument is cast to Boolean, so another type throws ClassCastException; the callee's
      // result is returned unchanged.
      return SshNavigationDrawerActivity._lambda$2lWhyV1G_FsomRaLsQPr7QV2X20(this.f$0, (Boolean)value);
   }
}
