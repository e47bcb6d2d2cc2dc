/*
 * Drives the SFTP section's S3 pane end to end under Robolectric against an in-process
 * LoopbackS3Server. setUp publishes the server's endpoint through the aws.s3.endpoint system
 * property, and tearDown clears it. viewBuckets opens the host picker, types the loopback keys and
 * waits for the bucket list. The first test then hands the picked bucket back to the drawer
 * activity, changes an object's storage class, uploads a local file, downloads it back through
 * TransferService and opens it. longPress selects a row and finds the pane that holds it, and
 * tapActionItem fires that pane's action mode item, so longPress must come first.
 */
package com.server.auditor.ssh.client.navigation;

import static com.server.auditor.ssh.client.navigation.SnippetsTest.await;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.find;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.idle;
import static com.server.auditor.ssh.client.navigation.SnippetsTest.openSection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.valmenex.host.LoopbackS3Server;
import com.valmenex.termius.libtermius.wrappers.LocalFileSystemSessionTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The S3 pane of the SFTP section, against LoopbackS3Server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S3PaneTest {

    /**
     * One server per test, created in setUp and closed in tearDown.
     */
    private LoopbackS3Server s3;

    @Before
    public void setUp() throws Exception {
        LauncherTest.freshStartPastWelcome();
        // The same key string that viewBuckets later types into the picker's access key field.
        s3 = new LoopbackS3Server("AKIALOOPBACK");
        // Every test starts with bucket photos holding a.txt, the object whose storage class the
        // first test changes.
        s3.addBucket("photos");
        s3.putObject("photos", "a.txt", "first object".getBytes(StandardCharsets.UTF_8));
        // Published before any activity is built; tearDown clears it before closing the server, so
        // no later test in this JVM sees the endpoint of a closed server.
        System.setProperty("aws.s3.endpoint", s3.getEndpoint());
    }

    @After
    public void tearDown() {
        System.clearProperty("aws.s3.endpoint");
        s3.close();
    }

    @Test
    public void bucketIsBrowsedAndAFileGoesUpAndBackAndChangesStorageClass() throws Exception {
        // 100 000 bytes from the fixed seed 7, so every run uses the same payload. It is compared
        // byte for byte after the upload and again after the download.
        byte[] bytes = new byte[100_000];
        new java.util.Random(7).nextBytes(bytes);
        // The device storage is where the app's local pane first read it in this JVM (an earlier test may have).
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(
                (String) ReflectionHelpers.getStaticField(LocalFileSystemSessionTransport.class, "LOCAL_HOME_PATH")));
        File local = new File(Environment.getExternalStorageDirectory(), "b.bin");
        // mkdirs covers a storage root that does not exist yet; it does nothing when the directory
        // is already there.
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), bytes);
        // The user has let the app read and write the device's storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SshNavigationDrawerActivity activity = openSection(R.id.sftp_nav_item);
        SftpHostPickerActivity picker = viewBuckets(activity);
        // Kept so the picker's result can be delivered back as the answer to this exact request.
        Intent pick = picker.getIntent();
        // S3 gives no location for us-east-1, which the SDK reads as "US": not a region header.
        assertNull(find(picker.getWindow().getDecorView(), "US", TextView.class));
        // find returns the text view itself. Parents are climbed until one is clickable, which is
        // the list row that handles taps.
        View row = find(picker.getWindow().getDecorView(), "photos", TextView.class);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        // The picker was built on its own, so its result is read from its shadow and fed to the
        // drawer activity by hand.
        Intent result = shadowOf(picker).getResultIntent();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        // After the pick, the S3 pane lists the bucket's objects; waiting for a.txt shows that the
        // listing arrived.
        await(() -> find(activity.getWindow().getDecorView(), "a.txt", TextView.class) != null);

        // At this point a.txt is shown only by the S3 pane, so longPress returns that pane.
        SftpFileSystemFragment s3Pane = longPress(activity, activity.getWindow().getDecorView(), "a.txt");
        tapActionItem(s3Pane, R.id.change_storage_class);
        idle();
        // The change-storage-class action opens a platform AlertDialog, which ShadowDialog reports
        // as the latest dialog.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radio2)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "STANDARD_IA".equals(s3.getObject("photos", "a.txt").storageClass));

        // b.bin exists only on the device at this point, so the pane returned is the local one.
        SftpFileSystemFragment localPane = longPress(activity, activity.getWindow().getDecorView(), "b.bin");
        tapActionItem(localPane, R.id.send);
        // The upload runs asynchronously, so the test waits until the object appears in the server
        // before comparing bytes.
        await(() -> s3.getObject("photos", "b.bin") != null);
        assertArrayEquals(bytes, s3.getObject("photos", "b.bin").data);

        // The local copy is deleted so that the download can be seen: the file has to reappear
        // with the full length.
        Files.delete(local.toPath());
        // After the upload, the S3 pane's listing includes b.bin.
        await(() -> find(s3Pane.getView(), "b.bin", TextView.class) != null);
        longPress(activity, s3Pane.getView(), "b.bin");
        // The send action on an S3 row starts a download into the local pane.
        tapActionItem(s3Pane, R.id.send);
        idle();
        // Android starts the S3 transfer service the download asks for.
        Intent transfer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (transfer.getComponent() == null
                || !TransferService.class.getName().equals(transfer.getComponent().getClassName())) {
            transfer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Checks that the manifest declares a service that matches this intent, which the platform
        // needs before it can start it.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(transfer, 0));
        // Robolectric does not run started services by itself. The service is built from the
        // captured intent and given one start command, with flags 0 and start id 1, so that the
        // download runs.
        Robolectric.buildService(TransferService.class, transfer).create().startCommand(0, 1);
        // Waits for the whole file, because a partly written file would already satisfy isFile.
        await(() -> local.isFile() && local.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));

        // Tapping the downloaded file in the local pane hands it to a viewer through the app's file provider.
        View file = find(localPane.getView(), "b.bin", TextView.class);
        // Same climb as for the bucket row: from the text view up to the clickable row.
        while (!file.isClickable()) {
            file = (View) file.getParent();
        }
        file.performClick();
        idle();
        // The viewer must receive a content URI under the app's file provider authority, not a
        // file path.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.server.auditor.ssh.client.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void bucketsInTwoRegionsAreListedUnderTheirRegionsAndNoOthers() throws Exception {
        // logs is placed in eu-west-1, and photos has no explicit region. The expected list files
        // photos under us-east-1.
        s3.addBucket("logs", "eu-west-1");
        SftpHostPickerActivity picker = viewBuckets(openSection(R.id.sftp_nav_item));
        // ScreenText.first picks the RecyclerView that shows photos, which is the bucket list. Its
        // visible texts, in layout order, must be each region header followed by its buckets,
        // eu-west-1 first, and nothing else.
        assertEquals(Arrays.asList("eu-west-1", "logs", "us-east-1", "photos"),
                ScreenText.of(ScreenText.first(picker.getWindow().getDecorView(), RecyclerView.class,
                        list -> ScreenText.of(list).contains("photos"))));
    }

    /** Opens the SFTP section's host picker at its S3 Buckets tab and lists the buckets of the loopback keys. */
    private static SftpHostPickerActivity viewBuckets(SshNavigationDrawerActivity activity) throws InterruptedException {
        // Tapping host_picker_root starts the picker for a result. The intent that started it is
        // read from the drawer activity's shadow.
        activity.findViewById(R.id.host_picker_root).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SftpHostPickerActivity.class.getName(), pick.getComponent().getClassName());
        // setup() runs create, start and resume, so the picker's views exist before they are
        // looked up.
        SftpHostPickerActivity picker = Robolectric.buildActivity(SftpHostPickerActivity.class, pick).setup().get();
        ((ViewPager) picker.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        ((EditText) picker.findViewById(R.id.editForAccessKey)).setText("AKIALOOPBACK");
        ((EditText) picker.findViewById(R.id.editForSecretKey)).setText("loopback-secret");
        picker.findViewById(R.id.view_buckets_button).performClick();
        // Waits, up to the limit of await, until photos appears in the list.
        await(() -> find(picker.getWindow().getDecorView(), "photos", TextView.class) != null);
        return picker;
    }

    /** Taps an item of the selection's action mode menu in pane. */
    private static void tapActionItem(SftpFileSystemFragment pane, int item) {
        ((android.support.v7.view.ActionMode) ReflectionHelpers.getField(pane, "actionMode"))
                .getMenu().performIdentifierAction(item, 0);
    }

    /** Long-presses the row showing name, which selects it; returns the pane it is in. */
    private static SftpFileSystemFragment longPress(SshNavigationDrawerActivity activity, View root, String name) {
        View row = find(root, name, TextView.class);
        // The long click is handled by an ancestor of the text view, so parents are climbed until
        // one is long-clickable.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle();
        // Panes are child fragments of the activity's top-level fragments. The pane whose view
        // contains the pressed row is the one returned.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment pane : fragment.getChildFragmentManager().getFragments()) {
                if (pane instanceof SftpFileSystemFragment && isDescendant(row, pane.getView())) {
                    return (SftpFileSystemFragment) pane;
                }
            }
        }
        // Reached when the pressed row lies in no SftpFileSystemFragment's view.
        throw new AssertionError("no pane shows " + name);
    }

    private static boolean isDescendant(View view, View ancestor) {
        // Walks up through parents and stops when a parent is not a View, such as the root of the
        // window. A view counts as its own descendant.
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at == ancestor) {
                return true;
            }
        }
        return false;
    }
}
