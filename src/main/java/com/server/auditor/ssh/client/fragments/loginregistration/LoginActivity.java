/*
 * Hosts the sign-in and sign-up screens. On creation it reads the intent action, an optional
 * feature type and stored purchase data, then picks a toolbar title. It then shows a login or
 * registration fragment, or, for an authenticated user with a stored purchase token and SKU,
 * starts a subscription update and closes. It also listens on the event bus, and a registration
 * failure event swaps in a login fragment pre-filled with the event's value.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends SshBaseFragmentActivity {
    private ActionBar actionBar;
    private String action;
    private BaseAuthFragment fragment;
    /**
     * Stays null unless the launching intent carries the future_type extra; it is only passed on
     * for trial registration.
     */
    private Integer futureType;
    private String subscriptionSku;
    private String purchaseToken;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Switches the theme to SemiTransparent as this screen goes away, then drops the event bus
        // subscription made in onCreate.
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.SemiTransparent);
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void setContentWithToolbar(int view_id) {
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup container = (ViewGroup) findViewById(R.id.content_frame);
        // Inflates the requested layout into content_frame of the fixed toolbar container layout.
        View.inflate(this, view_id, container);
        bindRootContent(findViewById(R.id.rootContentView), container);
    }

    private void applyTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.DefaultDark);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        // The title follows the same conditions, in the same order, as showInitialFragment, so the
        // two must change together.
        if ("sa_action_login".equals(action)) {
            actionBar.setTitle(R.string.login_screen);
        } else if (AppSettings.getInstance().isAuthenticated() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
            actionBar.setTitle(R.string.update_subscription_screen);
        } else {
            actionBar.setTitle(R.string.registration_screen);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showInitialFragment() {
        if ("sa_action_login".equals(action)) {
            fragment = LoginFragment.newInstance();
        } else if (AppSettings.getInstance().isAuthenticated() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
            AppComponent.getInstance().getSubscriptionService().updateSubscription(this, purchaseToken, subscriptionSku);
            // Finishes without creating a fragment, so fragment stays null on this path.
            finish();
            return;
        } else if ("sa_action_registration_for_trial".equals(action)) {
            fragment = RegistrationFragment.newInstance(true, futureType);
        } else {
            fragment = RegistrationFragment.newInstance(false, null);
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentWithToolbar(R.layout.fragment_container);
        BusProvider.getInstance().register(this);

        Intent intent = this.getIntent();
        if (intent != null) {
            action = intent.getAction();
            if (intent.hasExtra("future_type")) {
                // The 109 default is never used, since the extra is read only after hasExtra
                // confirms it is present.
                futureType = intent.getIntExtra("future_type", 109);
            }
        }
        // Empty defaults keep the subscription-update branch unreachable until both values have
        // been stored.
        purchaseToken = AppComponent.getInstance().getPreferences().getString("sa_pro_purchase_tooken", "");
        subscriptionSku = AppComponent.getInstance().getPreferences().getString("sa_pro_subscription_sku", "");
        // Runs after action and the purchase values are set, since both setupToolbar and
        // showInitialFragment branch on them.
        setupToolbar();
        applyTheme();
        showInitialFragment();
    }

    @Subscribe
    public void onRegistrationFaild(StringHolder responseFailedEarier) {
        // Adding to the back stack lets Back return to the previous fragment; the event's value is
        // handed to the login fragment as the email.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstanceWithEmail(responseFailedEarier.getValue())).addToBackStack((String) null).commit();
        actionBar.setTitle(R.string.login_screen);
    }
}
