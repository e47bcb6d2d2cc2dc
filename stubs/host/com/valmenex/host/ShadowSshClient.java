// Stands in for the native SSH client library behind SshClient: Apache MINA SSHD does the connection, auth, channels, SFTP, forwarding and agent.
package com.valmenex.host;

import com.valmenex.termius.libtermius.KeyboardInteractiveRequest;
import com.valmenex.termius.libtermius.KnownhostsRequest;
import com.valmenex.termius.libtermius.PortForwarding;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.RemoteTerminal;
import com.valmenex.termius.libtermius.SshAgentPromptRequest;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.SshPrompt;
import com.valmenex.termius.libtermius.sftp.Sftp;

import org.apache.sshd.agent.SshAgent;
import org.apache.sshd.agent.SshAgentKeyConstraint;
import org.apache.sshd.agent.local.AgentImpl;
import org.apache.sshd.agent.local.LocalAgentFactory;
import org.apache.sshd.client.auth.keyboard.UserInteraction;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.FactoryManager;
import org.apache.sshd.common.channel.exception.SshChannelOpenException;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.KexFactoryManager;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.SftpVersionSelector;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(SshClient.class)
public class ShadowSshClient {

    private static final long CONNECT_TIMEOUT_MS = 30000;
    private static final long CHANNEL_TIMEOUT_MS = 30000;

    @RealObject
    private SshClient realClient;

    private final ExecutorService threads = Executors.newCachedThreadPool(daemonThreads("ssh"));
    /** Prompts the engine waits on; close() releases them. */
    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
    private final List<SshClient.IPortForwardingOptions> forwards = new ArrayList<>();
    private final AtomicBoolean ended = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();

    private volatile org.apache.sshd.client.SshClient mina;
    private volatile ClientSession session;
    private volatile SshClient.ISshOptions options;
    private volatile SshClient.IAgentOptions agentOptions;
    private volatile boolean hostKeyRejected;
    private volatile boolean closed;
    private volatile boolean disposed;

    /**
     * Leaves out the key exchanges that MINA builds on Bouncy Castle (sntrup761, ML-KEM): the test
     * class path carries two Bouncy Castle jars (bcprov-jdk15on and bcprov-jdk18on), whose classes
     * of one package cannot be mixed, so those exchanges fail here.
     */
    static void dropBouncyCastleKeyExchanges(KexFactoryManager manager) {
        List<KeyExchangeFactory> kept = new ArrayList<>();
        for (KeyExchangeFactory factory : manager.getKeyExchangeFactories()) {
            String name = factory.getName();
            if (!name.contains("sntrup") && !name.contains("mlkem")) {
                kept.add(factory);
            }
        }
        manager.setKeyExchangeFactories(kept);
    }

