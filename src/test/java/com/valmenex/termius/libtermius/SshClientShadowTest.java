/*
 * Exercises SshClient against an in-process SSH server: password, key and keyboard-interactive
 * login, host key checks, a shell with a pty, exec, local and dynamic port forwarding, and close.
 * Each test builds a TestSshOptions with the server's key pinned, connects, and reads the outcome
 * from the options' event queue with next(). Shell and forwarding results reach the test thread
 * through TestShell and TestForward, which pass callbacks on through futures and a waited-on
 * buffer. Every client is kept in a list so teardown disposes it before the server closes.
 */
package com.valmenex.termius.libtermius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmenex.host.LoopbackSshServer;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SshClientShadowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackSshServer server;
    /**
     * Every client is recorded here so stopServer can dispose it even when an assertion fails
     * mid-test.
     */
    private final List<SshClient> clients = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new LoopbackSshServer("user", "secret", folder.getRoot().toPath());
    }

    @After
    public void stopServer() throws Exception {
        for (SshClient client : clients) {
            client.dispose();
        }
        server.close();
    }

    /**
     * Known hosts hold the server's real key under the bracketed [host]:port form, and the
     * password matches the server's, so these defaults lead to a connect event.
     */
    private TestSshOptions options() throws Exception {
        TestSshOptions options = new TestSshOptions(server.getPort());
        options.knownHosts = new String[]{"[127.0.0.1]:" + server.getPort() + " " + server.getHostKey()};
        options.password = "secret";
        return options;
    }

    /**
     * The outcome is not returned here; callers read it from the options' events with next().
     */
    private SshClient connect(TestSshOptions options) {
        SshClient client = new SshClient();
        clients.add(client);
        client.connect(options);
        return client;
    }

    @Test
    public void passwordLogin() throws Exception {
        TestSshOptions options = options();
        connect(options);
        assertEquals("connect", options.next());
    }

    @Test
    public void keyLogin() throws Exception {
        TestSshOptions options = options();
        // With an empty password only the generated key can authenticate.
        options.password = "";
        SshKey key = Keygen.generateKey(new TestKeygenOptions(3, "nistp256", null));
        // The public key text is parsed with Apache SSHD into a PublicKey and added to the keys
        // the server accepts.
        server.authorize(PublicKeyEntry.parsePublicKeyEntry(key.getPublicKey()).resolvePublicKey(null, null, null));
        options.privateKey = key.getPrivateKey();
        connect(options);
        assertEquals("connect", options.next());
    }

    @Test
    public void wrongPasswordIsAuthenticationFailure() throws Exception {
        TestSshOptions options = options();
        options.password = "wrong";
        connect(options);
        // A wrong password must end in an error event with code 3 rather than in connect.
        assertTrue(options.next().startsWith("error 3 "));
    }

    @Test
    public void keyboardInteractiveLogin() throws Exception {
        TestSshOptions options = options();
        // An empty password and a keyboard answer of secret leave keyboard-interactive as the only
        // way in; TestSshOptions answers each prompt with that answer.
        options.password = "";
        options.keyboardAnswer = "secret";
        connect(options);
        assertEquals("connect", options.next());
    }

    @Test
    public void unknownHostKeyIsAskedFor() throws Exception {
        TestSshOptions options = options();
        // With no known hosts the client must ask, reporting check result 2 and the server's key,
        // and finish connecting once acceptHostKey resolves the request.
        options.knownHosts = new String[0];
        connect(options);
        assertEquals("connect", options.next());
        assertEquals(2, options.knownhostsRequest.getCheckResult());
        assertEquals(server.getHostKey(), options.knownhostsRequest.getPublicKey());
    }

    @Test
    public void rejectedHostKeyFailsTheConnection() throws Exception {
        TestSshOptions options = options();
        // Pins a freshly generated key for the server's host and port, so the real key does not
        // match; the request reports check result 1 and is cancelled, and the connection ends in
        // an error with code 2.
        options.knownHosts = new String[]{"[127.0.0.1]:" + server.getPort() + " " + Keygen.generateKey(new TestKeygenOptions(3, "nistp256", null)).getPublicKey()};
        options.acceptHostKey = false;
        connect(options);
        assertTrue(options.next().startsWith("error 2 "));
        assertEquals(1, options.knownhostsRequest.getCheckResult());
    }

    @Test
    public void shellEchoesCommand() throws Exception {
        TestShell shell = new TestShell();
        TestSshOptions options = options();
        SshClient client = connect(options);
        assertEquals("connect", options.next());
        client.shell(shell);
        // The shell expands $((6*7)) to 42, so hello-42 comes only from the command's output, not
        // from the echoed input.
        shell.terminal().sendData("echo hello-$((6*7))\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(shell.waitFor("hello-42"));
    }

    @Test
    public void shellFollowsWindowSize() throws Exception {
        TestShell shell = new TestShell();
        TestSshOptions options = options();
        SshClient client = connect(options);
        assertEquals("connect", options.next());
        client.shell(shell);
        // stty size prints rows then columns, so a size of 101 by 33 sent here must read back as
        // 33 101.
        shell.terminal().sendSize(101, 33);
        shell.terminal().sendData("stty size\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(shell.waitFor("33 101"));
    }

    @Test
    public void execReturnsExitStatus() throws Exception {
        TestSshOptions options = options();
        SshClient client = connect(options);
        assertEquals("connect", options.next());
        final CompletableFuture<String> result = new CompletableFuture<>();
        client.exec(new SshClient.IExecOptions() {
            @Override
            public String getCommand() {
                // The command prints out and a newline and then exits with 7, so the callback
                // yields "7 out\n".
                return "echo out; exit 7";
            }

            @Override
            public void onComplete(int status, byte[] bytes) {
                result.complete(status + " " + new String(bytes, StandardCharsets.UTF_8));
            }
        });
        assertEquals("7 out\n", result.get(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS));
    }

    @Test
    public void localForwardCarriesBytes() throws Exception {
        // A one-shot echo server on the loopback address, with a backlog of 1, is the forward's
        // target.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    byte[] b = new byte[5];
                    // readFully waits for exactly five bytes, the length of hello, before writing
                    // them back.
                    new DataInputStream(s.getInputStream()).readFully(b);
                    s.getOutputStream().write(b);
                } catch (Exception ignored) {
                    // the test fails on its own
                }
            });
            echoThread.start();
            TestSshOptions options = options();
            SshClient client = connect(options);
            assertEquals("connect", options.next());
            // Local port 0 lets the forward pick a free port, read back through getBindPort once
            // onReady fires.
            TestForward forward = new TestForward("127.0.0.1", 0, "127.0.0.1", echo.getLocalPort());
            client.portForwarding(SshClient.PORT_FORWARDING_LOCAL, forward);
            int port = forward.ready.get(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS).getBindPort();
            try (Socket s = new Socket("127.0.0.1", port)) {
                // The read timeout keeps a broken forward from hanging the test on readFully.
                s.setSoTimeout((int) TimeUnit.SECONDS.toMillis(TestSshOptions.WAIT_SECONDS));
                s.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                byte[] back = new byte[5];
                new DataInputStream(s.getInputStream()).readFully(back);
                assertEquals("hello", new String(back, StandardCharsets.UTF_8));
            }
            // Waits for the echo thread to finish, bounded by WAIT_SECONDS.
            echoThread.join(TimeUnit.SECONDS.toMillis(TestSshOptions.WAIT_SECONDS));
        }
    }

    @Test
    public void dynamicForwardServesAsSocksProxy() throws Exception {
        TestSshOptions first = options();
        SshClient client = connect(first);
        assertEquals("connect", first.next());
        // No target host or port: a dynamic forward takes its destination from each SOCKS request.
        TestForward forward = new TestForward("127.0.0.1", 0, null, 0);
        client.portForwarding(SshClient.PORT_FORWARDING_DYNAMIC, forward);
        int socksPort = forward.ready.get(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS).getBindPort();

        TestSshOptions second = options();
        // The second client reaches the same server through the first client's SOCKS listener,
        // with proxy type 3; its connect event proves the tunnel carries a full SSH session.
        second.proxy = new ProxyOptions();
        second.proxy.setType(3);
        second.proxy.setHost("127.0.0.1");
        second.proxy.setPort(socksPort);
        connect(second);
        assertEquals("connect", second.next());
    }

    @Test
    public void closeReportsDisconnect() throws Exception {
        TestSshOptions options = options();
        SshClient client = connect(options);
        assertEquals("connect", options.next());
        // An explicit close must surface as a disconnect event, not an error.
        client.close();
        assertEquals("disconnect", options.next());
    }

    /** A shell with an 80x24 xterm pty that collects its output. */
    static final class TestShell implements SshClient.IShellOptions {
        /**
         * Completed by onReady on the client's thread; terminal() blocks on it.
         */
        private final CompletableFuture<RemoteTerminal> ready = new CompletableFuture<>();
        /**
         * onData appends and notifies while holding this buffer's monitor, and waitFor checks and
         * waits while holding it, so a chunk cannot slip in between a check and the wait unseen.
         */
        private final StringBuffer output = new StringBuffer();

        RemoteTerminal terminal() throws Exception {
            return ready.get(TestSshOptions.WAIT_SECONDS, TimeUnit.SECONDS);
        }

        boolean waitFor(String text) throws InterruptedException {
            // counted, not timed: Robolectric's clock stands still in this package
            synchronized (output) {
                // At most WAIT_SECONDS * 10 waits of 100 ms, 200 with the value 20, each cut short
                // by notifyAll when data comes.
                for (int i = 0; i < TestSshOptions.WAIT_SECONDS * 10 && output.indexOf(text) < 0; i++) {
                    output.wait(100);
                }
                return output.indexOf(text) >= 0;
            }
        }

        @Override
        public PtyOptions getPtyOptions() {
            return new PtyOptions("xterm", 80, 24);
        }

        @Override
        public SshClient.IAgentOptions getAgentOptions() {
            // No agent options are given for the shell.
            return null;
        }

        @Override
        public void onReady(RemoteTerminal remoteTerminal) {
            ready.complete(remoteTerminal);
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onData(byte[] bytes) {
            synchronized (output) {
                output.append(new String(bytes, StandardCharsets.UTF_8));
                output.notifyAll();
            }
        }
    }

    static final class TestForward implements SshClient.IPortForwardingOptions {
        /**
         * Completed with the live forwarding once the listener is set up; tests read the bound
         * port from it.
         */
        final CompletableFuture<PortForwarding> ready = new CompletableFuture<>();
        private final String bindAddress;
        private final int port;
        private final String host;
        private final int hostPort;

        TestForward(String bindAddress, int port, String host, int hostPort) {
            this.bindAddress = bindAddress;
            this.port = port;
            this.host = host;
            this.hostPort = hostPort;
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getBindAddress() {
            return bindAddress;
        }

        @Override
        public int getHostPort() {
            return hostPort;
        }

        @Override
        public void onReady(PortForwarding portForwarding) {
            ready.complete(portForwarding);
        }

        @Override
        public void onDisconnect() {
        }
    }
}
