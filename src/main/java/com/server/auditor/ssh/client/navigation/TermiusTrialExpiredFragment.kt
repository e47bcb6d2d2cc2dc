/*
 * Shows a plan-choice screen: a ViewPager of plan pages built from NavigationItem entries, with
 * the tab strip, header, pager, bottom sheet and status bar recoloured for each page.
 * onViewCreated builds pageTabs, wires the adapter, page transformer and PageChangeListener,
 * applies the start page's colours, observes view-model LiveData and only then starts billing.
 * Scrolling calls updatePageColors, which animates stored colour fields towards the new page's
 * colours and then runs that page's action to toggle plan groups and buttons. Billing state flows
 * through onStateChanged into view-model text values, whose observers rebuild the monthly and
 * yearly buttons and footers.
 */
package com.server.auditor.ssh.client.navigation

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.button.MaterialButton
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponent as SAFactory
import com.server.auditor.ssh.client.app.preferences.ChoosePlanExperimentMigration
import com.server.auditor.ssh.client.billing.BillingListener
import com.server.auditor.ssh.client.billing.SubscriptionBillingManager
import com.server.auditor.ssh.client.utils.analytics.AnalyticsManager
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Implements BillingListener so the SubscriptionBillingManager created in initBilling can report
 * price state changes and failures back to this fragment.
 */
class TermiusTrialExpiredFragment : Fragment(), BillingListener {

    /**
     * Set in onCreateView from the activity's ViewModelProviders, so it is shared with the host
     * activity. It stays uninitialised when no activity is attached, and any later access would
     * then throw.
     */
    private lateinit var viewModel: TermiusTrialExpiredViewModel
    /**
     * Null until initBilling runs with an attached activity. While it is null, the purchase click
     * handlers and onStateChanged do nothing.
     */
    private var billingManager: SubscriptionBillingManager? = null

    /**
     * Set by PageChangeListener the first time the last page is selected, so the analytics event
     * fires at most once per fragment instance.
     */
    internal var lastPageHinted = false
    /**
     * Pages in display order. The list is shared with PageAdapter, the tab strip and
     * AnimationEndAction, which all index it by page number.
     */
    internal val pageTabs = ArrayList<NavigationItem>()
    /**
     * Index of the page whose colours were last applied; -1 means none yet, so the first
     * updatePageColors call always proceeds.
     */
    internal var currentPage = -1
    /**
     * Each colour field holds the last target colour of one recoloured view and is the start value
     * of the next colour animation; -1 is only a placeholder before the first page is applied.
     */
    private var tabStripColor = -1
    private var tabShadowColor = -1
    private var headerTitleColor = -1
    private var pagerColor = -1
    private var bottomSheetColor = -1
    private var bottomSheetShadowColor = -1

    /**@property firstPageShown - use to control initial page settings*/
    private var firstPageShown = true

    /**
     * Builds a two-line label, with the price at 18sp and the per-month text at 12sp, and sets it
     * on the monthly button; a null price falls back to a string resource. For example, a price of
     * "$9.99" gives an 18sp span over [0,5) and a 12sp span from 5 to the end, which includes the
     * newline.
     */
    private fun bindMonthlyPlan(monthlyPrice: String?) {
        val priceText = monthlyPrice ?: getString(R.string.premium_price_plan_monthly_button_text_price)
        val perMonth = getString(R.string.premium_price_plan_button_per_month)
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(priceText)
            .append("\n")
        spannableStringBuilder.setSpan(
            AbsoluteSizeSpan(18, true),
            0,
            priceText.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableStringBuilder.append(perMonth)
        spannableStringBuilder.setSpan(
            AbsoluteSizeSpan(12, true),
            priceText.length,
            spannableStringBuilder.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        view!!.findViewById<MaterialButton>(R.id.monthly_subscription)!!.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
        // A purchase starts only when the manager reports isSubscribed, holds no token and has a
        // non-empty monthly price text. The selected plan is stored in the view model before
        // purchase is called.
        view!!.findViewById<MaterialButton>(R.id.monthly_subscription)!!.setOnClickListener {
            billingManager?.let { billingManager ->
                if (billingManager.isSubscribed()) {
                    val token = billingManager.getToken()
                    if (token.isNullOrEmpty()) {
                        val text = billingManager.getPriceText("monthly")
                        if (!text.isNullOrEmpty()) {
                            viewModel.setSelectedPlan("monthly")
                            billingManager.purchase("monthly")
                        }
                    }
                }
            }

        }
    }

    /**
     * Toggles the light-status-bar flag on the decor view. The flag exists only from API 23, so
     * older devices are left unchanged. When disabling, xor is applied only if the bit is already
     * set, so it clears the bit and never sets it.
     */
    private fun setLightStatusBar(enabled: Boolean) {
        val activity = activity
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            var flags = window.decorView.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = if (enabled) {
                    flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    if (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0) {
                        flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    } else {
                        flags
                    }
                }
                window.decorView.systemUiVisibility = flags
            }
        }
    }