    static ThreadFactory daemonThreads(final String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void connect(final SshClient.ISshOptions sshOptions) {
        options = sshOptions;
        run(() -> doConnect(sshOptions));
    }

    private void doConnect(SshClient.ISshOptions o) {
        String host = o.getHost();
        int port = o.getPort();
        ProxyOptions proxy = o.getProxyOptions();
        boolean proxied = proxy != null && proxy.getType() != 0;
        InetSocketAddress target;
        if (proxied) {
            log("Connecting to " + host + " port " + port + " through proxy " + proxy.getHost() + ":" + proxy.getPort());
            try {
                target = ProxyRelay.open(proxy, host, port, threads);
            } catch (IOException e) {
                fail(SshClient.ERROR_CONNECT_FAILED, "Proxy connection failed: " + e.getMessage());
                return;
            }
        } else {
            log("Resolving " + host);
            try {
                target = new InetSocketAddress(InetAddress.getByName(host), port);
            } catch (UnknownHostException e) {
                fail(SshClient.ERROR_DNS_FAILED, "Could not resolve hostname " + host);
                return;
            }
            log("Connecting to " + target.getAddress().getHostAddress() + " port " + port);
        }

        org.apache.sshd.client.SshClient client = org.apache.sshd.client.SshClient.setUpDefaultClient();
        dropBouncyCastleKeyExchanges(client);
        client.setServerKeyVerifier(this::verifyHostKey);
        client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        client.setAgentFactory(new AgentFactory());
        mina = client;
        client.start();
        if (closed) {
            fail(SshClient.ERROR_CONNECT_FAILED, "Connection closed");
            return;
        }

        ClientSession s;
        try {
            s = client.connect(o.getUsername(), target).verify(CONNECT_TIMEOUT_MS).getSession();
        } catch (IOException e) {
            fail(SshClient.ERROR_CONNECT_FAILED, "Connection failed: " + message(e));
            return;
        }
        session = s;
        if (closed) {
            fail(SshClient.ERROR_CONNECT_FAILED, "Connection closed");
            return;
        }
        log("Connected, starting key exchange");

        String privateKey = o.getPrivateKey();
        if (privateKey != null && !privateKey.trim().isEmpty()) {
            try {
                for (KeyPair pair : ShadowKeygen.loadKeyPairs(privateKey, o.getPassphrase())) {
                    s.addPublicKeyIdentity(pair);
                }
            } catch (Exception e) {
                log("Could not read the private key: " + message(e));
            }
        }
        String password = o.getPassword();
        if (password != null && !password.isEmpty()) {
            s.addPasswordIdentity(password);
        }
        s.setUserInteraction(new Interaction());
        CoreModuleProperties.PREFERRED_AUTHS.set(s, "publickey,password,keyboard-interactive");
        if (o.getKeepaliveInterval() > 0) {
            Duration interval = Duration.ofSeconds(o.getKeepaliveInterval());
            CoreModuleProperties.HEARTBEAT_INTERVAL.set(s, interval);
            if (o.getKeepaliveWantReply() != 0) {
                CoreModuleProperties.HEARTBEAT_REPLY_WAIT.set(s, interval);
                CoreModuleProperties.HEARTBEAT_NO_REPLY_MAX.set(s, o.getKeepaliveWantReply());
            }
        }

        try {
            s.auth().verify();
        } catch (IOException e) {
            if (hostKeyRejected) {
                fail(SshClient.ERROR_CONNECT_FAILED, "Host key not accepted");
            } else if (closed) {
                fail(SshClient.ERROR_CONNECT_FAILED, "Connection closed");
            } else if (s.getServerKey() == null) {
                fail(SshClient.ERROR_LIBSSH2_FAILED, "Key exchange failed: " + message(e));
            } else {
                fail(SshClient.ERROR_AUTHENTICATION_FAILED, "Authentication failed: " + message(e));
            }
            return;
        }
        log("Authenticated as " + o.getUsername());
        s.addCloseFutureListener(future -> run(this::onLinkClosed));
        if (live()) {
            o.onConnect();
        }
    }

    /** Host key check against ISshOptions.getKnownhosts(); anything but a match waits for the user. */
    private boolean verifyHostKey(ClientSession s, SocketAddress remote, PublicKey key) {
        String line = null;
        String fingerprint = null;
        String type = null;
        int result;
        try {
            line = PublicKeyEntry.toString(key);
            fingerprint = KeyUtils.getFingerPrint(key);
            type = KeyUtils.getKeyType(key);
            result = checkKnownHosts(line);
        } catch (RuntimeException e) {
            result = 3;
        }
        log("Server host key: " + type + " " + fingerprint);
        KnownhostsRequest request = new KnownhostsRequest(0, line, fingerprint, type, result);
        ShadowKnownhostsRequest decision = Shadow.extract(request);
        if (!live()) {
            return false;
        }
        options.onKnownhostsRequest(request);
        if (result == 0) {
            return true;
        }
        Boolean accepted = await(decision.decision);
        hostKeyRejected = accepted == null || !accepted;
        log(hostKeyRejected ? "Host key rejected" : "Host key accepted");
        return !hostKeyRejected;
    }

    /** 0 MATCH, 1 MISMATCH, 2 NOTFOUND for the entries "[host]:port keytype base64". */
    private int checkKnownHosts(String keyLine) {
        String[] entries = options.getKnownhosts();
        if (entries == null) {
            return 2;
        }
        String name = "[" + options.getHost() + "]:" + options.getPort();
        boolean known = false;
        for (String entry : entries) {
            String[] tokens = entry == null ? new String[0] : entry.trim().split("\\s+");
            if (tokens.length < 3) {
                continue;
            }
            List<String> names = Arrays.asList(tokens[0].split(","));
            if (!names.contains(name) && !(options.getPort() == 22 && names.contains(options.getHost()))) {
                continue;
            }
            known = true;
            if ((tokens[1] + " " + tokens[2]).equals(keyLine)) {
                return 0;
            }
        }
        return known ? 1 : 2;
    }

    /** Keyboard-interactive rounds go to ISshOptions.onKeyboardInteractive and wait for the answers. */
    private final class Interaction implements UserInteraction {
        @Override
        public void welcome(ClientSession s, String banner, String lang) {
            log(banner);
        }

        @Override
        public String[] interactive(ClientSession s, String name, String instruction, String lang, String[] prompts, boolean[] echo) {
            if (prompts == null || prompts.length == 0) {
                return new String[0];
            }
            log("Keyboard-interactive authentication: " + prompts.length + " prompt(s)");
            SshPrompt[] sshPrompts = new SshPrompt[prompts.length];
            for (int i = 0; i < prompts.length; i++) {
                sshPrompts[i] = new SshPrompt(prompts[i], echo != null && i < echo.length && echo[i]);
            }
            KeyboardInteractiveRequest request = new KeyboardInteractiveRequest(0, sshPrompts);
            ShadowKeyboardInteractiveRequest answers = Shadow.extract(request);
            if (!live()) {
                return null;
            }
            options.onKeyboardInteractive(request);
            return await(answers.answers);
        }

        @Override
        public String getUpdatedPassword(ClientSession s, String prompt, String lang) {
            return null;
        }
    }

    @Implementation
    protected void shell(final SshClient.IShellOptions shellOptions) {
        run(() -> {
            ClientSession s = session;
            if (s == null) {
                return;
            }
            try {
                ChannelShell channel = s.createShellChannel();
                PtyOptions pty = shellOptions.getPtyOptions();
                if (pty != null) {
                    if (pty.getTerminalType() != null) {
                        channel.setPtyType(pty.getTerminalType());
                    }
                    channel.setPtyColumns(pty.getColumns());
                    channel.setPtyLines(pty.getRows());
                }
                Map<String, String> env = options.getEnvironmentVariables();
                if (env != null) {
                    for (Map.Entry<String, String> e : env.entrySet()) {
                        channel.setEnv(e.getKey(), e.getValue());
                    }
                }
                SshClient.IAgentOptions agent = shellOptions.getAgentOptions();
                boolean forwardAgent = agent != null && agent.isEnabled();
                if (forwardAgent) {
                    agentOptions = agent;
                    channel.setAgentForwarding(true);
                }
                channel.setRedirectErrorStream(true);
                channel.open().verify(CHANNEL_TIMEOUT_MS);
                log("Shell opened");
                if (forwardAgent && live()) {
                    // the agent request goes without want-reply, so the server's refusal is never seen
                    agent.onComplete(true);
                }
                RemoteTerminal terminal = new RemoteTerminal(0);
                ((ShadowRemoteTerminal) Shadow.extract(terminal)).channel = channel;
                if (live()) {
                    shellOptions.onReady(terminal);
                }
                InputStream out = channel.getInvertedOut();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = out.read(buffer)) != -1) {
                    if (n > 0 && live()) {
                        shellOptions.onData(Arrays.copyOf(buffer, n));
                    }
                }
            } catch (SshChannelOpenException e) {
                channelOpenFailed(e);
                return;
            } catch (IOException e) {
                log("Shell: " + message(e));
            }
            log("Shell closed");
            if (live()) {
                shellOptions.onDisconnect();
            }
            // the terminal ends with the connection
            s.close(false);
        });
    }

    @Implementation
    protected void exec(final SshClient.IExecOptions execOptions) {
        run(() -> {
            ClientSession s = session;
            if (s == null) {
                return;
            }
            try (ChannelExec channel = s.createExecChannel(execOptions.getCommand())) {
                ByteArrayOutputStream stdout = new ByteArrayOutputStream();
                channel.setOut(stdout);
                channel.setErr(new ByteArrayOutputStream());
                channel.open().verify(CHANNEL_TIMEOUT_MS);
                channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0L);
                Integer status = channel.getExitStatus();
                if (live()) {
                    execOptions.onComplete(status != null ? status : -1, stdout.toByteArray());
                }
            } catch (SshChannelOpenException e) {
                channelOpenFailed(e);
            } catch (IOException e) {
                fail(SshClient.ERROR_LIBSSH2_FAILED, "Exec failed: " + message(e));
            }
        });
    }

    @Implementation
    protected void sftp(final SshClient.ISftpOptions sftpOptions) {
        run(() -> {
            ClientSession s = session;
            if (s == null) {
                return;
            }
            try {
                Sftp sftp = new Sftp(0);
                // version 3, as OpenSSH speaks it: the listing then carries the "ls -l" long names
                ((ShadowSftp) Shadow.extract(sftp)).attach(SftpClientFactory.instance().createSftpClient(s, SftpVersionSelector.MINIMUM));
                log("SFTP opened");
                if (live()) {
                    sftpOptions.onReady(SshClient.ERROR_NONE, sftp);
                }
            } catch (IOException e) {
                log("SFTP: " + message(e));
                if (live()) {
                    sftpOptions.onReady(e instanceof SftpException ? ((SftpException) e).getStatus() : SftpConstants.SSH_FX_FAILURE, null);
                }
            }
        });
    }

    @Implementation
    protected void portForwarding(final int family, final SshClient.IPortForwardingOptions forwarding) {
        run(() -> {
            ClientSession s = session;
            if (s == null) {
                return;
            }
            String bindAddress = forwarding.getBindAddress() == null || forwarding.getBindAddress().isEmpty()
                    ? "127.0.0.1" : forwarding.getBindAddress();
            SshdSocketAddress bind = new SshdSocketAddress(bindAddress, forwarding.getPort());
            SshdSocketAddress bound;
            try {
                switch (family) {
                    case SshClient.PORT_FORWARDING_LOCAL:
                        bound = s.startLocalPortForwarding(bind, new SshdSocketAddress(forwarding.getHost(), forwarding.getHostPort()));
                        break;
                    case SshClient.PORT_FORWARDING_REMOTE:
                        bound = s.startRemotePortForwarding(bind, new SshdSocketAddress(forwarding.getHost(), forwarding.getHostPort()));
                        break;
                    case SshClient.PORT_FORWARDING_DYNAMIC:
                        bound = s.startDynamicPortForwarding(bind);
                        break;
                    default:
                        throw new IOException("Unknown forwarding family " + family);
                }
            } catch (IOException e) {
                fail(SshClient.ERROR_LIBSSH2_FAILED, "Port forwarding failed: " + message(e));
                return;
            }
            log("Forwarding from " + bindAddress + ":" + bound.getPort());
            synchronized (forwards) {
                forwards.add(forwarding);
            }
            if (live()) {
                forwarding.onReady(new PortForwarding(0, bound.getPort()));
            }
        });
    }

    @Implementation
    protected void close() {
        closed = true;
        for (CompletableFuture<?> f : pending) {
            f.complete(null);
        }
        ClientSession s = session;
        if (s != null) {
            s.close(false);
        }
    }

    @Implementation
    protected void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        close();
        // stopping MINA may wait for its own threads, so never on the caller's
        new Thread(this::stopMina, "ssh-stop").start();
        threads.shutdown();
    }

    private void onLinkClosed() {
        log("Disconnected");
        List<SshClient.IPortForwardingOptions> stoppedForwards;
        synchronized (forwards) {
            stoppedForwards = new ArrayList<>(forwards);
            forwards.clear();
        }
        for (SshClient.IPortForwardingOptions forwarding : stoppedForwards) {
            if (live()) {
                forwarding.onDisconnect();
            }
        }
        if (ended.compareAndSet(false, true) && live()) {
            options.onDisconnect();
        }
        stopMina();
    }

    /** A fatal error: reported once, nothing follows it; after close() it is the disconnect. */
    private void fail(int code, String message) {
        log(message);
        if (ended.compareAndSet(false, true) && live()) {
            if (closed) {
                options.onDisconnect();
            } else {
                options.onError(code, message);
            }
        }
        close();
        stopMina();
    }

    /** A refused channel is reported but keeps the connection. */
    private void channelOpenFailed(SshChannelOpenException e) {
        String message = "Channel open failure: " + message(e);
        log(message);
        if (live()) {
            options.onError(SshClient.ERROR_LIBSSH2_FAILED, message);
        }
    }

    private void stopMina() {
        org.apache.sshd.client.SshClient client = mina;
        if (client != null && stopped.compareAndSet(false, true)) {
            client.stop();
        }
    }

    private boolean live() {
        return !disposed;
    }

    private void run(Runnable task) {
        try {
            threads.execute(task);
        } catch (RejectedExecutionException ignored) {
            // disposed
        }
    }

    private <T> T await(CompletableFuture<T> future) {
        pending.add(future);
        try {
            if (closed) {
                return null;
            }
            return future.get();
        } catch (Exception e) {
            return null;
        } finally {
            pending.remove(future);
        }
    }

    private static String message(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Writes a line to the client's connection log (LibTermiusSshClient.getLogger()), when it has one. */
    private void log(String line) {
        if (line == null || line.isEmpty()) {
            return;
        }
        try {
            Object logger = realClient.getClass().getMethod("getLogger").invoke(realClient);
            if (logger != null) {
                logger.getClass().getMethod("info", String.class).invoke(logger, line);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // a bare SshClient keeps no log
        }
    }

    /** Serves the keys of the shell's SshAgentStorage to the remote side, asking before each signature. */
    private final class AgentFactory extends LocalAgentFactory {
        @Override
        public SshAgent createClient(Session s, FactoryManager manager) {
            return new PromptingAgent();
        }
    }

    private final class PromptingAgent implements SshAgent {
        private ShadowSshAgentStorage storage() {
            SshClient.IAgentOptions agent = agentOptions;
            return agent == null || agent.getStorage() == null ? null : (ShadowSshAgentStorage) Shadow.extract(agent.getStorage());
        }

        @Override
        public Iterable<? extends Map.Entry<PublicKey, String>> getIdentities() {
            List<Map.Entry<PublicKey, String>> identities = new ArrayList<>();
            ShadowSshAgentStorage storage = storage();
            if (storage != null) {
                for (KeyPair pair : storage.keys) {
                    identities.add(new AbstractMap.SimpleImmutableEntry<>(pair.getPublic(), ""));
                }
            }
            return identities;
        }

        @Override
        public Map.Entry<String, byte[]> sign(SessionContext s, PublicKey key, String algorithm, byte[] data) throws IOException {
            ShadowSshAgentStorage storage = storage();
            KeyPair pair = storage == null ? null : storage.find(key);
            if (pair == null) {
                throw new IOException("No such key in the agent");
            }
            SshAgentPromptRequest request = new SshAgentPromptRequest(0);
            ShadowSshAgentPromptRequest decision = Shadow.extract(request);
            if (!live()) {
                throw new IOException("Agent closed");
            }
            agentOptions.onPrompt(request);
            Boolean accepted = await(decision.decision);
            if (accepted == null || !accepted) {
                throw new IOException("Agent request rejected");
            }
            AgentImpl signer = new AgentImpl();
            signer.addIdentity(pair, "");
            return signer.sign(s, key, algorithm, data);
        }

        @Override
        public void addIdentity(KeyPair key, String comment, SshAgentKeyConstraint... constraints) throws IOException {
            throw new IOException("The forwarded agent does not take keys");
        }

        @Override
        public void removeIdentity(PublicKey key) throws IOException {
            throw new IOException("The forwarded agent does not remove keys");
        }

        @Override
        public void removeAllIdentities() throws IOException {
            throw new IOException("The forwarded agent does not remove keys");
        }

        @Override
        public boolean isOpen() {
            return !disposed;
        }

        @Override
        public void close() {
        }
    }
}
