/*
 * Click listener that forwards each click, with the clicked view, to a static
 * TermiusPremiumFeaturesListActivity method, keeping the activity it was built with.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

// $FF: synthetic class
public final class _$$Lambda$TermiusPremiumFeaturesListActivity$WvEcHZvJ_u4PnFCgyfQs7XwvFuw implements View.OnClickListener {
   // $FF: synthetic field
   private final TermiusPremiumFeaturesListActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$TermiusPremiumFeaturesListActivity$WvEcHZvJ_u4PnFCgyfQs7XwvFuw(TermiusPremiumFeaturesListActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final void onClick(View view) {
      // The view system calls this on the main thread once per click.
      TermiusPremiumFeaturesListActivity._lambda$WvEcHZvJ_u4PnFCgyfQs7XwvFuw(this.f$0, view);
   }
}
