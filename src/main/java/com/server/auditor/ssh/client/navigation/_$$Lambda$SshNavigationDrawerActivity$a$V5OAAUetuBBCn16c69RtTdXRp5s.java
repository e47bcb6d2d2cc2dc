/*
 * Animation update listener that hands each frame's ValueAnimator, together with the captured
 * BackStackListener, to a static method of BackStackListener.
 */
package com.server.auditor.ssh.client.navigation;

import android.animation.ValueAnimator;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$a$V5OAAUetuBBCn16c69RtTdXRp5s implements ValueAnimator.AnimatorUpdateListener {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity.BackStackListener f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$a$V5OAAUetuBBCn16c69RtTdXRp5s(SshNavigationDrawerActivity.BackStackListener listener) {
      this.f$0 = listener;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      // Called once per animation frame with the same animator, whose current animated value the
      // callee can read.
      SshNavigationDrawerActivity.BackStackListener._lambda$V5OAAUetuBBCn16c69RtTdXRp5s(this.f$0, animator);
   }
}
