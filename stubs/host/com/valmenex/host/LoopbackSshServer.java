// A real SSH server on 127.0.0.1 (Apache MINA SSHD) for tests and the start: /bin/sh under a pty, exec, SFTP, password, keyboard-interactive and public-key login, port forwarding.
package com.valmenex.host;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class LoopbackSshServer implements Closeable {

    private final SshServer server;
    private final String user;
    private final List<PublicKey> authorizedKeys = new CopyOnWriteArrayList<>();

    /**
     * Starts on a free port. One account, user with password; root is both the SFTP root and the
     * working directory of shells and commands.
     */
    public LoopbackSshServer(final String user, final String password, Path root) throws IOException {
        this.user = user;
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ShadowSshClient.dropBouncyCastleKeyExchanges(server);
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setKeyboardInteractiveAuthenticator(DefaultKeyboardInteractiveAuthenticator.INSTANCE);
        server.setPublickeyAuthenticator((u, key, session) -> user.equals(u) && isAuthorized(key));
        server.setShellFactory(channel -> new HostProcess(null, root.toFile()));
        server.setCommandFactory((channel, command) -> new HostProcess(command, root.toFile()));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
    }

    private boolean isAuthorized(PublicKey key) {
        for (PublicKey authorized : authorizedKeys) {
            if (KeyUtils.compareKeys(authorized, key)) {
                return true;
            }
        }
        return false;
    }

    public int getPort() {
        return server.getPort();
    }

    /** Keyboard-interactive logins ask for the password with this question instead of "Password: ". */
    public void askForThePasswordAs(String prompt) {
        askForACode(prompt, null);
    }

    /** Keyboard-interactive logins ask this question and take an answer the check accepts, as a one-time-code module does. */
    public void askForACode(String prompt, Predicate<String> check) {
        server.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator() {
            @Override
            protected String getInteractionPrompt(ServerSession session) {
                return prompt;
            }

            @Override
            public boolean authenticate(ServerSession session, String username, List<String> responses) throws Exception {
                return check == null ? super.authenticate(session, username, responses)
                        : user.equals(username) && responses.size() == 1 && check.test(responses.get(0));
            }
        });
    }

    /** Lets the public key log in as the user. */
    public void authorize(PublicKey key) {
        authorizedKeys.add(key);
    }

    /** The host key as "keytype base64", the form of a known-hosts entry after its "[host]:port". */
    public String getHostKey() throws IOException, GeneralSecurityException {
        for (KeyPair pair : server.getKeyPairProvider().loadKeys(null)) {
            return PublicKeyEntry.toString(pair.getPublic());
        }
        throw new IOException("No host key");
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
