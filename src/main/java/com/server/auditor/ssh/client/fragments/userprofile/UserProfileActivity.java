/*
 * Hosts the user profile screen: it places a UserInfoFragment in the container, titles the toolbar
 * from that fragment, and keeps one SubscriptionBillingManager for the activity's lifetime. The
 * manager is created with this activity as listener in onCreate, registered and unregistered in
 * onStart/onStop, and restored in onDestroy. Billing state changes go into UserProfileViewModel's
 * LiveData and failures into BillingStateViewModel, both scoped to this activity, so anything
 * sharing those view models sees them.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingListener;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.billing.SubscriptionBillingManager;
import com.server.auditor.ssh.client.navigation.TeamSubscriptionExpiredActivity;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import org.greenrobot.eventbus.Subscribe;

public class UserProfileActivity extends AppCompatActivity implements
        SubscriptionBillingManager.SubscriptionUpdateListener, BillingListener {

    /**
     * Activity-scoped holder for the billing manager; the LiveData starts as null and gets the
     * manager only when onStateChanged publishes it, so observers must cope with the null first
     * value.
     */
    public static class UserProfileViewModel extends ViewModel {

        private MutableLiveData<SubscriptionBillingManager> billingManager;

        public UserProfileViewModel() {
            this.billingManager = new MutableLiveData<>();
            this.billingManager.setValue((SubscriptionBillingManager) null);
        }

        public MutableLiveData<SubscriptionBillingManager> getBillingManager() {
            return this.billingManager;
        }
    }

    private UserProfileViewModel profileViewModel;
    private SubscriptionBillingManager billingManager;
    private BillingStateViewModel billingStateViewModel;

    /**
     * Copies the persisted "sync_in_progress" flag, false when never stored, into the app-wide
     * AppSettings LiveData so it matches the saved state when the screen opens.
     */
    private void updateSyncState() {
        final SharedPreferences preferences = AppComponent.getInstance().getPreferences();
        boolean isSyncInProgress = preferences.getBoolean("sync_in_progress", false);
        AppSettings.getInstance().getSyncInProgress().setValue(isSyncInProgress);
    }

    /**
     * Set only by showProfileFragment; setupToolbar reads its item type, so it must be assigned
     * first.
     */
    UserInfoFragment profileFragment;

    private void showProfileFragment() {
        profileFragment = new UserInfoFragment();
        // Uses replace, so the container holds only this fragment; the layout from setContentView
        // must already be set for R.id.container to exist.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, profileFragment)
                .commit();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(profileFragment.getItemType());
        toolbar.setNavigationIcon(R.drawable.arrow_left_float_light);
        setSupportActionBar(toolbar);
    }

    private void applyTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.Default);
    }

    /**
     * Republishes the same manager on every state change; setValue notifies observers each time
     * even though the object is unchanged.
     */
    @Override
    public void onStateChanged() {
        this.profileViewModel.getBillingManager().setValue(this.billingManager);
    }

    @Override
    public void onFailure() {
        this.billingStateViewModel.getState().setValue(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 32459 is forwarded to the billing manager, and only when result data
        // is non-null; other codes reach just the superclass.
        switch (requestCode) {
            case 32459: {
                if (this.billingManager != null && data != null)
                    this.billingManager.handleActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.profileViewModel = ViewModelProviders.of(this).get(UserProfileViewModel.class);
        this.billingStateViewModel = ViewModelProviders.of(this).get(BillingStateViewModel.class);
        this.billingManager = new SubscriptionBillingManager(this);
        this.billingManager.addListener(this);
        // Order matters: the content view must exist before the fragment is placed, and the
        // fragment must exist before setupToolbar reads its item type for the title.
        setContentView(R.layout.user_profile_activity);
        showProfileFragment();
        setupToolbar();
        applyTheme();
        updateSyncState();
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            this.billingManager.restore();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // FLAG_SECURE while paused keeps the window out of screenshots and gives a blank
        // recent-apps thumbnail; onResume clears it again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        TeamSubscriptionExpiredActivity.canShowExpiredScreen(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        billingManager.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        billingManager.unregisterListener(this);
    }

    @Override
    @Subscribe
    public void onSubscriptionUpdated(SubscriptionRestoredEvent event) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as back; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
