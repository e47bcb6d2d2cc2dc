/*
 * Forwards ViewPager callbacks to TermiusTrialExpiredFragment. Scrolling drives the fragment's
 * page recolouring. The first time the last page is selected, it logs the page count and sends an
 * analytics event, guarded by the fragment's lastPageHinted flag.
 */
package com.server.auditor.ssh.client.navigation

import android.support.v4.view.ViewPager
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager

class PageChangeListener(
    private val pageAdapter: TermiusTrialExpiredFragment.PageAdapter,
    private val fragment: TermiusTrialExpiredFragment
) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(p0: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Rounds to the nearer page: position 1 with offset 0.6 gives 2.1, truncated to 2, so
        // colours switch once a swipe passes halfway.
        fragment.updatePageColors((position + positionOffset + 0.5f).toInt())
    }
    override fun onPageSelected(position: Int) {
        if (position == pageAdapter.getCount() - 1 && fragment.lastPageHinted.not()) {
            fragment.lastPageHinted = true
            timber.log.Timber.d(
                "--- onPageSelected: %s count: %s",
                position,
                fragment.view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.adapter!!.getCount()
            )
            AnalyticsManager.getInstance().sendLastPlanPageReachedEvent()
        }
    }

}
