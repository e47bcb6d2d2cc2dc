/*
 * Shows a screen for a team whose subscription has lapsed, with the message and the action button
 * chosen by whether the signed-in user is the team owner. The companion's canShowExpiredScreen
 * decides from app settings and stored preferences whether to open this screen in place of the
 * calling activity. On each resume the owner, username and team name are read again from
 * preferences, and the message and button listeners are set from them. Logout returns to the login
 * screen; the action button either emails the owner or opens a billing page; back finishes the
 * whole affinity.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordHelper;
import com.server.auditor.ssh.client.utils.ThemeHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class TeamSubscriptionExpiredActivity extends AppCompatActivity {
    public static final TeamSubscriptionExpiredActivity.Companion Companion = new TeamSubscriptionExpiredActivity.Companion((DefaultConstructorMarker) null);
    /**
     * Lazily created map from view id to the view found for it, filled only by findCachedViewById.
     */
    private HashMap viewCache;

    private final void lockOrientationForPhone() {
        if(!this.getResources().getBoolean(R.bool.isTablet)) {
            // Only non-tablet devices get a fixed requested orientation; tablets keep the default
            // behaviour.
            this.setRequestedOrientation(1);
        }

    }

    private final void showSubscriptionMessage(String owner, String username, String team) {
        // Any username that differs from the owner counts as a member. If both preferences are
        // missing, both are empty strings, so the owner message is shown.
        if(!Intrinsics.areEqual((Object)username, (Object)owner)) {
            TextView messageView = (TextView)this.findCachedViewById(R.id.team_subscription_expired_message);
            Intrinsics.checkExpressionValueIsNotNull(messageView, "team_subscription_expired_message");
            messageView.setText((CharSequence)this.getString(R.string.team_subscription_expired_member_message, new Object[]{team}));
        } else {
            TextView messageView = (TextView)this.findCachedViewById(R.id.team_subscription_expired_message);
            Intrinsics.checkExpressionValueIsNotNull(messageView, "team_subscription_expired_message");
            messageView.setText((CharSequence)this.getString(R.string.team_subscription_expired_admin_message));
        }

    }

    private final void applyTheme() {
        ThemeHelper.applyTheme((Activity)this, ThemeHelper.Theme.DefaultDark);
    }

    private final void setupButtons(String owner, String username, String team) {
        ((Button)this.findCachedViewById(R.id.logout_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // ChangePasswordHelper.resetPassword runs before the login screen is started, and
                // finish() keeps this screen off the back stack.
                ChangePasswordHelper.resetPassword((Context)TeamSubscriptionExpiredActivity.this);
                Intent intent = new Intent((Context)TeamSubscriptionExpiredActivity.this, SshNavigationDrawerActivity.class);
                intent.setAction("VIEW_LOGIN_FRAGMENT");
                intent.setFlags(67108864);
                TeamSubscriptionExpiredActivity.this.startActivity(intent);
                TeamSubscriptionExpiredActivity.this.finish();
            }
        }));
        // The same owner test as showSubscriptionMessage, so the button label and action always
        // match the message shown.
        boolean isMember = !Intrinsics.areEqual((Object)username, (Object)owner);
        Button actionButton = (Button)this.findCachedViewById(R.id.action_button);
        if(isMember) {
            actionButton.setText(R.string.team_subscription_expired_member_button);
            ((Button)this.findCachedViewById(R.id.action_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    Intent contactAdminIntent = new Intent("android.intent.action.SENDTO");
                    // The owner value goes into the mailto address without encoding, unlike the
                    // billing link below, which encodes it.
                    contactAdminIntent.setData(Uri.parse("mailto:" + owner));

                    // When no app can handle the intent, the exception is swallowed and the tap
                    // has no visible effect.
                    try {
                        TeamSubscriptionExpiredActivity.this.startActivity(contactAdminIntent);
                    } catch (ActivityNotFoundException ignored) {
                        // No app can handle the intent; nothing to do.
                    }

                }
            }));
        } else {
            actionButton.setText(R.string.team_subscription_expired_admin_button);
            ((Button)this.findCachedViewById(R.id.action_button)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // Uri.encode escapes the owner before it is placed in the email query
                    // parameter.
                    String gotoUrl = "https://account.vendor.example/billing?email=" + Uri.encode(owner);
                    Intent gotoDashboardIntent = new Intent("android.intent.action.VIEW");
                    gotoDashboardIntent.setData(Uri.parse(gotoUrl));

                    try {
                        TeamSubscriptionExpiredActivity.this.startActivity(gotoDashboardIntent);
                    } catch (ActivityNotFoundException ignored) {
                        // No app can handle the intent; nothing to do.
                    }

                }
            }));
        }

    }

    /**
     * Looks each id up once and caches the result. A missing view is stored as null, so later
     * calls get null from the map and call findViewById again.
     */
    public View findCachedViewById(int viewId) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(viewId));
        if(view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }

        return view;
    }

    @Override
    public void onBackPressed() {
        // finishAffinity finishes this activity and those below it with the same affinity, so back
        // leaves the app's task instead of returning to the caller.
        this.finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate and the layout is set; the theme is
        // applied after setContentView.
        this.lockOrientationForPhone();
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.team_subscription_expired_activity_layout);
        this.applyTheme();
    }

    @Override
    protected void onResume() {
        // The values are re-read on every resume, so changes made while paused are picked up.
        // setOnClickListener replaces the earlier listeners rather than adding more.
        super.onResume();
        AppComponent appComponent = AppComponent.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(appComponent, "SAFactory.getInstance()");
        String owner = appComponent.getPreferences().getString("TEAM_INFO_OWNER", "");
        // A null result is turned into an empty string, so the owner comparison and the message
        // format always get a string; the same is done for username and team.
        if(owner == null) {
            owner = "";
        }

        AppComponent usernameComponent = AppComponent.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(usernameComponent, "SAFactory.getInstance()");
        String username = usernameComponent.getPreferences().getString("SA_USERNAME", "");
        if(username == null) {
            username = "";
        }

        AppComponent teamComponent = AppComponent.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(teamComponent, "SAFactory.getInstance()");
        String team = teamComponent.getPreferences().getString("TEAM_INFO_NAME", "");
        if(team == null) {
            team = "";
        }

        this.showSubscriptionMessage(owner, username, team);
        this.setupButtons(owner, username, team);
    }

    /**
     * Static entry point that delegates to the companion instance.
     */
    public static final boolean canShowExpiredScreen(Activity activity) {
        return TeamSubscriptionExpiredActivity.Companion.canShowExpiredScreen(activity);
    }

    public static final class Companion {
        /**
         * Opens the expired-subscription screen when the user belongs to a team whose
         * subscription is inactive, finishing the given activity. Returns whether it was opened.
         */
        public final boolean canShowExpiredScreen(Activity activity) {
            Intrinsics.checkParameterIsNotNull(activity, "activity");
            AppSettings appSettings = AppSettings.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(appSettings, "TermiusStorage.getInstance()");
            MutableLiveData<Boolean> hasTeamLiveData = appSettings.getHasTeamLiveData();
            Intrinsics.checkExpressionValueIsNotNull(hasTeamLiveData, "TermiusStorage.getInstance().hasTeamLiveData");
            // Only an explicit false returns here; a true value or a LiveData that holds no value
            // yet (null) goes on to the preference checks.
            if(Intrinsics.areEqual((Boolean)hasTeamLiveData.getValue(), Boolean.valueOf(false))) {
                return false;
            } else {
                AppComponent appComponent = AppComponent.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(appComponent, "SAFactory.getInstance()");
                String teamName = appComponent.getPreferences().getString("TEAM_INFO_NAME", "");
                AppComponent proModeComponent = AppComponent.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(proModeComponent, "SAFactory.getInstance()");
                // The defaults differ: a missing pro-mode flag counts as inactive, while a missing
                // profile flag counts as not received, so the screen is not shown before a profile
                // is received.
                boolean isProModeInactive = proModeComponent.getPreferences().getBoolean("key_is_pro_mode_inactive", true);
                AppComponent profileComponent = AppComponent.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(profileComponent, "SAFactory.getInstance()");
                boolean isUserProfileReceived = profileComponent.getPreferences().getBoolean("key_is_user_profile_received", false);
                AppSettings teamSettings = AppSettings.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(teamSettings, "TermiusStorage.getInstance()");
                boolean isTeamModeEnabled = teamSettings.isTeamModeEnabled();
                // All four conditions must hold: for example, a non-empty team name, a received
                // profile, team mode on and inactive pro mode open the screen, while any single
                // failure returns false without navigating.
                if(!TextUtils.isEmpty((CharSequence)teamName) && isUserProfileReceived && isTeamModeEnabled && isProModeInactive) {
                    Intent teamSubscriptionExpiredIntent = new Intent((Context)activity, TeamSubscriptionExpiredActivity.class);
                    // Uses the same intent flag as the logout button, then finishes the caller so
                    // this screen replaces it.
                    teamSubscriptionExpiredIntent.setFlags(67108864);
                    activity.startActivity(teamSubscriptionExpiredIntent);
                    activity.finish();
                    return true;
                } else {
                    return false;
                }
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
