/*
 * Runs terminal, exec, SFTP, port-forward and background-closing sessions through SessionManager
 * against a LoopbackSshServer whose working directory is the test's temporary folder. setUp clears
 * the cached singletons, stores the server's host key as known and hands the SessionStorageService
 * binder to SessionManager, and tearDown disconnects all sessions before the server closes.
 * Results reach each test through CompletableFutures that callbacks and listeners complete. The
 * helpers get and await pump the main looper in 20 ms steps while background threads work, so
 * callbacks posted to the main thread are delivered. The terminal screen is read back by decoding
 * the emulator's cell buffer into text.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.connection.SessionCallback;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.terminals.TerminalsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.ssh.settings.KeepAliveSettings;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.session.base.BaseSession;
import com.valmenex.terminal.session.core.listener.state.SessionStateListener;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.transport.stub.files.FileModel;
import com.valmenex.terminal.transport.stub.types.FileSortType;
import com.valmenex.termius.libtermius.wrappers.arch.KeyExportExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The session layer against a real SSH server on 127.0.0.1: terminal, exec, SFTP, local port
 * forwarding, a refused password and an unknown host key, each through SessionManager and the
 * session helpers.
 * Waits are counted loops or Future.get with a timeout (the clock of instrumented classes is paused).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLayerTest {

    /**
     * Every counted wait sleeps 20 ms per pass, so TIMEOUT_SECONDS * 50 passes, here 1000, come to
     * about 20 seconds plus the time spent idling the looper.
     */
    private static final int TIMEOUT_SECONDS = 20;

    /**
     * A new empty folder for each test; its root is the SSH server's directory, so files the tests
     * write there are what exec and SFTP see on the remote side.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackSshServer server;
    private SessionStorageService service;

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared so that getInstance builds them again for this test instead
        // of returning instances made in an earlier test of the same JVM.
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "sInstance", null);
        // The field is static; clearing it keeps a prompt left by an earlier test from satisfying
        // the wait in wrongPasswordAsksForAnotherPassword.
        KeyboardInteractiveRequestActivity.sDialogInfo = null;
        // Only the user "user" with the password "secret" is accepted, which is why host("wrong")
        // ends at a password prompt.
        server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        KnownHostsManager.save(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), server.getHostKey()));
        // setupService creates the service and runs onCreate; its binder is then given to
        // SessionManager as a bind would deliver it, with no component name.
        service = Robolectric.setupService(SessionStorageService.class);
        SessionManager.getInstance().onServiceConnected(null, service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        // Sessions are disconnected while the server is still up, and only then is the server
        // closed.
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
    }

    /**
     * Builds a host for the loopback server's port as user "user"; only the password "secret"
     * authenticates.
     */
    private Host host(String password) {
        SshProperties properties = new SshProperties();
        properties.setPort(server.getPort());
        properties.setIdentity(new Identity("user", password, null, true));
        return new Host("127.0.0.1", "loopback", properties);
    }

    /** Runs the main looper until the condition holds, at most about TIMEOUT_SECONDS. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < TIMEOUT_SECONDS * 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle and check after the loop, so a condition that became true during the last
        // sleep still passes; otherwise the assertion fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Each cell is a packed long decoded by CellCodec; the tail cell of a double-width character
     * is skipped so that character appears once, and each screen row ends with a newline.
     */
    public static String screenText(TerminalSession session) {
        StringBuilder text = new StringBuilder();
        for (long[] row : session.getEmulator().getBuffer().getScreenLines()) {
            for (long cell : row) {
                if (!CellCodec.isWideTail(cell)) {
                    text.append(CellCodec.getChar(cell));
                }
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * CompletableFuture.complete only takes the first value, so a callback that fires again does
     * not change what the test already read.
     */
    private static final class Callback implements SessionCallback {
        final CompletableFuture<BaseSession> connected = new CompletableFuture<>();
        final CompletableFuture<Integer> failed = new CompletableFuture<>();
        final CompletableFuture<BaseSession> disconnected = new CompletableFuture<>();

        @Override
        public void onSessionConnected(BaseSession session) {
            connected.complete(session);
        }

        @Override
        public void onSessionConnectFailed(int code) {
            failed.complete(code);
        }

        @Override
        public void onSessionDisconnected(BaseSession session) {
            disconnected.complete(session);
        }
    }

    /**
     * Waits like await, then returns the value; if the future is still not done, get with a
     * one-second timeout throws TimeoutException, and a future completed exceptionally throws
     * ExecutionException.
     */
    private static <T> T get(CompletableFuture<T> future) throws Exception {
        for (int i = 0; i < TIMEOUT_SECONDS * 50 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /**
     * A terminal session over SSH the way the terminal screen builds one (SshOptions, shell transport,
     * TerminalSession), connecting; connected completes on connect and fails on failure.
     */
    private TerminalSession connectTerminalSession(Host host, final CompletableFuture<Boolean> connected) {
        SshOptions options = new SshOptions(host, null, service.mInfoActivityController, 3, true, false);
        ShellTransportCreator creator = new ShellTransportCreator(options);
        // The pty size sent to the server matches the emulator's 80 columns and 24 rows, so the
        // shell wraps lines where the screen buffer does.
        creator.setPtyOptions(new PtyOptions("xterm", 80, 24));
        creator.setCharset("UTF-8");
        TerminalSession session = new TerminalSession(80, 24, 800, 480, creator.create());
        session.setEncoding("UTF-8");
        // The listener is set before connect so an early connect or failure cannot be missed.
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                // A plain disconnect completes nothing, so a session that drops without failing
                // leaves the future pending and get ends in a timeout.
                connected.complete(true);
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onFailed(Exception e) {
                connected.completeExceptionally(e);
            }
        });
        session.connect();
        return session;
    }

    @Test
    public void terminalSessionShowsCommandOutput() throws Exception {
        final CompletableFuture<Boolean> connected = new CompletableFuture<>();
        TerminalSession session = connectTerminalSession(host("secret"), connected);
        try {
            assertTrue(get(connected));
            assertTrue(session.isConnected());

            // "\r" is the Enter key as a terminal sends it. The echoed input reads sum-$((40+2))
            // and has no "sum-42" in it, so only the shell's own output can satisfy the wait.
            session.writeText("echo sum-$((40+2))\r");
            await(() -> screenText(session).contains("sum-42"));
        } finally {
            // Disconnects even when an assertion fails, so the session does not outlive the test.
            session.disconnect();
        }
    }

    @Test
    public void execSessionReportsTheExitStatus() throws Exception {
        final CompletableFuture<Integer> exitCode = new CompletableFuture<>();
        // The assertions below expect the file keys/authorized_keys holding the key, so the
        // placeholders $1, $2 and $3 end up as keys, authorized_keys and the key text.
        KeyExportExecCommand command = new KeyExportExecCommand(
                "mkdir -p $1 && echo '$3' >> $1/$2", "keys", "authorized_keys", "ssh-ed25519 AAAAtest", true) {
            @Override
            public boolean onResponse(int code, String buffer) {
                exitCode.complete(code);
                // The override only records the exit code; the command's own handling still runs
                // through super.
                return super.onResponse(code, buffer);
            }
        };
        Callback callback = new Callback();
        SessionManager.getInstance().connectExecSession(host("secret"), command, callback,
                new KeepAliveSettings(AppComponent.getInstance().getPreferences()), false);

        assertEquals(0, (int) get(exitCode));
        get(callback.disconnected);
        // The path is relative to the temporary folder because that folder is the server's
        // directory.
        String written = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("keys/authorized_keys")),
                StandardCharsets.UTF_8);
        assertEquals("ssh-ed25519 AAAAtest", written.trim());
    }

    @Test
    public void wrongPasswordAsksForAnotherPassword() throws Exception {
        // The command never runs: authentication fails before any exec.
        KeyExportExecCommand command = new KeyExportExecCommand("true", "", "", "", true);
        Callback callback = new Callback();
        SessionManager.getInstance().connectExecSession(host("wrong"), command, callback,
                new KeepAliveSettings(AppComponent.getInstance().getPreferences()), false);

        // The stored password is tried once; the next password prompt goes to the user.
        await(() -> KeyboardInteractiveRequestActivity.sDialogInfo != null
                && "action_prompt_password".equals(KeyboardInteractiveRequestActivity.sDialogInfo.action));
        // While the password prompt is open the connection must not have been reported as
        // connected.
        assertTrue(!callback.connected.isDone());
        // Declines the prompt through its result receiver, as the dialog would; even after the
        // looper runs, no connection is reported.
        KeyboardInteractiveRequestActivity.sDialogInfo.resultReceiver.send(SshOptions.RESULT_CODE_DECLINE_CONNECTION, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!callback.connected.isDone());
    }

    @Test
    public void sftpManagerListsTheRemoteDirectory() throws Exception {
        // The file is written in the server's directory, which the listing of "." below is
        // expected to contain.
        Files.write(folder.getRoot().toPath().resolve("hello.txt"), "hi".getBytes(StandardCharsets.UTF_8));
        Host host = host("secret");
        Callback callback = new Callback();
        // The same session id 77 is passed to the SftpManager built on this session.
        SessionManager.getInstance().connectSftpSession(host, 77, callback);
        FileSystemSession session = (FileSystemSession) get(callback.connected);

        final CompletableFuture<List<FileModel>> listed = new CompletableFuture<>();
        SftpManager manager = new SftpManager(session, 77, host);
        ListListener listener = new ListListener(listed);
        // The listener is set before any request so no callback is lost.
        manager.setLibTermiusSftpActionListener(listener);
        // cd reports the resulting directory through onGetPathRequestFinished, which completes
        // path; any SFTP error fails both futures through onError.
        manager.cd(".");
        assertTrue(get(listener.path).startsWith("/"));
        manager.getChannelPath();
        // The listing arrives through onLsRequestFinished, which completes listed.
        manager.ls(FileSortType.Abc_show);

        // Every returned entry is checked, so the order of the sort makes no difference.
        boolean found = false;
        for (FileModel model : get(listed)) {
            found |= "hello.txt".equals(model.getName());
        }
        assertTrue(found);
    }

    @Test
    public void localPortForwardCarriesBytes() throws Exception {
        // Port 0 picks a free port and the backlog is one; the echo thread serves just one
        // connection.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread echoThread = new Thread(() -> {
                try (Socket socket = echo.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[256];
                    int n;
                    // read returns -1 at end of stream, which ends the loop; it does not return 0
                    // here because the buffer is never empty.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            });
            // A daemon thread so a thread still blocked in accept cannot keep the JVM running.
            echoThread.setDaemon(true);
            echoThread.start();

            int localPort;
            // The probe socket is bound and closed only to learn a free port number for the
            // forwarding's local side.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                localPort = probe.getLocalPort();
            }
            RuleDBModel rule = new RuleDBModel(null, "Local Rule", "127.0.0.1", localPort, "127.0.0.1",
                    echo.getLocalPort(), "echo");
            // Id 5 is the key later passed to getPFSessionById.
            SessionManager.getInstance().connectPFSession(host("secret"), rule, 5);
            await(() -> SessionManager.getInstance().getPFSessionById(5) != null
                    && SessionManager.getInstance().getPFSessionById(5).isConnected());

            Socket client = null;
            // Up to 100 tries 50 ms apart, about 5 seconds, because the local listener may not be
            // bound yet when the session already reports connected.
            for (int i = 0; i < 100 && client == null; i++) {
                try {
                    client = new Socket("127.0.0.1", localPort);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(50);
                }
            }
            assertNotNull(client);
            try (Socket socket = client) {
                // A read timeout, so a reply that never comes ends in SocketTimeoutException
                // instead of hanging.
                socket.setSoTimeout(TIMEOUT_SECONDS * 1000);
                socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
                byte[] reply = new byte[4];
                int read = 0;
                // TCP may deliver the four bytes in pieces, so reading goes on until four arrive;
                // at end of stream the loop stops and the shorter text fails the comparison.
                while (read < 4) {
                    int n = socket.getInputStream().read(reply, read, 4 - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                assertEquals("ping", new String(reply, 0, read, StandardCharsets.US_ASCII));
            }
        }
    }

    /**
     * Background sessions: an SFTP session is closed once the app has been away longer than the
     * background timeout, on each trip away, and stays when the app comes back first. Its
     * notification has an icon and opens the sessions list.
     */
    @Test
    public void sftpSessionIsClosedInTheBackgroundUnlessTheAppReturnsFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marking onboarding as shown lets the launcher intent open the main screen; "30" is the
        // background timeout, which the 31-second idle below exceeds.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(WelcomeActivity.onboardingShownKey, true).putString("timeClosing", "30").apply();
        // Binding to SessionStorageService from the activity returns this test's service binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(new Intent()));
        // setup runs create, start and resume, as a launch from the home screen would.
        ActivityController<SshNavigationDrawerActivity> screen = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, SshNavigationDrawerActivity.class)).setup();
        // Trips 0 and 1 stay away past the timeout and expect 0 SFTP sessions; trip 2 comes back
        // before the clock advances and expects 1.
        for (int trip = 0; trip < 3; trip++) {
            Callback callback = new Callback();
            SessionManager.getInstance().connectSftpSession(host("secret"), 80, callback);
            get(callback.connected);
            // The process is marked as cached before the activity stops, so the app reads as in
            // the background.
            inForeground(app, false);
            screen.pause().stop();
            if (trip == 2) {
                inForeground(app, true);
                screen.restart().resume();
            }
            // The main looper's paused clock moves 31 seconds ahead, running the tasks due in that
            // time, one second past the 30-second timeout.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            assertEquals(trip < 2 ? 0 : 1, service.mLibTermiusSftpSessions.size());
            if (trip < 2) {
                inForeground(app, true);
                screen.restart().resume();
            }
        }

        // The notification the service last put in the foreground; a non-zero resource id means an
        // icon resource is set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.getSmallIcon().getResId() != 0);
        // The PendingIntent's saved intent is delivered to the paused activity as a new intent,
        // and the content frame must then show TerminalsFragment.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        screen.pause().newIntent(tap).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof TerminalsFragment);
    }

    /** The app's process in front of the user or behind other apps. */
    private static void inForeground(Application app, boolean foreground) {
        // Replaces the shadow's process list with this one entry, so any check of the running
        // processes sees only this importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * Completes listed on a listing and path on a path report; an error fails both, so a waiting
     * get ends at once with ExecutionException instead of a timeout. Every other callback is
     * ignored.
     */
    private static final class ListListener implements OnLibTermiusSftpSessionActionListener {
        private final CompletableFuture<List<FileModel>> listed;
        final CompletableFuture<String> path = new CompletableFuture<>();

        ListListener(CompletableFuture<List<FileModel>> listed) {
            this.listed = listed;
        }

        @Override
        public void onLsRequestFinished(List<FileModel> list, String path) {
            listed.complete(list);
        }

        @Override
        public void onError(int errorCode) {
            listed.completeExceptionally(new AssertionError("SFTP error " + errorCode));
            path.completeExceptionally(new AssertionError("SFTP error " + errorCode));
        }

        @Override
        public void onPutRequestFinished(String currentWorkingDir, String itemName, View.OnClickListener cancelListener) {
        }

        @Override
        public void onGetRequestFinished(String currentWorkingDir, String filePath, View.OnClickListener cancelListener) {
        }

        @Override
        public void onRmRequestFinished(String fileName, String currentWorkingDir) {
        }

        @Override
        public void onRmDirRequestFinished(String fileName, String currentWorkingDir, View.OnClickListener cancelListener) {
        }

        @Override
        public void onMkDirRequestFinished(String newDirectoryName) {
        }

        @Override
        public void onCdRequestFinished(boolean changeResult) {
        }

        @Override
        public void onChangeModeRequestFinished(String path) {
        }

        @Override
        public void onRenameRequestFinished(String path) {
        }

        @Override
        public void onRequestSizeExecuted(boolean isFile, String path, long size) {
        }

        @Override
        public void onGetPathRequestFinished(String path) {
            this.path.complete(path);
        }

        @Override
        public void onGetHomePathRequestFinished(String path) {
        }

        @Override
        public void onFileTransferred(int direction, boolean isMoving) {
        }

        @Override
        public void onFilesListPrepared(boolean isFile, boolean isFromPrivate, String srcPath, List<FileModel> fileModels) {
        }
    }

    /** Runs the main looper until the info activity is started with the given action; counted wait. */
    private static Intent awaitStartedActivity(String action) throws InterruptedException {
        // Each pass drains the queue of started activities; intents with other actions are taken
        // off the queue and dropped, so a later call will not see them.
        Application app = (Application) TermiusApplication.getAppContext();
        for (int i = 0; i < TIMEOUT_SECONDS * 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started with " + action);
    }

    /**
     * Compares the stored host field with a "[host]:port" string; returns null when no entry that
     * is not deleted matches.
     */
    private KnownHostsDBModel storedKnownHost(String hostKey) {
        for (KnownHostsDBModel model : AppComponent.getInstance().getKnownHostsDBAdapter().getItemListWhichNotDeleted()) {
            if (hostKey.equals(model.getHost())) {
                return model;
            }
        }
        return null;
    }

    /**
     * An unknown host key: the yes/no prompt opens the info activity, a "yes" sent the way the activity
     * sends it lets the connection go on, and the key is then stored in Known Hosts.
     */
    @Test
    public void unknownHostKeyIsAskedForAndRemembered() throws Exception {
        // setUp stored the server's key; this test starts from a host that is not known yet.
        AppComponent.getInstance().getKnownHostsDBAdapter().remove(null);
        String knownHost = "[127.0.0.1]:" + server.getPort();
        // Confirms the key from setUp is gone before connecting.
        assertEquals(null, storedKnownHost(knownHost));

        final CompletableFuture<Boolean> connected = new CompletableFuture<>();
        TerminalSession session = connectTerminalSession(host("secret"), connected);
        try {
            // The unknown key opens the info activity with the yes/no prompt.
            Intent prompt = awaitStartedActivity(KeyboardInteractiveRequestActivity.ACTION_PROMPT_YES_NO);
            assertTrue(prompt.getStringExtra("message").contains("can't be established"));
            // Until the prompt is answered the connection must not complete and the key must not
            // be stored.
            assertFalse(connected.isDone());
            assertEquals(null, storedKnownHost(knownHost));

            // "Yes" as the activity's positive button sends it.
            ResultReceiver receiver = prompt.getParcelableExtra("handler");
            assertNotNull(receiver);
            // The accept code as the activity's positive button sends it through the same
            // receiver.
            receiver.send(SshOptions.RESULT_CODE_ACCEPT_CONNECTION, null);

            // The connection goes on. Should the info activity show success, it closes its dialog
            // as the activity does, which reports the connection.
            Application app = (Application) TermiusApplication.getAppContext();
            // Each pass drains the started activities, answers a success screen by closing its
            // dialog, and drops any other intent.
            for (int i = 0; i < TIMEOUT_SECONDS * 50 && !connected.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started;
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    if (KeyboardInteractiveRequestActivity.ACTION_SUCCESS.equals(started.getAction())) {
                        ResultReceiver successReceiver = started.getParcelableExtra("handler");
                        successReceiver.send(SshOptions.RESULT_CODE_CLOSE_DIALOG, null);
                    }
                }
                Thread.sleep(20);
            }
            // The loop may end by running out of passes, so the get has its own one-second
            // timeout.
            assertTrue(connected.get(1, TimeUnit.SECONDS));
            assertTrue(session.isConnected());

            KnownHostsDBModel stored = storedKnownHost(knownHost);
            assertNotNull(stored);
            // Both keys are trimmed so a trailing newline on either side does not fail the
            // comparison.
            assertEquals(server.getHostKey().trim(), stored.getPublicKey().trim());
            boolean listed = false;
            for (String line : AppComponent.getInstance().getKnownHosts()) {
                listed |= line.startsWith(knownHost + " ");
            }
            assertTrue(listed);
        } finally {
            // Disconnects even when an assertion fails.
            session.disconnect();
        }
    }
}
