/*
 * Drives the navigation drawer header, switching between a promo header, a profile header and a
 * trial header according to observed login, subscription, pro and sync flags. The constructor adds
 * three inflated headers next to the drawer's existing one, hides all four, and observes four
 * AppSettings LiveData sources. Each observed value is stored and triggers refreshState, which
 * encodes the auth, subscription and pro flags as a three-character key, maps it to a HeaderState
 * and lets applyState toggle visibility and fill text. The instance is registered on the event bus
 * on create, unregistered on destroy and refreshed on resume; reset events clear the flags and
 * refresh again.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.NavHeaderViewModel;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.synchronization.ResetHeaderAfterLogoutEvent;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.BusProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Observes the parent activity's lifecycle so that bus registration and header refreshes follow
 * it.
 */
public class SyncPanelViewHolder implements LifecycleObserver {

    /**
     * Header modes; each constant matches its own name plus any backup keys, ignoring case. The
     * key lists of the constants do not overlap, so any key built by buildStateKey selects at most
     * one constant.
     */
    private enum HeaderState {
        start                                                               ("___"),
        startAfterLogout                                                    ("__0"),
        init_auth_user                                                      (initAuthCodes),
        init_unauth_user                                                    ("0__"),
        trial_header                                                        (trialCodes),
        pro_header                                                          (proCodes),
        default_header                                                      ("0_0");

        private List<String> keys = new ArrayList<>();

        /**
         * Every constant matches its own name, because its name is added as the first key.
         */
        HeaderState(){
            keys.add(this.name());
        }

        /**
         * Chains to the no-arg constructor first, so the name always comes before the backup keys.
         */
        HeaderState(String... backupKeys){
            this();
            keys.addAll(Arrays.asList(backupKeys));
        }

