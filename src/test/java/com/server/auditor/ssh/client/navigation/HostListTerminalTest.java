package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.KnownHostsManager;
import com.valmenex.host.LoopbackSshServer;
import com.valmenex.terminal.buffer.CellCodec;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** A saved host tapped in the launcher's host list opens a terminal on a real SSH server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostListTerminalTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackSshServer server;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AppComponent.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SessionManager.class, "sInstance", null);
        LauncherTest.bindSessionService();
        server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
        KnownHostsManager.save(new KnownHostsDBModel("[127.0.0.1]:" + server.getPort(), server.getHostKey()));
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putBoolean(WelcomeActivity.onboardingShownKey, true).apply();
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().disconnectAllSessions();
        server.close();
    }

    /** Runs the main looper until the condition holds, at most about 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The clickable row that shows the text, as a finger would tap it. */
    static View rowShowing(View root, String text) {
        for (View view : root.getTouchables()) {
            if (view.isClickable() && ScreenText.of(view).contains(text)) {
                return view;
            }
        }
        return null;
    }

    static String screenText(TerminalSession session) {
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

    @Test
    public void tappedHostOpensTerminalWithTheShellsOutput() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("user", "secret", null, false));
        AppComponent.getInstance().getHostUpdater().addHost(new Host("127.0.0.1", "loopback", ssh));

        SshNavigationDrawerActivity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View row = rowShowing(launcher.getWindow().getDecorView(), "loopback");
        assertNotNull(ScreenText.of(launcher.getWindow().getDecorView()).toString(), row);
        row.performClick();

        Supplier<Intent> terminal = () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        await(() -> terminal.get() != null
                && TerminalActivity.class.getName().equals(terminal.get().getComponent().getClassName()));
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TerminalView view = findTerminalView(activity.getWindow().getDecorView());
        assertNotNull(view);
        TerminalSession session = view.getTerminalSession();
        session.sendText("echo from-$((40+2))\n");
        await(() -> screenText(session).contains("from-42"));
        assertEquals(1, SessionManager.getInstance().getTerminalSessionIds().size());
    }

    private static TerminalView findTerminalView(View view) {
        if (view instanceof TerminalView) {
            return (TerminalView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TerminalView found = findTerminalView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
