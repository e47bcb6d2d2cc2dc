/*
 * Shows a dark-themed upsell screen for one premium feature and lets the user either register for
 * a trial or buy a monthly or yearly subscription. Callers go through start(), which stores the
 * request code in the static requestCode field; onCreate then reads that value to pick the feature
 * text and image, and sends it along with the trial registration request. updateSubscriptionView
 * chooses between the create-account and subscribe layouts from the login state and stored dates.
 * The SubscriptionBillingManager fills in prices and plan button listeners through onStateChanged.
 * Results from registration (request 3) and trial login (request 4) come back through
 * onActivityResult, which chains them and finishes the screen.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingListener;
import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.DateUtils2;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import java.text.ParseException;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;

public class OnboardingActivity extends AppCompatActivity
        implements SubscriptionBillingManager.SubscriptionUpdateListener, BillingListener {
    /**
     * Launches with no intent action; the three-argument overload does the work.
     */
    public static void start(@NonNull Activity activity, int code) {
        start(activity, null, code);
    }

    /**
     * An empty or null action leaves the intent without one. The code is written to the static
     * requestCode before launch because the new instance reads it in onCreate; since the field is
     * static, a later start() call overwrites it for any instance still open.
     */
    public static void start(@NonNull Activity activity, String action, int code) {
        Intent intent = new Intent(activity, OnboardingActivity.class);
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        requestCode = code;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles taps on both plan buttons, told apart by view id. A purchase of the matching plan
     * starts only when the billing manager exists, isSubscribed() is true, getToken() is empty and
     * a price text for that plan has loaded; any failed check returns without action. Other ids do
     * nothing.
     */
    void onPlanClick(View v) {
        switch (v.getId()) {
            case R.id.monthly_subscription_button:
                if (billingHelper == null || !billingHelper.isSubscribed()) {
                    return;
                }

                if (!TextUtils.isEmpty(billingHelper.getToken())) {
                    return;
                }

                if (!TextUtils.isEmpty(billingHelper.getPriceText("monthly"))) {
                    billingHelper.purchase("monthly");
                }
                break;
            case R.id.yearly_subscription_button:
                if (billingHelper == null || !billingHelper.isSubscribed()) {
                    return;
                }

                if (!TextUtils.isEmpty(billingHelper.getToken())) {
                    return;
                }

                if (!TextUtils.isEmpty(billingHelper.getPriceText("yearly"))) {
                    billingHelper.purchase("yearly");
                }
                break;
        }
    }

    /**
     * Opens LoginActivity in trial-registration mode and passes the current requestCode as
     * future_type; the outcome returns to onActivityResult as request 3.
     */
    void onTrialRegistrationClick(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction("sa_action_registration_for_trial");
        intent.putExtra("future_type", requestCode);
        startActivityForResult(intent, 3);
    }

    /**
     * Same launch as onTrialRegistrationClick, but this screen then reports RESULT_OK and finishes
     * at once instead of waiting for the registration result. setupFeatureViews wires it to the
     * create-account button, and showCreateAccountLayout can later replace that listener.
     */
    private void startTrialRegistrationAndFinish(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction("sa_action_registration_for_trial");
        intent.putExtra("future_type", requestCode);
        startActivityForResult(intent, 3);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Registers this activity as a BillingListener before checking state. When the manager already
     * reports subscribed, onStateChanged runs at once, so prices and plan listeners are set
     * without waiting for a callback.
     */
    private void initBilling() {
        this.billingHelper = new SubscriptionBillingManager(this);
        this.billingHelper.addListener((BillingListener) this);
        if (this.billingHelper.isSubscribed()) {
            onStateChanged();
        }
    }

    /**
     * Picks the visible layout. A logged-out user always gets the create-account layout. For a
     * logged-in user nothing changes unless both the free-plan and expired states hold a value. In
     * that case the stored SA_SUB_VALID string is parsed as a date, and the create-account layout
     * is shown only if that date is now or later and differs from the current valid-until string;
     * otherwise the subscribe layout appears.
     */
    private void updateSubscriptionView() {
        Boolean isFree = (Boolean) AppSettings.getInstance().getFreePlanState().getValue();
        Boolean isExpired = (Boolean) AppSettings.getInstance().getExpiredState().getValue();

        if (AppSettings.getInstance().isLoggedIn()) {
            if ((isFree != null) && (isExpired != null)) {
                String currentSKU = AppSettings.getInstance().getSubscriptionValidUntil();
                // An unset preference gives an empty string, which fails to parse below.
                String prevSubSKU =  AppComponent.getInstance().getPreferences().getString("SA_SUB_VALID", "");
                boolean isOnce = currentSKU.equals(prevSubSKU);

                // Stays 0 when parsing fails, so the time check is false and the subscribe layout
                // is chosen. Example: a stored value equal to the current valid-until string makes
                // isOnce true, which also leads to the subscribe layout even when the date is in
                // the future.
                long expirationDate = 0;
                try {
                    expirationDate = DateUtils2.parseToMillis(prevSubSKU);
                } catch (ParseException ignored) {
                }

                if (expirationDate >= new Date().getTime() && !isOnce) {
                    showCreateAccountLayout();
                } else {
                    showSubscribeLayout();
                }
            }
        } else {
            showCreateAccountLayout();
        }
    }

    /**
     * Uses only the clicked view's context, so it needs no activity instance and can be static.
     */
    static void openPremiumFeatures(View view) {
        TermiusPremiumFeaturesListActivity.launch(view.getContext(), false);
    }

    /**
     * Fills the inflated feature card from requestCode. Codes 106 and 112 share the
     * fingerprint-unlock content. Any code not listed, such as 109 or the default 0 when start()
     * was never called, leaves whatever the inflated layout holds.
     */
    private void setupFeatureContent() {
        TextView title = (TextView) findViewById(R.id.onboarding_title);
        TextView description = (TextView) findViewById(R.id.onboarding_description);
        SimpleDraweeView image = (SimpleDraweeView) findViewById(R.id.onboarding_image);

        // The request code tells which premium feature led the user here
        switch (requestCode) {
            case 100:
                title.setText(getString(R.string.onboarding_dark_snippets_title));
                description.setText(getString(R.string.onboarding_snippets_description));
                image.setActualImageResource(R.drawable.snippets);
                break;
            case 101:
                title.setText(getString(R.string.onboarding_dark_agent_forwarding_title));
                description.setText(getString(R.string.onboarding_dark_agent_forwarding_description));
                image.setActualImageResource(R.drawable.agent_forwarding);
                break;
            case 102:
                title.setText(getString(R.string.onboarding_dark_host_chaining_title));
                description.setText(getString(R.string.onboarding_dark_host_chaining_description));
                image.setActualImageResource(R.drawable.host_chaining);
                break;
            case 103:
                title.setText(getString(R.string.onboarding_dark_proxies_title));
                description.setText(getString(R.string.onboarding_dark_proxies_description));
                image.setActualImageResource(R.drawable.proxies);
                break;
            case 105:
                title.setText(getString(R.string.onboarding_dark_sync_title));
                description.setText(getString(R.string.onboarding_dark_sync_description));
                image.setActualImageResource(R.drawable.sync);
                break;
            case 106:
            case 112:
                title.setText(getString(R.string.onboarding_dark_fingerprint_unlock_title));
                description.setText(getString(R.string.onboarding_dark_fingerprint_unlock_description));
                image.setActualImageResource(R.drawable.security);
                break;
            case 107:
                title.setText(getString(R.string.onboarding_dark_environment_variables_title));
                description.setText(getString(R.string.onboarding_dark_environment_variables_description));
                image.setActualImageResource(R.drawable.variables);
                break;
            case 108:
                title.setText(getString(R.string.onboarding_dark_aws_title));
                description.setText(getString(R.string.onboarding_dark_aws_description));
                image.setActualImageResource(R.drawable.import_data);
                break;
            case 111:
                title.setText(getString(R.string.onboarding_dark_full_set_title));
                description.setText(getString(R.string.onboarding_dark_full_set_description));
                image.setActualImageResource(R.drawable.terminal_tools);
                break;
        }
    }

    /**
     * Locks to portrait only where the portrait_only resource is true; other configurations keep
     * the default orientation behavior.
     */
    private void lockPortraitOrientation() {
        boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Inflates the feature card into its container and fills it before the buttons are wired. The
     * create-account button gets a listener that starts registration and finishes immediately; if
     * updateSubscriptionView later calls showCreateAccountLayout, that listener is replaced.
     */
    private void setupFeatureViews() {
        this.featureInfoContainer = (FrameLayout) findViewById(R.id.onboarding_feature_info);
        // Inflated with no parent and then added with addView, so the item root's layout_
        // attributes are ignored and the FrameLayout applies its default params.
        View darkFeatureFragment = LayoutInflater.from(this).inflate(R.layout.onboarding_dark_fragment_feature_item, null, false);
        this.featureInfoContainer.addView(darkFeatureFragment);

        setupFeatureContent();

        RelativeLayout showFullListButton = (RelativeLayout) findViewById(R.id.full_features_layout);
        showFullListButton.setOnClickListener(new OnboardingOpenPremiumClickListener(this));

        Button createAccountButton = (Button) findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(view -> this.startTrialRegistrationAndFinish(view));
    }

    /**
     * The two panels are kept mutually exclusive. The button's listener set in setupFeatureViews
     * is swapped here for the trial registration listener.
     */
    private void showCreateAccountLayout() {
        this.createAccountLayout.setVisibility(View.VISIBLE);
        this.subscribeLayout.setVisibility(View.GONE);

        Button createAccountButton = (Button) findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new OnboardingTrialRegistrationClickListener(this));
    }

    private void showSubscribeLayout() {
        this.createAccountLayout.setVisibility(View.GONE);
        this.subscribeLayout.setVisibility(View.VISIBLE);
    }

    private void applyDarkTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DefaultDark);
    }

    /**
     * The toolbar is optional in the layout. The home button shows a close icon with an empty
     * title, and its tap reaches onSupportNavigateUp.
     */
    private void setupToolbar() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDefaultDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.close_white);
            supportActionBar.setTitle(null);
        }
    }

    /**
     * When the billing manager reports subscribed it sees every result first, so purchase flows
     * can complete. After that, results of this screen's own launches are handled. For request 3
     * (registration), result 2 carries name and password extras, which go to TrialLoginActivity as
     * request 4 after onboarding is marked shown; RESULT_OK records the trial gift flag and closes
     * the screen. For request 4, TrialLoginActivity returns 1 for a regular login, which closes
     * this screen, while its result 3 leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent features) {
        super.onActivityResult(requestCode, resultCode, features);

        if (this.billingHelper != null && this.billingHelper.isSubscribed()) {
            this.billingHelper.handleActivityResult(requestCode, resultCode, features);
        }

        // This requestCode is the method parameter, which hides the static field of the same name.
        switch (requestCode) {
            case 3:
                if (resultCode == 2) {
                    Intent trialLoginIntent = new Intent(this, TrialLoginActivity.class);
                    trialLoginIntent.putExtra(TrialLoginActivity.extraName, features.getStringExtra(TrialLoginActivity.extraName));
                    trialLoginIntent.putExtra(TrialLoginActivity.extraPassword, features.getStringExtra(TrialLoginActivity.extraPassword));
                    AppComponent.getInstance().getPreferences().edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
                    startActivityForResult(trialLoginIntent, 4);
                }
                if (resultCode == RESULT_OK) {
                    AppComponent.getInstance().getPreferences().edit().putBoolean("key_3.0.0v_trial_gifted", true).apply();
                    finish();
                }
                break;
            case 4:
                if (resultCode == 1) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the billing manager on state changes and once from initBilling. Labels update only
     * when a yearly price is loaded; the monthly text is used as is, and the savings label comes
     * from calculateSavings on the two strings. Plan button listeners are set on every call, so
     * the plan buttons react to taps only after the first call.
     */
    @Override
    public void onStateChanged() {
        if (this.billingHelper != null && !TextUtils.isEmpty(this.billingHelper.getPriceText("yearly"))) {
            String monthPrice = this.billingHelper.getPriceText("monthly");
            String yearPrice = this.billingHelper.getPriceText("yearly");
            this.saveTitle.setText(this.billingHelper.calculateSavings(monthPrice, yearPrice));
            this.yearlyPriceTitle.setText(yearPrice);
            this.monthlyPriceTitle.setText(monthPrice);
        }

        this.yearlyButton.setOnClickListener(new OnboardingPlanClickListener(this));
        this.monthlyButton.setOnClickListener(new OnboardingPlanClickListener(this));
    }

    /**
     * Any billing failure reported to this listener closes the screen without setting a result.
     */
    @Override
    public void onFailure() {
        finish();
    }

    /**
     * A restored subscription, delivered through the listener interface or as an EventBus event,
     * closes the screen with RESULT_OK.
     */
    @Override
    @Subscribe
    public void onSubscriptionUpdated(SubscriptionRestoredEvent subscriptionRestoredEvent) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the toolbar close button through the same path as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Order matters here. The view fields are bound before setupFeatureViews,
     * updateSubscriptionView and initBilling, all of which read them. initBilling comes last so
     * that an immediate onStateChanged finds the price views ready.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockPortraitOrientation();
        setContentView(R.layout.activity_onboarding);
        applyDarkTheme();

        setupToolbar();

        this.createAccountLayout = (ConstraintLayout) findViewById(R.id.dark_create_account_layout);
        this.subscribeLayout = (ConstraintLayout) findViewById(R.id.dark_subscribe_layout);
        this.monthlyButton = (LinearLayout) findViewById(R.id.monthly_subscription_button);
        this.yearlyButton = (LinearLayout) findViewById(R.id.yearly_subscription_button);
        this.monthlyPriceTitle = (TextView) findViewById(R.id.monthly_price_value_title);
        this.yearlyPriceTitle = (TextView) findViewById(R.id.yearly_price_value_title);
        this.saveTitle = (TextView) findViewById(R.id.save_title);

        setupFeatureViews();
        updateSubscriptionView();
        initBilling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FLAG_SECURE is cleared while the screen is in the foreground and set again on pause, so
        // the window is marked secure whenever it is not resumed; the flag keeps window content
        // out of screenshots and non-secure displays.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Panels toggled only by showCreateAccountLayout and showSubscribeLayout.
     */
    private ConstraintLayout createAccountLayout;
    private ConstraintLayout subscribeLayout;

    /**
     * Bound in onCreate; the plan buttons get click listeners only in onStateChanged.
     */
    private LinearLayout monthlyButton;
    private LinearLayout yearlyButton;
    private TextView saveTitle;
    private TextView monthlyPriceTitle;
    private TextView yearlyPriceTitle;

    private FrameLayout featureInfoContainer;

    /**
     * Stays null until initBilling, hence the null checks in the click and result paths.
     */
    private SubscriptionBillingManager billingHelper;

    /**
     * Shared by all instances and set only by start(). It selects the feature content and is
     * passed as future_type; its default 0 matches no feature case.
     */
    public static int requestCode;
}
