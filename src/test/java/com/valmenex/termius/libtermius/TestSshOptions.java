/*
 * Supplies SshClient with connection settings held in plain fields that tests set before
 * connecting. It turns the client's callbacks into text events in a blocking queue that tests read
 * in order with next(). Host key and keyboard-interactive requests are answered at once from
 * acceptHostKey and keyboardAnswer, and the last host key request with a nonzero check result is
 * kept for the test to inspect.
 */
package com.valmenex.termius.libtermius;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** ISshOptions for the engine tests: settings as fields, callbacks recorded as events. */
class TestSshOptions implements SshClient.ISshOptions {

    /**
     * Shared bound, in seconds, for every wait in these tests.
     */
    static final long WAIT_SECONDS = 20;

    String host = "127.0.0.1";
    int port;
    String username = "user";
    String password = "";
    String privateKey = "";
    String passphrase = "";
    String[] knownHosts = new String[0];
    ProxyOptions proxy;
    /** Answer to every keyboard-interactive prompt; null cancels the round. */
    String keyboardAnswer;
    /** Whether a host key that is not a match gets accepted. */
    boolean acceptHostKey = true;

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Volatile because it is written on the client's callback thread and read on the test thread.
     */
    volatile KnownhostsRequest knownhostsRequest;

    TestSshOptions(int port) {
        this.port = port;
    }

    /** The next event: "connect", "disconnect" or "error <code> <message>". */
    String next() throws InterruptedException {
        String event = events.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        // A timeout becomes "timeout" rather than null, so assertEquals shows it and startsWith
        // calls do not throw.
        return event != null ? event : "timeout";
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
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getPassphrase() {
        return passphrase;
    }

    @Override
    public int getKeepaliveInterval() {
        return 0;
    }

    @Override
    public int getKeepaliveWantReply() {
        return 0;
    }

    @Override
    public String[] getKnownhosts() {
        return knownHosts;
    }

    @Override
    public ProxyOptions getProxyOptions() {
        return proxy;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        return null;
    }

    @Override
    public void onConnect() {
        events.add("connect");
    }

    @Override
    public void onDisconnect() {
        events.add("disconnect");
    }

    @Override
    public void onError(int code, String message) {
        events.add("error " + code + " " + message);
    }

    @Override
    public void onKnownhostsRequest(KnownhostsRequest request) {
        // A check result of 0 is left unanswered and unrecorded; any other result is stored, then
        // resolved or cancelled.
        if (request.getCheckResult() == 0) {
            return;
        }
        knownhostsRequest = request;
        if (acceptHostKey) {
            request.resolve();
        } else {
            request.cancel();
        }
    }

    @Override
    public void onKeyboardInteractive(KeyboardInteractiveRequest request) {
        if (keyboardAnswer == null) {
            // With no answer set, the whole round is cancelled.
            request.cancel();
            return;
        }
        for (SshPrompt ignored : request.getPrompts()) {
            // Each prompt is answered with the same one-element array.
            request.resolve(new String[]{keyboardAnswer});
        }
    }
}
