package com.server.auditor.ssh.client.navigation;

import android.view.View;

// $FF: synthetic class
public final class _$$Lambda$TermiusTabStrip$u7sh7tq8QM98h648mxyYQ_JCN80 implements View.OnClickListener {
   // $FF: synthetic field
   private final TermiusTabStrip f$0;
   // $FF: synthetic field
   private final int f$1;

   // $FF: synthetic method
   public _$$Lambda$TermiusTabStrip$u7sh7tq8QM98h648mxyYQ_JCN80(TermiusTabStrip strip, int position) {
      // The position is fixed at construction and passed with every click handled by this
      // listener.
      this.f$0 = strip;
      this.f$1 = position;
   }

   @Override
   public final void onClick(View view) {
      TermiusTabStrip._lambda$u7sh7tq8QM98h648mxyYQ_JCN80(this.f$0, this.f$1, view);
   }
}
