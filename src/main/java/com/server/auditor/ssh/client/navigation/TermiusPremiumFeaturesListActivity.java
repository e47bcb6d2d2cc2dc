/*
 * Shows the premium upsell screen. It has a list of basic and premium feature rows, monthly and
 * yearly subscription buttons, and, for signed-out users, a create-account button that leads to
 * trial registration. Callers start it through launch or launchForFeature, which put the
 * trial-expired promo mode in the intent action and an optional feature key in an extra. onCreate
 * reads both, builds the list and creates the billing manager last, because its state callback
 * writes into the price views. Billing callbacks fill in prices and enable the plan buttons.
 * Results from the billing flow, registration and trial login then decide whether to go on to
 * trial login or close.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingListener;
import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;
import com.server.auditor.ssh.client.fragments.HostGridController;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.onboarding.FeedbackActivity;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements BillingListener so the billing manager can push price updates through onStateChanged
 * and failures through onFailure, which closes the screen.
 */
public class TermiusPremiumFeaturesListActivity extends AppCompatActivity
        implements BillingListener {

    /**
     * Intent action marking promo mode, which changes the action bar, the back behaviour and which
     * header strings the feature list uses.
     */
    private static final String ACTION_STATE = "action_trial_expired_promo";
    /**
     * Extra name for the requested feature key; launchForFeature writes it only when a key is
     * given.
     */
    private static final String PREMIUM_FEATURE_ACTION_KEY = "request_feature_key";
    private RecyclerView featuresRecyclerView;
    private LinearLayout yearlyButton;
    private LinearLayout monthlyButton;
    private TextView monthlyPriceText;
    private TextView yearlyPriceText;
    private Button createAccountButton;
    private TextView saveText;
    private TextView subscribeNowText;
    private TextView oneSubscriptionText;
    private SubscriptionBillingManager billingManager;
    /**
     * Rows handed to FeaturesAdapter. They are filled once in onCreate, and buildFeatureList
     * appends, so a second call would add a second copy of every row.
     */
    private List<FeaturesAdapter.FeatureItem> featureItems = new ArrayList<>();
    private HostGridController columnHelper = new HostGridController();
    /**
     * Records the plan passed to the most recent purchase call, either monthly or yearly.
     */
    private String selectedPeriod;
    /**
     * Feature key forwarded to trial registration; it stays null when the launch intent had no key
     * or a key of 0.
     */
    private Integer requestedFeatureKey = null;

    /**
     * Plain launch with no feature key.
     */
    public static void launch(@NonNull Context context, boolean trialExpiredPromo) {
        launchForFeature(context, trialExpiredPromo, null);
    }


    public static void launchForFeature(@NonNull Context context, boolean trialExpiredPromo,
                                        @Nullable Integer premiumFeatureKey) {
        Intent intent = new Intent(context, TermiusPremiumFeaturesListActivity.class);
        // CLEAR_TOP finishes activities above an existing instance of this screen in the task, so
        // a second copy is not stacked on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The mode travels only in the action, so a normal launch leaves the action null.
        if (trialExpiredPromo) {
            intent.setAction(ACTION_STATE);
        }
        if (premiumFeatureKey != null) {
            intent.putExtra(PREMIUM_FEATURE_ACTION_KEY, premiumFeatureKey);
        }
        context.startActivity(intent);
    }


    /**
     * Handles both plan buttons. A purchase starts only while the billing manager reports
     * isSubscribed, has an empty token and already has a price for that period, so a tap before
     * prices load does nothing.
     */
    private void onPlanClicked(View view) {
        switch (view.getId()) {
            case R.id.monthly_subscription_button:
                if (billingManager != null && billingManager.isSubscribed() && TextUtils.isEmpty(billingManager.getToken()) && !TextUtils.isEmpty(billingManager.getPriceText("monthly"))) {
                    selectedPeriod = "monthly";
                    billingManager.purchase("monthly");
                }
                break;
            case R.id.yearly_subscription_button:
                if (billingManager != null && billingManager.isSubscribed() && TextUtils.isEmpty(billingManager.getToken()) && !TextUtils.isEmpty(billingManager.getPriceText("yearly"))) {
                    selectedPeriod = "yearly";
                    billingManager.purchase("yearly");
                }
                break;
        }
    }

    /**
     * The flag picks the header strings: true selects the plain headers and false the _expired
     * ones, and onCreate passes true for a normal launch and false in promo mode. Rows are added
     * in a fixed order: basic header, one empty row, premium header, then sixteen feature rows,
     * each given the same flag.
     */
    private void buildFeatureList(boolean isTrialExpired) {
        if (isTrialExpired) {
            featureItems.add(FeaturesAdapter.FeatureItem.createHeader(getString(R.string.termius_basic_features_header)));
        } else {
            featureItems.add(FeaturesAdapter.FeatureItem.createHeader(getString(R.string.termius_basic_features_header_expired)));
        }
        featureItems.add(FeaturesAdapter.FeatureItem.createEmpty());

        if (isTrialExpired) {
            featureItems.add(FeaturesAdapter.FeatureItem.createHeader(getString(R.string.termius_premium_features_header)));
        } else {
            featureItems.add(FeaturesAdapter.FeatureItem.createHeader(getString(R.string.termius_premium_features_header_expired)));
        }

        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_sync_title),
                getString(R.string.termius_premium_features_sync_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_sftp_title),
                getString(R.string.termius_premium_features_sftp_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_dns_discover_title),
                getString(R.string.termius_premium_features_dns_discover_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_proxy_title),
                getString(R.string.termius_premium_features_proxy_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_snippets_title),
                getString(R.string.termius_premium_features_snippets_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_tabs_title),
                getString(R.string.termius_premium_features_tabs_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_paste_pass_title),
                getString(R.string.termius_premium_features_paste_pass_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_autocomplete_title),
                getString(R.string.termius_premium_features_autocomplete_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_aws_import_title),
                getString(R.string.termius_premium_features_aws_import_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_ssh_agent_title),
                getString(R.string.termius_premium_features_ssh_agent_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_variables_title),
                getString(R.string.termius_premium_features_variables_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_jump_host_title),
                getString(R.string.termius_premium_features_jump_host_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_fingerprint_title),
                getString(R.string.termius_premium_features_fingerprint_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_lock_pattern_title),
                getString(R.string.termius_premium_features_lock_pattern_subtitle),
                isTrialExpired));
        featureItems.add(FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_widget_title),
                getString(R.string.termius_premium_features_widget_subtitle),
                isTrialExpired));
        featureItems.add((FeaturesAdapter.FeatureItem.createFeature(getString(R.string.termius_premium_features_cli_title),
                getString(R.string.termius_premium_features_cli_subtitle),
                isTrialExpired)));
    }

    /**
     * Bound to the create-account button, which only signed-out users see. It opens LoginActivity
     * in trial-registration mode with request code 3 and passes the requested feature key under
     * future_type when one exists; the outcome returns through onActivityResult.
     */
    private void openTrialRegistration(View view) {
        Intent intent =
                new Intent(TermiusPremiumFeaturesListActivity.this, LoginActivity.class);
        intent.setAction("sa_action_registration_for_trial");
        if (requestedFeatureKey != null) {
            intent.putExtra("future_type", requestedFeatureKey);
        }
        TermiusPremiumFeaturesListActivity.this.startActivityForResult(intent, 3);
    }

    @Override
    public void onBackPressed() {
        // In promo mode, back opens the feedback screen and closes this one instead of returning
        // to the previous activity; the toolbar up button comes through here as well.
        if (!TextUtils.isEmpty(getIntent().getAction()) && ACTION_STATE.equals(getIntent().getAction())){
            FeedbackActivity.start(this);
            finish();
        }else super.onBackPressed();
    }

    /**
     * Must run after the views are bound, because onStateChanged writes into the price views. When
     * already subscribed, state is applied at once; otherwise prices and click listeners wait for
     * the listener callback.
     */
    private void initBilling() {
        billingManager = new SubscriptionBillingManager(this);
        billingManager.addListener(this);
        if (billingManager.isSubscribed()) {
            onStateChanged();
        }
    }

    private void closeScreen() {
        finish();
    }

    private void applyTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.Default);
    }

    /**
     * The title is set in steps, each later one overriding the earlier. First comes the default
     * title. Promo mode then sets a close icon and the expired title. Finally the expired title is
     * set again whenever the trial was used and the subscription has expired, even outside promo
     * mode.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.termius_premium_features_action_bar_title_1);
            if (!TextUtils.isEmpty(getIntent().getAction()) && ACTION_STATE.equals(getIntent().getAction())){
                actionBar.setHomeAsUpIndicator(R.drawable.close_white);
                actionBar.setTitle(R.string.termius_premium_features_action_bar_title_expired);
            }
            if (AppSettings.getInstance().isTrialUsed() && AppSettings.getInstance().isSubscriptionExpired()){
                actionBar.setTitle(R.string.termius_premium_features_action_bar_title_expired);
            }
        }
    }

    /**
     * Prices are written only once the yearly price text is non-empty; the monthly price is not
     * checked on its own. Plan listeners are attached here rather than in onCreate, so the buttons
     * ignore taps until billing has reported a state at least once.
     */
    @Override
    public void onStateChanged() {
        if (billingManager != null) {
            if (!TextUtils.isEmpty(billingManager.getPriceText("yearly"))) {
                String monthlyPrice = billingManager.getPriceText("monthly");
                String yearlyPrice = billingManager.getPriceText("yearly");

                saveText.setText(billingManager.calculateSavings(monthlyPrice, yearlyPrice));
                yearlyPriceText.setText(yearlyPrice);
                monthlyPriceText.setText(monthlyPrice);
            }
        }

        yearlyButton.setOnClickListener(this::onPlanClicked);

        monthlyButton.setOnClickListener(this::onPlanClicked);
    }

    @Override
    public void onFailure() {
        // Any billing failure closes the screen.
        closeScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the billing manager first so a purchase flow started from onPlanClicked
        // can complete. The checks below look only at the result code, whatever request it
        // answers.
        if (billingManager != null && billingManager.isSubscribed()) {
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }

        // Code 2 carries the name and password from registration, so data must be non-null here.
        // The onboarding-shown preference is stored as true before trial login opens with request
        // code 4.
        if (resultCode == 2) {
            //launch trial login that passwords and login prefilled
            Intent intent =
                    new Intent(TermiusPremiumFeaturesListActivity.this, TrialLoginActivity.class);
            intent.putExtra(TrialLoginActivity.extraName, data.getStringExtra(TrialLoginActivity.extraName));
            intent.putExtra(TrialLoginActivity.extraPassword, data.getStringExtra(TrialLoginActivity.extraPassword));
            AppComponent.getInstance().getPreferences().edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
            startActivityForResult(intent, 4);
        }

        // Code 1 closes this screen, for example once trial login finishes with that code.
        if (resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resets the column controller and attaches it again, using the same column width
        // dimension as onCreate, so it is set up for the new configuration.
        columnHelper.reset();
        columnHelper.attachWithColumnWidth(TermiusPremiumFeaturesListActivity.this, featuresRecyclerView,
                getResources().getDimensionPixelSize(R.dimen.termius_premium_features_promo_column_widdth));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termius_premium_features_layout);
        // A default of 0 makes a key of 0 look the same as no key, so requestedFeatureKey stays
        // null in that case.
        int int_extra = getIntent().getIntExtra(PREMIUM_FEATURE_ACTION_KEY, 0);
        if (int_extra != 0){
            requestedFeatureKey = int_extra;
        }

        featuresRecyclerView = (RecyclerView) findViewById(R.id.features_recycler_view);
        yearlyButton = (LinearLayout) findViewById(R.id.yearly_subscription_button);
        monthlyButton = (LinearLayout) findViewById(R.id.monthly_subscription_button);
        monthlyPriceText = (TextView) findViewById(R.id.monthly_price_value_title);
        yearlyPriceText = (TextView) findViewById(R.id.yearly_price_value_title);
        saveText = (TextView) findViewById(R.id.save_title);
        // Signed-out users get the trial path. The plan buttons and savings text are hidden with
        // INVISIBLE, which keeps their layout space, and the create-account button is shown
        // instead. These three views are looked up only here, so they stay null for signed-in
        // users.
        if (!AppSettings.getInstance().isAuthenticated()) {
            createAccountButton = (Button) findViewById(R.id.create_account_button);
            subscribeNowText = (TextView) findViewById(R.id.title_subscribe_now);
            oneSubscriptionText = (TextView) findViewById(R.id.one_subscription_text);
            monthlyButton.setVisibility(View.INVISIBLE);
            yearlyButton.setVisibility(View.INVISIBLE);
            saveText.setVisibility(View.INVISIBLE);
            createAccountButton.setVisibility(View.VISIBLE);
            subscribeNowText.setText(getString(R.string.termius_try_now_title));
            oneSubscriptionText.setText(getString(R.string.access_all_features_trial));
            createAccountButton.setOnClickListener(this::openTrialRegistration);
        }
        // Passes true for a normal launch and false in promo mode.
        buildFeatureList(!ACTION_STATE.equals(getIntent().getAction()));
        FeaturesAdapter featuresAdapter = new FeaturesAdapter(featureItems);
        featuresRecyclerView.setAdapter(featuresAdapter);
        columnHelper.attachWithColumnWidth(TermiusPremiumFeaturesListActivity.this, featuresRecyclerView,
                getResources().getDimensionPixelSize(R.dimen.termius_premium_features_promo_column_widdth));
        // initBilling must stay last, because it may call onStateChanged at once and that needs
        // every view bound.
        applyTheme();
        setupActionBar();
        initBilling();
    }

    @Override
    protected void onDestroy() {
        // billingManager is always set in onCreate, so it is non-null here.
        columnHelper.reset();
        billingManager.addListener(null);
        billingManager.restore();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting FLAG_SECURE while paused blanks the window in the recent-apps preview and blocks
        // screenshots; onResume clears it again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses the back logic, so promo mode leads to the feedback screen from the
        // toolbar too.
        onBackPressed();
        return true;
    }

}
