package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The program's start: the launcher activity with its launcher intent, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        bindSessionService();
    }

    /** The host's part: Android creates the session service when the launcher binds to it. */
    static void bindSessionService() {
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SessionStorageService.class),
                service.onBind(new Intent()));
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SshNavigationDrawerActivity.class);
    }

    @Test
    public void firstRunShowsWelcomeThenSkippingShowsHostsAndGroups() {
        AppComponent component = AppComponent.getInstance();
        long groupId = component.getGroupDBAdapter().add(new GroupDBModel("Servers"));
        component.getHostsDBAdapter().add(new HostDBModel("web", "", "web.example.com", null, null, null, null,
                null, "2020-01-01 00:00:00"));
        component.getHostsDBAdapter().add(new HostDBModel("db", "", "db.example.com", null, null, null, groupId,
                null, "2020-01-01 00:00:00"));

        ActivityController<SshNavigationDrawerActivity> launcher =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup();
        Intent welcome = startedActivity(launcher.get(), WelcomeActivity.class);
        assertNotNull(welcome);

        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        welcomeActivity.findViewById(R.id.finish_button).performClick();
        assertTrue(welcomeActivity.isFinishing());
        assertEquals("Free", AppSettings.getInstance().getSubscriptionPlan());

        launcher.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = ScreenText.of(launcher.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("web"));
        assertTrue(texts.toString(), texts.contains("Servers"));
        assertTrue(texts.toString(), !texts.contains("db"));

        // A second start does not show the welcome screen again.
        SshNavigationDrawerActivity again =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup().get();
        assertNull(startedActivity(again, WelcomeActivity.class));
    }

    /** The intent among those the activity started that opens the given screen, or null. */
    private static Intent startedActivity(android.app.Activity activity, Class<?> screen) {
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void eachDrawerSectionOpens() {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
        SshNavigationDrawerActivity activity =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcherIntent()).setup().get();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Menu menu = navigation.getMenu();
        int opened = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            drawer.openDrawer(Gravity.START, false);
            activity.onNavigationItemSelected(item);
            drawer.closeDrawer(Gravity.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertNotNull(item.getTitle().toString(), shown);
            assertTrue(item.getTitle() + " shows " + shown, shown.isAdded());
            opened++;
        }
        assertTrue(opened >= 5);
    }
}
