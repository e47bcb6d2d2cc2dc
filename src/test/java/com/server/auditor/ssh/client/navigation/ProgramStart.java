package com.server.auditor.ssh.client.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.valmenex.host.LoopbackDigitalOceanServer;
import com.valmenex.host.LoopbackEc2Server;
import com.valmenex.host.LoopbackS3Server;
import com.valmenex.host.LoopbackSyncServer;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The program's start on the Robolectric host (README: `mvn -B test -Dtest=ProgramStart`): the
 * sync server (stubs/host LoopbackSyncServer) is started on 127.0.0.1 for sync.base.url and the
 * store's billing service (StoreBillingService) is bound, the
 * manifest's Application is created, then the activity the launcher intent resolves to is started
 * with that intent, and each activity it starts in turn is started the same way, as Android would.
 * For each screen it prints the visible texts and writes a PNG to target/start/. Not part of the
 * test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        intent.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        LauncherTest.bindSessionService();
        // The cloud imports' and the S3 pane's APIs (README): loopback EC2, DigitalOcean and S3 stand-ins with empty accounts.
        LoopbackEc2Server ec2 = new LoopbackEc2Server("AKIALOOPBACK");
        LoopbackDigitalOceanServer digitalOcean = new LoopbackDigitalOceanServer("loopback-token");
        LoopbackS3Server s3 = new LoopbackS3Server("AKIALOOPBACK");
        System.setProperty("aws.ec2.endpoint", ec2.getEndpoint());
        System.setProperty("digitalocean.base.url", digitalOcean.getBaseUrl());
        System.setProperty("aws.s3.endpoint", s3.getEndpoint());
        System.out.println("EC2 at " + ec2.getEndpoint() + " (access key AKIALOOPBACK), DigitalOcean at "
                + digitalOcean.getBaseUrl() + " (token loopback-token), S3 at " + s3.getEndpoint() + " (access key AKIALOOPBACK)");
        // The account and sync server the app reaches through sync.base.url (RetrofitHelper).
        LoopbackSyncServer syncServer = new LoopbackSyncServer();
        System.setProperty("sync.base.url", syncServer.getBaseUrl());
        System.out.println("== sync server: " + syncServer.getBaseUrl());
        // The store's billing service, which the premium screens bind (BillingProcessor).
        LauncherTest.openStore();
        File out = new File("target/start");
        out.mkdirs();
        java.util.ArrayDeque<Intent> pending = new java.util.ArrayDeque<>();
        for (int screen = 1; intent != null && screen <= 4; screen++, intent = pending.poll()) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + type.getSimpleName());
            for (String text : ScreenText.of(root)) {
                System.out.println("   " + text);
            }
            File png = new File(out, screen + "-" + type.getSimpleName() + ".png");
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("   (picture: " + png.getPath() + ")");
            for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null;
                    next = shadowOf(activity).getNextStartedActivity()) {
                if (next.getComponent() != null) {
                    pending.add(next);
                }
            }
        }
        ec2.close();
        digitalOcean.close();
        s3.close();
    }
}
