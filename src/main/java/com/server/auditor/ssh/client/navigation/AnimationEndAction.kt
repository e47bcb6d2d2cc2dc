/*
 * Runs a page's action after an animation ends. AnimationEndAction is a function object that
 * launches, in the given scope, the action stored at its page index in the fragment's pageTabs.
 * doOnEnd attaches any such function to an animator's end callback.
 */
package com.server.auditor.ssh.client.navigation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AnimationEndAction(
    private val fragment: TermiusTrialExpiredFragment,
    private val scope: CoroutineScope,
    private val page: Int
) : (Animator) -> Unit {
    override fun invoke(p1: Animator) {
        scope.launch { fragment.pageTabs[page].action() }
    }
}

/**
 * Runs action once the animation ends (the core-ktx helper of that name, kept local).
 */
internal fun Animator.doOnEnd(action: (Animator) -> Unit) {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            action(animation)
        }
    })
}
