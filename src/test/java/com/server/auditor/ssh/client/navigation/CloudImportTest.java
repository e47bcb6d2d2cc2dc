/*
 * Runs the cloud import from start to finish under Robolectric. Each test opens the import screen
 * from the account screen, checks the form's errors, imports every host the chooser lists, then
 * reads the result back from the launcher's host list and the hosts database. setUp clears the
 * AppComponent and AppSettings singletons, stores a login and marks onboarding as shown. It then
 * starts two loopback servers and publishes their addresses as system properties, which tearDown
 * clears before closing the servers. Both tests call the helpers in the same order: openImport,
 * then importAll, then hostListShows, with waitFor covering each background step.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.iaas.base.chooser.BaseHostChooserFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.valmenex.host.LoopbackDigitalOceanServer;
import com.valmenex.host.LoopbackEc2Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Cloud import from the account screen, against loopback stand-ins of the EC2 and DigitalOcean APIs. */
@RunWith(RobolectricTestRunner.class)
public class CloudImportTest {

    /**
     * Both servers are built again in each setUp and closed in tearDown, and the app under test
     * reaches them only through the system properties set below.
     */
    private LoopbackEc2Server ec2;
    private LoopbackDigitalOceanServer digitalOcean;

    @Before
    public void setUp() throws Exception {
        // Nulls the static sInstance fields so that the getInstance calls below do not reuse a
        // component or settings object left by an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        LauncherTest.bindSessionService();
        // Logged in as the app stores a login: the account's API key under its name.
        SyncServiceHelper.saveApiKey(new ApiKey("user@example.com", "api-key"), "user@example.com");
        // Sets the onboarding flag before any activity is built, so the account screen and
        // launcher opened later are not expected to show the welcome flow.
        AppComponent.getInstance().getPreferences().edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();

        // The server accepts only this access key, which is the same one the AWS test types into
        // the form.
        ec2 = new LoopbackEc2Server("AKIAEXAMPLE");
        // web has a public DNS name, and the expected list shows that name as its address.
        ec2.addInstance("web", "t2.micro", "us-east-1a", "172.31.0.10", "ec2-3-80-0-10.compute-1.amazonaws.com");
        ec2.addInstance("db", "m5.large", "us-east-1b", "172.31.0.11", "");
        // eu is in an eu-west-1 zone and does not appear among the imported hosts, so three
        // instances yield the asserted "2 hosts imported".
        ec2.addInstance("eu", "t2.micro", "eu-west-1a", "172.31.0.12", "");
        // Directs EC2 requests to the loopback endpoint; the property stays set until tearDown
        // clears it.
        System.setProperty("aws.ec2.endpoint", ec2.getEndpoint());
        digitalOcean = new LoopbackDigitalOceanServer("do-token");
        // The two trailing values become tags, which hostListShows lists sorted as [frontend,
        // prod].
        digitalOcean.addDroplet("app", "203.0.113.5", "prod", "frontend");
        // A droplet with no tags shows an empty tag list, [].
        digitalOcean.addDroplet("cache", "203.0.113.6");
        System.setProperty("digitalocean.base.url", digitalOcean.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Clearing the properties before closing the servers keeps a later test from reaching a
        // closed port.
        System.clearProperty("aws.ec2.endpoint");
        System.clearProperty("digitalocean.base.url");
        ec2.close();
        digitalOcean.close();
    }

    @Test
    public void awsKeysAreRequiredAndInstancesBecomeHosts() {
        CloudServersActivity cloud = openImport(R.id.importAWSLinLay);
        // The first tap has empty fields, so both keys must show the "Required field" error before
        // any request is made.
        cloud.findViewById(R.id.import_button).performClick();
        assertEquals("Required field", field(cloud, R.id.editForAccessKey).getError().toString());
        assertEquals("Required field", field(cloud, R.id.editForSecretKey).getError().toString());

        field(cloud, R.id.editForAccessKey).setText("AKIAEXAMPLE");
        field(cloud, R.id.editForSecretKey).setText("secret");
        // With both keys filled in, the tap starts the request; importAll waits for its result.
        cloud.findViewById(R.id.import_button).performClick();
        assertEquals("2 hosts imported", importAll(cloud));

        // The strings are sorted, so db comes before web. Each line's tags are the instance type,
        // the zone and x86_64.
        assertEquals(Arrays.asList("db 172.31.0.11 AWS [m5.large, us-east-1b, x86_64]",
                "web ec2-3-80-0-10.compute-1.amazonaws.com AWS [t2.micro, us-east-1a, x86_64]"), hostListShows("AWS"));
    }

    @Test
    public void wrongTokenIsRefusedAndDropletsBecomeHosts() {
        CloudServersActivity cloud = openImport(R.id.importDigitalOceanLinLay);
        cloud.findViewById(R.id.import_button).performClick();
        assertEquals("Required field", field(cloud, R.id.editForToken).getError().toString());

        field(cloud, R.id.editForToken).setText("other-token");
        // A well-formed token that the server rejects does not set an error at once. waitFor polls
        // until the reply posts the error to the field.
        cloud.findViewById(R.id.import_button).performClick();
        waitFor(() -> field(cloud, R.id.editForToken).getError() != null);
        assertEquals("Wrong API token", field(cloud, R.id.editForToken).getError().toString());

        field(cloud, R.id.editForToken).setText("do-token");
        cloud.findViewById(R.id.import_button).performClick();
        // Only the token the server was created with leads to the chooser and the import.
        assertEquals("2 hosts imported", importAll(cloud));

        assertEquals(Arrays.asList("app 203.0.113.5 DigitalOcean [frontend, prod]", "cache 203.0.113.6 DigitalOcean []"),
                hostListShows("DigitalOcean"));
    }

    /** The account screen, the tap on an import row, and the import screen it starts. */
    private static CloudServersActivity openImport(int row) {
        // setup() takes the account screen through its lifecycle, and idling then runs posted work
        // so the row is in place before the click.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(row).performClick();
        // Robolectric records the started intent without launching it, so the test checks the
        // target class and builds the import screen from that same intent.
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(CloudServersActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CloudServersActivity.class, started).setup().get();
    }

    private static MaterialEditText field(CloudServersActivity cloud, int id) {
        return (MaterialEditText) cloud.findViewById(id);
    }

    /** Waits for the chooser, selects every host, taps its import button; returns the result message. */
    private static String importAll(CloudServersActivity cloud) {
        // The chooser arrives in content_frame only after the background request finishes, so this
        // polls instead of reading the fragment at once.
        waitFor(() -> cloud.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof BaseHostChooserFragment);
        Fragment chooser = cloud.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // clickMenuItem returns false when no select_all item is present, which fails the test.
        assertTrue(shadowOf(cloud).clickMenuItem(R.id.select_all));
        TextView importButton = chooser.getView().findViewById(R.id.import_button);
        // The label counts the selected hosts and is expected to read 2 once everything is
        // selected.
        assertEquals("add 2 instances", importButton.getText().toString());
        importButton.performClick();
        // A successful import finishes the screen, and the "message" extra of its result intent
        // carries the summary that the tests compare.
        assertTrue(cloud.isFinishing());
        return shadowOf(cloud).getResultIntent().getStringExtra("message");
    }

    /**
     * The launcher's host list shows the group with its two hosts, and opening it shows them; each
     * host as "alias address group [tags]", the tags as the host editor reads them.
     */
    private static List<String> hostListShows(String group) {
        // Built like a home-screen launch, so the launcher opens on its normal start path.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SshNavigationDrawerActivity.class);
        View screen = Robolectric.buildActivity(SshNavigationDrawerActivity.class, launcher).setup().get()
                .getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = ScreenText.of(screen);
        // The group title must be followed directly by "2 hosts" in on-screen text order. The text
        // list is the failure message so a mismatch shows the whole screen.
        assertEquals(texts.toString(), texts.indexOf(group) + 1, texts.indexOf("2 hosts"));
        View card = ScreenText.first(screen, TextView.class, view -> group.equals(view.getText().toString()));
        // Climbs from the title's TextView to its first clickable ancestor, the card that takes
        // the tap.
        while (!card.isClickable()) {
            card = (View) card.getParent();
        }
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        texts = ScreenText.of(screen);
        List<String> hosts = new ArrayList<>();
        // Each host in the database must have its alias on screen once the group is open, and its
        // line is built from the stored alias, address, group title and tags.
        for (Host host : AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
            assertTrue(host.getAlias() + " in " + texts, texts.contains(host.getAlias()));
            List<String> tags = new ArrayList<>();
            for (TagDBModel tag : TagsEditorLayout.getTagsForConnection(host)) {
                tags.add(tag.getTitle());
            }
            hosts.add(host.getAlias() + " " + host.getHost() + " " + host.getGroup().getTitle() + " " + tags);
        }
        // Sorting makes the comparison independent of the order the database returns.
        Collections.sort(hosts);
        return hosts;
    }

    /**
     * Polls for up to 200 rounds, idling the main looper and then sleeping 50 ms, which is about
     * ten seconds. Results posted from background threads are delivered during the idling. An
     * interrupt becomes a test failure, and the final assert fails if the condition never turned
     * true.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