    /**
     * Recolours the screen for page, ignoring the page already applied and any index past the end
     * of pageTabs. The first call sets colours and runs the page action directly. Later calls
     * animate from the stored colours over 300 ms and run the page action when the animation set
     * ends.
     */
    internal fun updatePageColors(page: Int) {
        if (currentPage == page) return
        if (page < pageTabs.size) {
            // currentPage is updated before the context check, so a call made without a context
            // still marks the page as current.
            currentPage = page
            val context = context ?: return
            // Hidden on every page change; updatePremiumSlideAsCurrent shows it again when the
            // premium page's action runs.
            view!!.findViewById<View>(R.id.bottom_semitransparent_gradient)!!.visibility = View.GONE
            val navigationItem = pageTabs[page]
            // NavigationItem fields are used here as colour resource ids: iconRes for the tab
            // strip, badgeRes for the tab shadow, colorRes for the header title, textColorRes for
            // the pager, order for the bottom sheet and type for its shadow.
            val currentPageTabStripColor = ContextCompat.getColor(context, navigationItem.iconRes)
            val currentPageShadowColor = ContextCompat.getColor(context, navigationItem.badgeRes)
            val currentPageHeaderTitleColor = ContextCompat.getColor(context, navigationItem.colorRes)
            val currentPagePagerColor = ContextCompat.getColor(context, navigationItem.textColorRes)
            val currentBottomSheetColor = ContextCompat.getColor(context, navigationItem.order)
            val currentBottomSheetShadowColor = ContextCompat.getColor(context, navigationItem.type)

            if (firstPageShown) {
                applyTabStripColor(currentPageTabStripColor)
                // The item's isEnabled flag decides whether the light-status-bar flag is set for
                // this page.
                setLightStatusBar(navigationItem.isEnabled)
                applyTabShadowColor(currentPageShadowColor)
                applyHeaderTitleColor(currentPageHeaderTitleColor)
                applyPagerColor(currentPagePagerColor)
                applyBottomSheetColor(currentBottomSheetColor)
                applyBottomSheetShadowColor(currentBottomSheetShadowColor)
                navigationItem.action()
                // Cleared after the first page so that every later page change animates.
                firstPageShown = false
            } else {
                // ArgbEvaluator blends each colour channel separately, so the midpoint is an even
                // mix of the two colours rather than a numeric midpoint of the packed ints.
                val stripColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), tabStripColor, currentPageTabStripColor)
                val shadowColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), tabShadowColor, currentPageShadowColor)
                val headerTitleColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), headerTitleColor, currentPageHeaderTitleColor)
                val pagerColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), pagerColor, currentPagePagerColor)
                val bottomSheetAnimator = ValueAnimator.ofObject(ArgbEvaluator(), bottomSheetColor, currentBottomSheetColor)
                val bottomSheetShadowAnimator = ValueAnimator.ofObject(ArgbEvaluator(), bottomSheetShadowColor, currentBottomSheetShadowColor)

                stripColorAnimator.addUpdateListener { animator -> applyTabStripColor(animator.animatedValue as Int) }
                // The status-bar icon style switches only when the strip animation finishes, not
                // partway through the fade.
                stripColorAnimator.doOnEnd { setLightStatusBar(navigationItem.isEnabled) }
                shadowColorAnimator.addUpdateListener { animator -> applyTabShadowColor(animator.animatedValue as Int) }
                headerTitleColorAnimator.addUpdateListener { animator -> applyHeaderTitleColor(animator.animatedValue as Int) }
                pagerColorAnimator.addUpdateListener { animator -> applyPagerColor(animator.animatedValue as Int) }
                bottomSheetAnimator.addUpdateListener { animator -> applyBottomSheetColor(animator.animatedValue as Int) }
                bottomSheetShadowAnimator.addUpdateListener { animator -> applyBottomSheetShadowColor(animator.animatedValue as Int) }

                // A new scope on the main dispatcher with its own Job is created for each page
                // change and handed to AnimationEndAction, which uses it to run the page action
                // once the set ends.
                val scope = CoroutineScope(
                    context = Dispatchers.Main + Job()
                )

                val animatorSet = AnimatorSet()
                // The set's duration overrides each child animator's duration, so all six colours
                // fade together over 300 ms.
                animatorSet.setDuration(300L)
                animatorSet.playTogether(
                    stripColorAnimator,
                    headerTitleColorAnimator,
                    pagerColorAnimator,
                    shadowColorAnimator,
                    bottomSheetAnimator,
                    bottomSheetShadowAnimator
                )
                animatorSet.doOnEnd(AnimationEndAction(this, scope, page))

                animatorSet.start()
            }

            // The targets are stored immediately, so a page change that arrives mid-animation
            // starts from these colours rather than from the blend on screen.
            tabStripColor = currentPageTabStripColor
            tabShadowColor = currentPageShadowColor
            headerTitleColor = currentPageHeaderTitleColor
            pagerColor = currentPagePagerColor
            bottomSheetColor = currentBottomSheetColor
            bottomSheetShadowColor = currentBottomSheetShadowColor
        }
    }

    /**
     * Uses the same two-size label layout as bindMonthlyPlan for the yearly button, with its own
     * fallback string. Its click path checks the same billing conditions, then records and
     * purchases the yearly plan.
     */
    private fun bindYearlyPlan(yearlyPrice: String?) {
        val perMonth = getString(R.string.premium_price_plan_button_per_month)
        val priceText = yearlyPrice ?: getString(R.string.premium_price_plan_yearly_button_text_price)
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(priceText)
            .append("\n")
        spannableStringBuilder.setSpan(
            AbsoluteSizeSpan(18, true),
            0,
            priceText.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableStringBuilder.append(perMonth)
        spannableStringBuilder.setSpan(
            AbsoluteSizeSpan(12, true),
            priceText.length,
            spannableStringBuilder.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        view!!.findViewById<MaterialButton>(R.id.yearly_subscription)!!.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
        view!!.findViewById<MaterialButton>(R.id.yearly_subscription)!!.setOnClickListener {
            billingManager?.let { billingManager ->
                if (billingManager.isSubscribed()) {
                    val token = billingManager.getToken()
                    if (token.isNullOrEmpty()) {
                        val text = billingManager.getPriceText("yearly")
                        if (!text.isNullOrEmpty()) {
                            viewModel.setSelectedPlan("yearly")
                            billingManager.purchase("yearly")
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one colour to the tab strip, the header background and, from API 21, the window's
     * status bar.
     */
    private fun applyTabStripColor(color: Int) {
        view!!.findViewById<TermiusTabStrip>(R.id.tab_strip)!!.setBackgroundColor(color)
        view!!.findViewById<View>(R.id.header_background_view)!!.setBackgroundColor(color)
        applyStatusBarColor(color)
    }

    private fun applyTabShadowColor(color: Int) {
        view!!.findViewById<TermiusTabStrip>(R.id.tab_strip)!!.setShadowColor(color)
    }

    private fun applyHeaderTitleColor(color: Int) {
        view!!.findViewById<AppCompatTextView>(R.id.header_title)!!.setTextColor(color)
    }

    private fun applyPagerColor(color: Int) {
        view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.setBackgroundColor(color)
    }

    private fun applyBottomSheetColor(color: Int) {
        view!!.findViewById<ConstraintLayout>(R.id.bottom_sheet_container)!!.setBackgroundColor(color)
    }

    private fun applyBottomSheetShadowColor(color: Int) {
        view!!.findViewById<View>(R.id.bottom_sheet_container_shadow)!!.setBackgroundColor(color)
    }

    /**
     * Appends pages in the order Basic (only when showBasicPlan), Premium, Team, so Premium is at
     * index 1 or 0 and Team is always last. Each item carries the fragment class that PageAdapter
     * instantiates and an action reference that updatePageColors or AnimationEndAction runs when
     * that page becomes current.
     */
    private fun buildPageTabs() {
        if (viewModel.showBasicPlan) {
            pageTabs.add(
                NavigationItem(
                    getString(R.string.choose_plan_basic_tab_title), // title
                    R.drawable.ic_basic_plan, // titleRes (tab icon)
                    R.color.primary_b45, // summaryRes (tab text colour)
                    R.color.primary_light_b88, // iconRes
                    R.color.primary_light_b93, // badgeRes
                    R.color.primary_light_b73, // colorRes
                    R.color.primary_light_b66, // textColorRes
                    R.color.primary_light_b88, // order
                    R.color.primary_light_b73, // type
                    true, // enabled
                    BasicPricePlanFragment::class.java, // targetClass
                    ::updateBasicSlideAsCurrent // action
                )
            )
        }
        pageTabs.add(
            NavigationItem(
                getString(R.string.choose_plan_premium_tab_title), // title
                R.drawable.ic_premium_plan, // titleRes (tab icon)
                R.color.green_alpha_100, // summaryRes (tab text colour)
                R.color.primary_b20, // iconRes
                R.color.primary_b16, // badgeRes
                R.color.primary_b24, // colorRes
                R.color.primary_b45, // textColorRes
                R.color.primary_b20, // order
                R.color.primary_b20, // type
                false, // enabled
                PremiumPricePlanFragment::class.java, // targetClass
                ::updatePremiumSlideAsCurrent // action
            )
        )
        pageTabs.add(
            NavigationItem(
                getString(R.string.choose_plan_team_tab_title), // title
                R.drawable.ic_team_plan, // titleRes (tab icon)
                R.color.blue_alpha_100, // summaryRes (tab text colour)
                R.color.primary_light_b98, // iconRes
                R.color.white_alpha_100, // badgeRes
                R.color.primary_light_b88, // colorRes
                R.color.primary_b16, // textColorRes
                R.color.white_alpha_100, // order
                R.color.primary_light_b88, // type
                true, // enabled
                TeamPricePlanFragment::class.java, // targetClass
                ::updateTeamSlideAsCurrent // action
            )
        )
    }

    /**
     * Picks the start page from the stored experiment group: GroupA opens on the last page, GroupB
     * on Premium, and any other value or a missing key on index 0. With Basic shown there are
     * three pages, so GroupA gives 2 and GroupB gives 1. Without Basic, GroupA gives 1 and GroupB
     * gives 0.
     */
    private fun getInitialPageIndex(): Int {
        val experimentGroup = SAFactory.getInstance().getPreferences()
            .getString("choose_plan_experiment_group", "")
        return when (experimentGroup) {
            "GroupA" -> (pageTabs.size - 1) //Team Plan
            "GroupB" -> if (viewModel.showBasicPlan && pageTabs.size >= 2) 1 else 0 //Premium Plan
            else -> 0
        }
    }

    /**
     * statusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, and both need
     * API 21, hence the version check.
     */
    private fun applyStatusBarColor(color: Int) {
        val activity = activity
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.statusBarColor = color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    /**
     * Action for the Basic page: shows the basic group, hides the premium group and the back
     * button, and makes the basic-plan button finish the activity.
     */
    private fun updateBasicSlideAsCurrent() {
        view!!.findViewById<Group>(R.id.basic_plan_group)!!.visibility = View.VISIBLE
        if (view!!.findViewById<Group>(R.id.premium_plan_group)!!.visibility == View.VISIBLE) {
            view!!.findViewById<Group>(R.id.premium_plan_group)!!.visibility = View.GONE
        }
        view!!.findViewById<AppCompatImageView>(R.id.back_button)!!.visibility = View.GONE
        view!!.findViewById<MaterialButton>(R.id.basic_plan_button)!!.setOnClickListener {
            activity?.finish()
        }
    }

    /**
     * Action for the Premium page: shows only the premium group and a green-tinted back button.
     * The icon is a back arrow when a Basic page exists to return to, and a close icon otherwise.
     * It also restores the bottom gradient that updatePageColors hid.
     */
    private fun updatePremiumSlideAsCurrent() {
        view!!.findViewById<Group>(R.id.premium_plan_group)!!.visibility = View.VISIBLE
        if (view!!.findViewById<Group>(R.id.basic_plan_group)!!.visibility == View.VISIBLE) {
            view!!.findViewById<Group>(R.id.basic_plan_group)!!.visibility = View.GONE
        }
        if (view!!.findViewById<Group>(R.id.team_plan_group)!!.visibility == View.VISIBLE) {
            view!!.findViewById<Group>(R.id.team_plan_group)!!.visibility = View.GONE
        }
        view!!.findViewById<AppCompatImageView>(R.id.back_button)!!.apply {
            val backButtonIcon = if (viewModel.showBasicPlan) R.drawable.ic_action_back else R.drawable.ic_close_black_24dp
            setImageResource(backButtonIcon)
            // Inside apply, context is the image view's own context, not the fragment's.
            val color = ContextCompat.getColor(context, R.color.green_alpha_100)
            supportImageTintList = ColorStateList.valueOf(color)
            visibility = View.VISIBLE
            bindBackButton()
        }
        view!!.findViewById<View>(R.id.bottom_semitransparent_gradient)!!.visibility = View.VISIBLE
    }

    /**
     * Action for the Team page: shows only the team group with a blue-tinted back arrow and keeps
     * the bottom gradient hidden. It also makes the team button send an analytics event and open
     * TeamCreationActivity.
     */
    private fun updateTeamSlideAsCurrent() {
        view!!.findViewById<Group>(R.id.team_plan_group)!!.visibility = View.VISIBLE
        if (view!!.findViewById<Group>(R.id.basic_plan_group)!!.visibility == View.VISIBLE) {
            view!!.findViewById<Group>(R.id.basic_plan_group)!!.visibility = View.GONE
        }
        if (view!!.findViewById<Group>(R.id.premium_plan_group)!!.visibility == View.VISIBLE) {
            view!!.findViewById<Group>(R.id.premium_plan_group)!!.visibility = View.GONE
        }
        view!!.findViewById<AppCompatImageView>(R.id.back_button)!!.apply {
            setImageResource(R.drawable.ic_action_back)
            val color = ContextCompat.getColor(context, R.color.blue_alpha_100)
            supportImageTintList = ColorStateList.valueOf(color)
            visibility = View.VISIBLE
            bindBackButton()
        }
        view!!.findViewById<View>(R.id.bottom_semitransparent_gradient)!!.visibility = View.GONE
        view!!.findViewById<MaterialButton>(R.id.team_plan_button)!!.setOnClickListener {
            AnalyticsManager
                .getInstance()
                .sendTeamPlanButtonTapEvent()

            // The request is started on the activity, so its result is delivered to the activity's
            // onActivityResult, not to this fragment's.
            activity?.startActivityForResult(
                Intent(
                    activity,
                    TeamCreationActivity::class.java
                ), 6273
            )
        }
    }

    /**
     * Each tap changes clickCount, whose observer in onViewCreated moves the pager. The first tap
     * turns null into 0 and later taps increment it, so every value set is non-null and the
     * observer acts on each one.
     */
    private fun bindBackButton() {
        view!!.findViewById<AppCompatImageView>(R.id.back_button)!!.setOnClickListener {
            if (viewModel.clickCount.value != null) {
                viewModel.clickCount.value = viewModel.clickCount.value!!.plus(1)
            } else {
                viewModel.clickCount.value = 0
            }
        }
    }

    /**
     * Creates the billing manager with the host activity and registers this fragment as its
     * listener. It pulls prices at once if isSubscribed already reports true, instead of waiting
     * for the first state change.
     */
    private fun initBilling() {
        activity?.let { activity ->
            billingManager = SubscriptionBillingManager(activity).apply {
                addListener(this@TermiusTrialExpiredFragment)
                if (isSubscribed()) {
                    onStateChanged()
                }
            }
        }
    }

    /**
     * Does nothing until a yearly price text exists. It derives a monthly equivalent as the yearly
     * price divided by 12 and a yearly cost as the monthly price times 12; for example, yearly
     * 119.88 gives 9.99 a month, and monthly 9.99 gives 119.88 a year. The currency symbol for the
     * default formatting locale goes to headerText, and every amount is published as a number-only
     * string.
     */
    override fun onStateChanged() {
        billingManager?.let { billingManager ->
            if (!TextUtils.isEmpty(billingManager.getPriceText("yearly"))) {
                val monthly = billingManager.getBillingPrice("monthly")
                val yearly = billingManager.getBillingPrice("yearly")
                val monthlyEquivalent = yearly.price / 12f
                val monthlyPrice = monthly.price
                val monthlyCostOverYear = monthlyPrice * 12f
                val currencyCode = yearly.currencyCode
                val currency = Currency.getInstance(currencyCode)
                val format = currency.getSymbol(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Locale.getDefault(Locale.Category.FORMAT)
                    } else {
                        Locale.getDefault()
                    }
                )
                // Amounts are formatted without a currency symbol; the symbol is published separately
                val nf = NumberFormat.getCurrencyInstance()
                // Setting the currency first also sets that currency's fraction digits, for
                // example 2 for USD and 0 for JPY, before the symbol is blanked.
                nf.currency = currency
                (nf as DecimalFormat).run {
                    // The decimalFormatSymbols getter returns a copy, so the edited symbols must
                    // be written back for the blank symbol to apply.
                    val decimalFormatSymbols = decimalFormatSymbols
                    decimalFormatSymbols.currencySymbol = ""
                    setDecimalFormatSymbols(decimalFormatSymbols)
                }

                timber.log.Timber.d(currency.symbol)

                // Set first, so observers triggered by the values below read the new symbol when
                // they prefix their amounts.
                viewModel.headerText.value = format
                // trim removes the spacing that some locales leave where the symbol used to be.
                // priceText holds the yearly price per month, buttonText the full yearly price,
                // subtitleText the monthly price and footerText the monthly price over a year.
                viewModel.priceText.value = nf.format(monthlyEquivalent).trim()
                viewModel.buttonText.value = nf.format(yearly.price).trim()
                viewModel.subtitleText.value = nf.format(monthly.price).trim()
                viewModel.footerText.value = nf.format(monthlyCostOverYear).trim()
            }
        }
    }

    /**
     * Any billing failure closes the whole host activity.
     */
    override fun onFailure() {
        activity?.finish()
    }

    /**
     * The view model is scoped to the activity, so it outlives this fragment's view and keeps
     * values such as clickCount across recreation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        activity?.let { activity ->
            val model = ViewModelProviders.of(activity).get(TermiusTrialExpiredViewModel::class.java)
            viewModel = model
        }
        return inflater.inflate(R.layout.termius_trial_expired_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before getInitialPageIndex reads the experiment group below.
        ChoosePlanExperimentMigration.companion.assignExperimentGroup()

        buildPageTabs()

        // All pager and tab-strip wiring is skipped when no fragment manager is attached.
        fragmentManager?.let { fragmentManager ->
            val pagerAdapter = PageAdapter(
                fm = fragmentManager,
                pageTabs = pageTabs
            )
            view!!.findViewById<TermiusTabStrip>(R.id.tab_strip)!!.setTabModelList(pageTabs)
            // The tab strip, the first colour pass and the pager's current item each read
            // getInitialPageIndex, so all three start on the same page.
            view!!.findViewById<TermiusTabStrip>(R.id.tab_strip)!!.setCurrentIdx(getInitialPageIndex())

            view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.run {
                adapter = pagerAdapter
            }
            // Side pages are faded by AlphaPageTransformer while the default drawing order is
            // kept.
            view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.setPageTransformer(false, AlphaPageTransformer())
            view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.addOnPageChangeListener(PageChangeListener(pagerAdapter, this))
        }

        // Keeps the appearing and change-appearing transitions but disables both disappearing
        // ones, so views hidden in the sheet vanish at once while others animate over 400 ms.
        view!!.findViewById<ConstraintLayout>(R.id.bottom_sheet_container)!!.layoutTransition.run {
            enableTransitionType(LayoutTransition.CHANGE_APPEARING)
            disableTransitionType(LayoutTransition.DISAPPEARING)
            disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
            setDuration(400L)
        }
        // Applies the start page's colours without animation, because firstPageShown is still
        // true, and runs that page's action.
        updatePageColors(getInitialPageIndex())

        // Back navigation: each clickCount change moves the pager one page left. On page 0 it
        // jumps to page 1 when Basic is shown, and otherwise finishes the activity. For example,
        // with three pages and Team (2) current, taps go to Premium (1) and then Basic (0), where
        // the back button is hidden.
        viewModel.clickCount.observe(this, Observer<Int?> {
            if (it != null) {
                if (currentPage > 0) {
                    view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.currentItem = currentPage - 1
                } else if (viewModel.showBasicPlan) {
                    view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.currentItem = 1
                } else {
                    activity?.finish()
                }
            }
        })

        // Without the Basic page, the header shows the alternate title string.
        if (!viewModel.showBasicPlan) {
            view!!.findViewById<AppCompatTextView>(R.id.header_title)!!.run {
                setText(getString(R.string.choose_plans_alt_title))
            }
        }

        // Button labels prefix the currency symbol from headerText to each amount: subtitleText
        // (the monthly price) feeds the monthly button, and priceText (the yearly price per month)
        // feeds the yearly button.
        viewModel.subtitleText.observe(this, Observer {
            it?.let { text ->
                bindMonthlyPlan(viewModel.headerText.value + text)
            }
        })
        viewModel.priceText.observe(this, Observer {
            it?.let { priceText ->
                bindYearlyPlan(viewModel.headerText.value + priceText)
            }
        })
        // buttonText (the full yearly price) fills the yearly footer, and footerText (the monthly
        // price over a year) fills the monthly footer. Both use the same format string, with the
        // symbol and the amount as arguments.
        viewModel.buttonText.observe(this, Observer {
            it?.let { text ->
                view!!.findViewById<AppCompatTextView>(R.id.bill_yearly_footer)!!.setText(getString(R.string.choose_plans_yearly_footer,
                    viewModel.headerText.value, text))
            }
        })
        viewModel.footerText.observe(this, Observer {
            it?.let { text ->
                view!!.findViewById<AppCompatTextView>(R.id.bill_monthly_footer)!!.setText(getString(R.string.choose_plans_yearly_footer,
                    viewModel.headerText.value, text))
            }
        })

        // Billing starts only after every observer is registered, so prices that are already
        // available reach the buttons through them.
        initBilling()
        // The pager moves to the start page last. updatePageColors ignores the resulting callback
        // when it reports the page that is already applied.
        view!!.findViewById<ChoosePlansViewPager>(R.id.view_pager)!!.currentItem = getInitialPageIndex()
    }

    /**
     * Creates each page fragment by reflection from the item's targetClass, so every page class
     * needs an accessible no-argument constructor. The count and titles come straight from the
     * same pageTabs list that the fragment fills.
     */
    class PageAdapter(
        fm: FragmentManager,
        private val pageTabs: ArrayList<NavigationItem>
    ) : android.support.v4.app.FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val targetFragment = pageTabs[position].targetClass
            return targetFragment.newInstance() as Fragment
        }

        override fun getCount(): Int {
            return pageTabs.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return pageTabs[position].title
        }
    }

}