        /**
         * Lets refreshState skip keys no constant knows, such as "000", so the current header
         * stays as it is.
         */
        public static boolean matchesAny(String key){
            HeaderState[] states = HeaderState.values();
            for(HeaderState state: states){
                if(state.matches(key)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first constant whose keys contain the key and falls back to start;
         * refreshState calls it only after matchesAny, so it never reaches that fallback.
         */
        public static HeaderState fromKey(String key){
            HeaderState[] states = HeaderState.values();
            for(HeaderState state: states){
                if(state.matches(key)){
                    return state;
                }
            }
            return start;
        }

        /**
         * A null key matches nothing, since equalsIgnoreCase returns false for null.
         */
        public boolean matches(String key){
            for(String stateKey: keys){
                if(stateKey.equalsIgnoreCase(key)){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keys as auth, subscription, pro: "1__" means logged in with both other flags not yet known.
     */
    private static final String[] initAuthCodes                                     = {"1__", "11_", "1_1"};
    /**
     * "111" and "110" reach the trial header only when the stored subscription id equals the
     * current one; otherwise buildStateKey turns them into "1-1" or "1-0", which are pro keys.
     */
    private static final String[] trialCodes                                        = {"111", "110"};
    private static final String[] proCodes                                          = {"101", "100", "1-1", "1-0"};

    /**
     * Null means no value has been observed yet and is encoded as '_' in the key; syncState is not
     * part of the key and only feeds updateSyncText.
     */
    private Boolean subscriptionState                                               = null;
    private Boolean syncState                                                       = null;
    private Boolean authState                                                       = null;
    private Boolean proState                                                        = null;

    private String lastState                                                        = "";
    private HeaderState headerState                                                 = HeaderState.start;

    private View profileHeader;
    private View defaultHeader;
    private View promoHeader;
    private View trialHeader;

    private View accountView;
    private TextView titleText;
    private TextView subtitleText;
    private TextView syncTitleText;
    private View expiredSyncView;
    private TextView iconText;

    private TextView trialTitleText;
    private TextView trialSubtitleText;
    private TextView trialSyncTitleText;
    private TextView trialLearnMoreText;
    private NavHeaderViewModel viewModel;

    private View accountTouchView;
    private View subscriptionTouchView;

    /**
     * Registers as a lifecycle observer before anything else so the ON_CREATE bus registration
     * still runs.
     */
    public SyncPanelViewHolder(NavigationView navigationView, AppCompatActivity parent, View.OnClickListener listener) {
        parent.getLifecycle().addObserver(this);
        // Only DESTROYED is below INITIALIZED, so this returns early just for an already destroyed
        // activity, leaving every view field null.
        if (!parent.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(navigationView.getContext());
            // inflate the header view
        profileHeader = layoutInflater.inflate(R.layout.profile_header, null);
        // Inflated without a parent; they get attached when added as header views below.
        promoHeader = layoutInflater.inflate(R.layout.header_promo, null);
        trialHeader = layoutInflater.inflate(R.layout.trial_header, null);

        // store components from default header
        defaultHeader = navigationView.getHeaderView(0);
        navigationView.addHeaderView(profileHeader);
        navigationView.addHeaderView(promoHeader);
        navigationView.addHeaderView(trialHeader);

        // All four headers start hidden; the first refreshState with a known key decides which one
        // shows.
        defaultHeader.setVisibility(View.GONE);
        promoHeader.setVisibility(View.GONE);
        profileHeader.setVisibility(View.GONE);
        trialHeader.setVisibility(View.GONE);

        profileHeader.setOnClickListener(listener);
        // The promo header opens login, while the profile header and the trial account area use
        // the caller's listener.
        promoHeader.setOnClickListener(this::startLogin);

        // store components from header
        titleText = profileHeader.findViewById(R.id.title);
        subtitleText = profileHeader.findViewById(R.id.subtitle);
        syncTitleText = profileHeader.findViewById(R.id.sync_title);
        expiredSyncView = profileHeader.findViewById(R.id.view_for_expired_sync);
        iconText = profileHeader.findViewById(R.id.icon_text);
        accountView = profileHeader.findViewById(R.id.header_account_view);

        trialTitleText = trialHeader.findViewById(R.id.trial_header_title);
        trialSubtitleText = trialHeader.findViewById(R.id.trial_header_subtitle);
        trialLearnMoreText = trialHeader.findViewById(R.id.trial_header_learn_more);
        // The learn-more label is built from HTML markup held in a string resource.
        trialLearnMoreText.setText(Html.fromHtml(parent.getString(R.string.header_trial_subtitle_learn_more)));

        trialSyncTitleText = trialHeader.findViewById(R.id.trial_header_sync_title);
        accountTouchView = trialHeader.findViewById(R.id.account_touch_view);
        subscriptionTouchView = trialHeader.findViewById(R.id.subscription_touch_view);

        accountTouchView.setOnClickListener(listener);
        subscriptionTouchView.setOnClickListener(SyncPanelViewHolder::onSubscriptionClick);


        // Activity-scoped view model; onUpgradeClick reads the billing manager from it.
        viewModel = ViewModelProviders.of(parent).get(NavHeaderViewModel.class);

        // Each observer stores its value and calls refreshState, so the header is rebuilt on every
        // change delivered while the activity is active.
        AppSettings.getInstance().getSyncInProgress().observe(parent, this::setSyncState);
        AppSettings.getInstance().getSubscriptionState().observe(parent, this::setSubscriptionState);
        AppSettings.getInstance().getLoggedInLiveData().observe(parent, this::setAuthState);
        AppSettings.getInstance().getProState().observe(parent, this::setProState);
    }

    /**
     * Assumes the view's context is an Activity and starts login for a result with request code 4.
     */
    private void startLogin(View view){
        Intent loginIntent = new Intent(view.getContext(), LoginActivity.class);
        loginIntent.setAction("sa_action_login");
        Activity activity = (Activity) view.getContext();
        activity.startActivityForResult(loginIntent, 4);
    }

    /**
     * Shows exactly one of the promo, profile or trial headers for the given state and fills in
     * its texts.
     */
    private void applyState(HeaderState state){
        switch (state){
            // The four states with no logged-in user show only the promo header; the default
            // header is not made visible again here.
            case default_header:
            case init_unauth_user:
            case start:
            case startAfterLogout:
                profileHeader.setVisibility(View.GONE);
                trialHeader.setVisibility(View.GONE);
                showPromoHeader();
                break;
            // Logged in but subscription or pro still unknown: the profile header shows the name
            // with the account view hidden.
            case init_auth_user:
                showAuthUser();

                defaultHeader.setVisibility(View.GONE);
                promoHeader.setVisibility(View.GONE);
                accountView.setVisibility(View.GONE);
                profileHeader.setVisibility(View.VISIBLE);
                break;
            case trial_header:
                showAuthUser();

                defaultHeader.setVisibility(View.GONE);
                promoHeader.setVisibility(View.GONE);
                profileHeader.setVisibility(View.GONE);
                showTrialHeader();
                trialHeader.setVisibility(View.VISIBLE);
                break;
            // Pro mode shows the profile header; the subtitle is hidden unless the
            // expired-subscription branch shows it again as an upgrade link.
            case pro_header:
                showAuthUser();
                trialHeader.setVisibility(View.GONE);

                defaultHeader.setVisibility(View.GONE);
                promoHeader.setVisibility(View.GONE);
                profileHeader.setVisibility(View.VISIBLE);

                titleText.setVisibility(View.VISIBLE);
                subtitleText.setVisibility(View.GONE);
                if(AppSettings.getInstance().isSubscriptionExpired()){
                    showExpiredSubscription();
                } else{
                    showActiveSubscription();
                }
                // Refreshes both sync labels, so the profile header shows the current sync status.
                updateSyncText();
                break;
            default:
                break;
        }
    }

    private void setProState(Boolean proState) {
        this.proState = proState;
        refreshState();
    }

    private static void onTrialSubtitleClick(View view){
        TermiusTrialExpiredActivity.Companion.start(view.getContext(), false);
    }

    private void setAuthState(Boolean authState) {
        this.authState = authState;
        refreshState();
    }

    private static void onLearnMoreClick(View view){
        TermiusTrialExpiredActivity.Companion.start(view.getContext(), false);
    }

    private void setSubscriptionState(Boolean subscriptionState) {
        this.subscriptionState = subscriptionState;
        refreshState();
    }

    private void onUpgradeClick(View view){
        // Reads the current billing manager from the view model; while it is missing or not ready,
        // the tap does nothing.
        SubscriptionBillingManager billingManager = (SubscriptionBillingManager) viewModel.getBillingManagerLiveData().getValue();
        if(billingManager!=null && billingManager.isBillingReady()){
            billingManager.purchase("yearly");
        }
    }

    private void setSyncState(Boolean syncState) {
        this.syncState = syncState;
        refreshState();
    }

    private static void onSubscriptionClick(View view) {
        TermiusTrialExpiredActivity.Companion.start(view.getContext(), false);
    }

    /**
     * Key of three chars: auth, subscription, pro.
     * '1' / '0' for true / false, '_' when unknown,
     * '-' when the subscription id differs from the saved valid one.
     */
    private String buildStateKey() {
        // Nested ternary: null gives '_', true gives '1', false gives '0'.
        String authState = this.authState!= null ? this.authState ? "1" : "0" : "_";
        String subState = this.subscriptionState!=null ? this.subscriptionState ? "1" : "0" : "_";
        String proState = this.proState!=null ? this.proState ? "1" : "0" : "_";

        // Subscribed and pro: if the current subscription id differs from the one stored under
        // "SA_SUB_VALID", the middle char becomes '-', e.g. "111" becomes "1-1" and selects the
        // pro header instead of the trial header.
        if (subState.equals("1") && subState.equals(proState)) {
            String subId = AppSettings.getInstance().getSubscriptionId();
            String savedSubId = AppComponent.getInstance().getPreferences().getString("SA_SUB_VALID", "");
            if (!savedSubId.equals(subId)) {
                subState = "-";
            }
        } else if (subState.equals("1") && proState.equals("0")){
            String subId = AppSettings.getInstance().getSubscriptionId();
            String savedSubId = AppComponent.getInstance().getPreferences().getString("SA_SUB_VALID", "");
            if (!savedSubId.equals(subId)) {
                subState = "-";
            }
        }
        return authState + subState + proState;
    }


    /**
     * Unknown keys leave headerState and the visible header unchanged; lastState is updated in
     * every case.
     */
    private void refreshState() {
        String key = buildStateKey();
        if(HeaderState.matchesAny(key)){
            headerState = HeaderState.fromKey(key);
            applyState(headerState);
        }
        lastState = key;
    }

    /**
     * Hides the account view and turns the subtitle into a tappable upgrade link with the
     * expired-sync marker shown.
     */
    private void showExpiredSubscription() {
        accountView.setVisibility(View.GONE);
        String title = subtitleText.getContext().getString(R.string.header_premium_subtitle_subscription_expired);
        subtitleText.setText(Html.fromHtml(title));
        subtitleText.setOnClickListener(this::onUpgradeClick);
        subtitleText.setVisibility(View.VISIBLE);
        expiredSyncView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the avatar letter and account view and hides the expiry subtitle and marker.
     */
    private void showActiveSubscription() {
        updateIconText();
        accountView.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.GONE);
        expiredSyncView.setVisibility(View.GONE);
    }

    private void showPromoHeader() {
        promoHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the username into both the profile and trial titles; "Loading..." is a placeholder that
     * the pro branch later hides or overwrites.
     */
    private void showAuthUser() {
        if(AppSettings.getInstance().getUser()!=null){
            titleText.setText(AppSettings.getInstance().getUser().getUsername());
            subtitleText.setText("Loading...");
            trialTitleText.setText(AppSettings.getInstance().getUser().getUsername());
        }
    }

    /**
     * Acts only for a logged-in trial user; otherwise the trial texts keep their previous values.
     */
    private void showTrialHeader() {
        if(AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isTrialUser()){
            long daysLeft = DateUtils2.getTrialDaysLeft();

            // The long-trial text is the default and is kept for four or more days left; 1 day, 2
            // to 3 days and 0 or fewer days replace it.
            String title = trialSubtitleText.getContext().getString(R.string.header_premium_subtitle_long_trial, daysLeft);
            if(daysLeft==1){
                title = trialSubtitleText.getContext().getString(R.string.header_premium_subtitle_expiring_one_day);
            } else if(daysLeft>0 && daysLeft<4){
                title = trialSubtitleText.getContext().getString(R.string.header_premium_subtitle_expiring_days, daysLeft);
            } else if(daysLeft<=0){
                title = trialSubtitleText.getContext().getString(R.string.header_premium_subtitle_your_trial_has_expired);
            }

            // Keeps the sync label current whenever the trial header is refreshed.
            updateSyncText();

            trialLearnMoreText.setOnClickListener(SyncPanelViewHolder::onLearnMoreClick);
            trialSubtitleText.setText(Html.fromHtml(title));
            trialSubtitleText.setOnClickListener(SyncPanelViewHolder::onTrialSubtitleClick);
        }
    }

    /**
     * get text from settings kv
     * update according view
     */
    private void updateSyncText() {
        boolean isSyncing = AppComponent.getInstance().getPreferences().getBoolean("sync_in_progress", false);
        // Parsed as (observed flag is true) or (stored flag is true), so either source alone shows
        // "in progress" in both labels.
        if (syncState != null && syncState || isSyncing) {
            syncTitleText.setText(R.string.sync_in_prog);
            trialSyncTitleText.setText(R.string.sync_in_prog);
        } else {
            Context context = syncTitleText.getContext();
            // With no stored last-sync text, both labels show the no-sync string instead of an
            // empty time.
            String lastSync = AppComponent.getInstance().getPreferences().getString("last_sync_datetime", "");
            if (TextUtils.isEmpty(lastSync)) {
                syncTitleText.setText(context.getString(R.string.no_sync));
                trialSyncTitleText.setText(context.getString(R.string.no_sync));
            } else {
                syncTitleText.setText(context.getString(R.string.last_sync, lastSync));
                trialSyncTitleText.setText(context.getString(R.string.last_sync, lastSync));
            }
        }
    }

    private void updateIconText() {
        if (AppSettings.getInstance().getUser() != null) {
            String userName = AppSettings.getInstance().getUser().getUsername();
            if (!TextUtils.isEmpty(userName)) {
                // Shows the first letter of the username in upper case, e.g. "alex" gives "A"; an
                // empty name leaves the previous letter.
                iconText.setText(userName.substring(0, 1).toUpperCase());
            }
        }
    }


    /**
     * Clearing all three key flags gives "___", the start state, so the promo header shows until
     * new values arrive; syncState is kept.
     */
    public void resetState(){
        authState = null;
        subscriptionState = null;
        proState = null;

        showTrialHeader();
        refreshState();
    }

    public void resetAfterLogout() {
        authState = null;
        subscriptionState = null;
        // Pro is set to false rather than null, giving "__0", which selects startAfterLogout and
        // also shows the promo header.
        proState = false;

        showTrialHeader();
        refreshState();
    }


    /**
     * Bus registration lasts from ON_CREATE to ON_DESTROY, so reset events are only received in
     * between.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroyNavHeaderState() {
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onResetState(ResetHeaderEvent event) {
        resetState();
    }

    @Subscribe
    public void onResetStateAfterLogout(ResetHeaderAfterLogoutEvent event) {
        resetAfterLogout();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void registerNavHeaderState() {
        BusProvider.getInstance().register(this);
    }

    /**
     * Rebuilds the header on every resume with the flags gathered so far.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void updateNavHeaderState() {
        refreshState();
    }
}
