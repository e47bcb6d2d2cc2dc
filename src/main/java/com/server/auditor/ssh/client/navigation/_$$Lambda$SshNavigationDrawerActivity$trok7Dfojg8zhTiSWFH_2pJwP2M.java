/*
 * Floating action menu toggle listener that forwards the opened flag and the captured activity to
 * a static SshNavigationDrawerActivity method.
 */
package com.server.auditor.ssh.client.navigation;

import com.github.clans.fab.FloatingActionMenu;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$trok7Dfojg8zhTiSWFH_2pJwP2M implements FloatingActionMenu.OnMenuToggleListener {
   // $FF: synthetic field
   private final SshNavigationDrawerActivity f$0;

   // $FF: synthetic method
   public _$$Lambda$SshNavigationDrawerActivity$trok7Dfojg8zhTiSWFH_2pJwP2M(SshNavigationDrawerActivity activity) {
      this.f$0 = activity;
   }

   @Override
   public final void onMenuToggle(boolean opened) {
      // opened is true when the menu opens and false when it closes.
      SshNavigationDrawerActivity._lambda$trok7Dfojg8zhTiSWFH_2pJwP2M(this.f$0, opened);
   }
}
