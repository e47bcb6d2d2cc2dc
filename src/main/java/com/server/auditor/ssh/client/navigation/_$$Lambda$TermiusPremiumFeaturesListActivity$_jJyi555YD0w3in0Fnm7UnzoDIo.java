/*
 * Click listener that passes each click and the clicked view, together with its captured activity,
 * to a static TermiusPremiumFeaturesListActivity method.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

// $FF: synthetic class
public final class _$$Lambda$TermiusPremiumFeaturesListActivity$_jJyi555YD0w3in0Fnm7UnzoDIo implements View.OnClickListener {
   // $FF: synthetic field
   private final TermiusPremiumFeaturesListActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$TermiusPremiumFeaturesListActivity$_jJyi555YD0w3in0Fnm7UnzoDIo(TermiusPremiumFeaturesListActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final void onClick(View view) {
      // Runs on the main thread for every click; the view is passed on unchanged.
      TermiusPremiumFeaturesListActivity._lambda$_jJyi555YD0w3in0Fnm7UnzoDIo(this.f$0, view);
   }
}
