/*
 * Hosts the feedback flow. onCreate inflates the container layout, places HelpUsImproveFragment
 * without a back-stack entry, applies the promo theme and sets up the toolbar. Later screens are
 * swapped in through showFragment. Back and up both go through onBackPressed, which pops a
 * fragment when the stack has entries and otherwise opens the premium features list and closes
 * this activity. The window is secure only while paused.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.utils.ThemeHelper;

public class FeedbackActivity extends AppCompatActivity {

    private void applyPromoTheme() {
        ThemeHelper.applyTheme(this, ThemeHelper.Theme.Promo);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar view, the action bar supplied by the theme, if any, is configured
        // instead.
        if (toolbar != null) setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each call replaces the contents of R.id.container. With addToBackStack true, back can undo
     * the replacement, and this keeps onBackPressed from leaving the activity.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(addToBackStack) {
            fragmentTransaction.replace(R.id.container, fragment).addToBackStack(null);
        }else{
            fragmentTransaction.replace(R.id.container, fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means the first screen is showing, since it was added without an
        // entry.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            TermiusPremiumFeaturesListActivity.launch(this, true);
            finish();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_us_improve);
        showFragment(new HelpUsImproveFragment(), false);
        applyPromoTheme();
        setUpToolbar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same pattern as the thank-you screen: secure while paused, cleared in onResume.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes up through the same back logic, so both leave the flow the same way.
        onBackPressed();
        return true;
    }
}
