/*
 * Click listener that forwards each click, with the clicked view, to a static method of the
 * activity it was built with.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$6OrVG9__htj4AFaUYTbfiUOiFfA implements View.OnClickListener {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$6OrVG9__htj4AFaUYTbfiUOiFfA(SshNavigationDrawerActivity activity) {
      // The activity stays referenced for as long as this listener is registered.
      this.f$0 = activity;
   }

   @Override
   public final void onClick(View view) {
      SshNavigationDrawerActivity._lambda$6OrVG9__htj4AFaUYTbfiUOiFfA(this.f$0, view);
   }
}
