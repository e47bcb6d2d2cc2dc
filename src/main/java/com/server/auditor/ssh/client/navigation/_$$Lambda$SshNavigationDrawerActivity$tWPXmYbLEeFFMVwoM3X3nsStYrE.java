/*
 * Stateless change listener shared through its single INSTANCE, forwarding each notification to a
 * static SshNavigationDrawerActivity method that takes no arguments.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.fragments.changes.ChangesNotifier;

// $FF: synthetic class
public final class _$$Lambda$SshNavigationDrawerActivity$tWPXmYbLEeFFMVwoM3X3nsStYrE implements ChangesNotifier.ChangeListener {
   /**
    * It captures nothing, so one shared object serves every registration; the private constructor
    * keeps it the only instance.
    */
   public static final _$$Lambda$SshNavigationDrawerActivity$tWPXmYbLEeFFMVwoM3X3nsStYrE INSTANCE = new _$$Lambda$SshNavigationDrawerActivity$tWPXmYbLEeFFMVwoM3X3nsStYrE();

   // $FF: synthetic method
   private _$$Lambda$SshNavigationDrawerActivity$tWPXmYbLEeFFMVwoM3X3nsStYrE() {
   }

   @Override
   public final void notifyChanges() {
      SshNavigationDrawerActivity._lambda$tWPXmYbLEeFFMVwoM3X3nsStYrE();
   }
}
