/*
 * Runs TelnetClient against an in-process telnet server that takes a login, checking connect, the
 * shell prompt, command output, window resize, terminal type and close within one session.
 * TestTelnetOptions records the connect, disconnect and error callbacks in a blocking queue. It
 * also collects received text in a buffer that the test waits on through that buffer's monitor.
 */
package com.valmenex.termius.libtermius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmenex.host.LoopbackTelnetServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TelnetClientShadowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sessionExchangesBytes() throws Exception {
        try (LoopbackTelnetServer server = new LoopbackTelnetServer("user", "secret", folder.getRoot().toPath())) {
            TestTelnetOptions options = new TestTelnetOptions(server.getPort());
            TelnetClient client = new TelnetClient();
            try {
                client.connect(options);
                // poll returns null after WAIT_SECONDS, which fails the equality instead of
                // hanging.
                assertEquals("connect", options.events.poll(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS));
                // The login must finish and the prompt show before any command is typed.
                assertTrue(options.waitForPrompt());
                // Lines end in a carriage return; the shell turns $((2+3)) into 5, so tel-5 proves
                // the command ran.
                client.send("echo tel-$((2+3))\r".getBytes(StandardCharsets.UTF_8));
                assertTrue(options.waitFor("tel-5"));
                // After the resize, stty size prints rows then columns, so 90 by 30 must read back
                // as 30 90.
                client.resize(90, 30);
                client.send("stty size\r".getBytes(StandardCharsets.UTF_8));
                assertTrue(options.waitFor("30 90"));
                // The server must have received the terminal type the options supply.
                assertEquals("xterm-256color", server.getTerminalType());
                client.close();
                assertEquals("disconnect", options.events.poll(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS));
            } finally {
                // dispose runs even when an assertion fails, and before the server closes.
                client.dispose();
            }
        }
    }

    static final class TestTelnetOptions implements TelnetClient.ITelnetOptions {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        private final StringBuffer output = new StringBuffer();
        private final int port;

        TestTelnetOptions(int port) {
            this.port = port;
        }

        boolean waitFor(String text) throws InterruptedException {
            return waitUntil(() -> output.indexOf(text) >= 0);
        }

        /** The shell's prompt after the login. */
        boolean waitForPrompt() throws InterruptedException {
            // trim drops trailing spaces, so a prompt such as "$ " still counts.
            return waitUntil(() -> output.toString().trim().endsWith("$") || output.toString().trim().endsWith("#"));
        }

        private boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
            // counted, not timed: Robolectric's clock stands still in this package
            synchronized (output) {
                // With WAIT_SECONDS at 20 this is at most 200 waits of 100 ms; onData's notifyAll
                // ends a wait early, and the condition is checked under the same lock the appends
                // take.
                for (int i = 0; i < TestSshOptions.WAIT_SECONDS * 10 && !condition.getAsBoolean(); i++) {
                    output.wait(100);
                }
                // The final check decides the result, so text that came during the last wait still
                // counts.
                return condition.getAsBoolean();
            }
        }

        @Override
        public String getHost() {
            return "127.0.0.1";
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getUsername() {
            return "user";
        }

        @Override
        public String getPassword() {
            return "secret";
        }

        @Override
        public String getTerminalType() {
            return "xterm-256color";
        }

        @Override
        public void onConnect() {
            events.add("connect");
        }

        @Override
        public void onData(byte[] bytes) {
            synchronized (output) {
                output.append(new String(bytes, StandardCharsets.UTF_8));
                output.notifyAll();
            }
        }

        @Override
        public void onDisconnect() {
            events.add("disconnect");
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + code + " " + message);
        }
    }
}
