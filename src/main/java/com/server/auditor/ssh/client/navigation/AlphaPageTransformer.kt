/*
 * Fades ViewPager pages by distance from the centre: |position| is capped at 0.3, so alpha falls
 * from 1 at the centre to 1 - 0.3/0.42, about 0.29.
 */
package com.server.auditor.ssh.client.navigation

import android.support.v4.view.ViewPager
import android.view.View

class AlphaPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        var position = position
        val MIN_SCALE = 0.3f
        position = Math.abs(position)
        if (position >= MIN_SCALE) {
            position = MIN_SCALE
        }
        page.alpha = 1 - (position / 0.42f)
    }
}
