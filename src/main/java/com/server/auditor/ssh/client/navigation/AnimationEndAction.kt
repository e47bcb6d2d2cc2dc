package com.server.auditor.ssh.client.navigation

import android.animation.Animator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AnimationEndAction(
    private val fragment: TermiusTrialExpiredFragment,
    private val scope: CoroutineScope,
    private val page: Int
) : (Animator) -> Unit {
    override fun invoke(p1: Animator) {
        // Runs the action of the page this animation was started for, dispatched on the scope's
        // main dispatcher.
        scope.launch { fragment.pageTabs[page].action() }
    }
}
