// Stands in for the native Telnet library behind TelnetClient: commons-net's TelnetClient does the protocol.
package com.valmenex.host;

import com.valmenex.termius.libtermius.TelnetClient;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(TelnetClient.class)
public class ShadowTelnetClient {

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int DEFAULT_COLUMNS = 80;
    private static final int DEFAULT_ROWS = 24;

    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile int columns = DEFAULT_COLUMNS;
    private volatile int rows = DEFAULT_ROWS;
    private final WindowSizeOptionHandler windowSize = new WindowSizeOptionHandler(DEFAULT_COLUMNS, DEFAULT_ROWS, true, false, true, false) {
        @Override
        public int[] startSubnegotiationLocal() {
            // NAWS with the current size, also when the server asks only after a resize
            return new WindowSizeOptionHandler(columns, rows).startSubnegotiationLocal();
        }
    };
    private volatile org.apache.commons.net.telnet.TelnetClient telnet;
    private volatile TelnetClient.ITelnetOptions options;
    private volatile boolean closed;
    private volatile boolean disposed;

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void connect(TelnetClient.ITelnetOptions telnetOptions) {
        options = telnetOptions;
        String terminalType = telnetOptions.getTerminalType() != null ? telnetOptions.getTerminalType() : "VT100";
        org.apache.commons.net.telnet.TelnetClient client = new org.apache.commons.net.telnet.TelnetClient(terminalType);
        telnet = client;
        try {
            client.addOptionHandler(new TerminalTypeOptionHandler(terminalType, false, false, true, false));
            client.addOptionHandler(windowSize);
            client.addOptionHandler(new EchoOptionHandler(false, false, false, true));
            client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
        } catch (InvalidTelnetOptionException | IOException e) {
            end(TelnetClient.ERROR_PROTOCOL, "Telnet negotiation failed: " + e.getMessage());
            return;
        }
        try {
            client.setConnectTimeout(CONNECT_TIMEOUT_MS);
            client.connect(telnetOptions.getHost(), telnetOptions.getPort() > 0 ? telnetOptions.getPort() : 23);
        } catch (IOException e) {
            end(TelnetClient.ERROR_NETWORK, "Could not connect to " + telnetOptions.getHost() + ": " + e.getMessage());
            return;
        }
        if (!disposed) {
            telnetOptions.onConnect();
        }
        Thread reader = new Thread(this::read, "telnet-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Passes the server's data on, IAC sequences already removed, and answers the login prompts once each. */
    private void read() {
        String username = options.getUsername();
        String password = options.getPassword();
        StringBuilder recent = new StringBuilder();
        byte[] buffer = new byte[8192];
        try {
            InputStream in = telnet.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (n == 0) {
                    continue;
                }
                if (!disposed) {
                    options.onData(Arrays.copyOf(buffer, n));
                }
                if (username == null && password == null) {
                    continue;
                }
                recent.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                String text = recent.toString().trim().toLowerCase(Locale.ROOT);
                if (username != null && text.endsWith("login:")) {
                    answer(username);
                    username = null;
                    recent.setLength(0);
                } else if (password != null && text.endsWith("password:")) {
                    answer(password);
                    password = null;
                    username = null;
                    recent.setLength(0);
                } else if (recent.length() > 256) {
                    recent.delete(0, recent.length() - 256);
                }
            }
            end(TelnetClient.ERROR_NONE, null);
        } catch (IOException e) {
            if (closed) {
                end(TelnetClient.ERROR_NONE, null);
            } else {
                end(TelnetClient.ERROR_NETWORK, "Connection lost: " + e.getMessage());
            }
        }
    }

    private void answer(String text) throws IOException {
        OutputStream out = telnet.getOutputStream();
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** onDisconnect (code 0) or onError, once. */
    private void end(int code, String message) {
        if (!ended.compareAndSet(false, true) || disposed) {
            return;
        }
        if (code == TelnetClient.ERROR_NONE) {
            options.onDisconnect();
        } else {
            options.onError(code, message);
        }
    }

    @Implementation
    protected void resize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        org.apache.commons.net.telnet.TelnetClient client = telnet;
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            client.sendSubnegotiation(windowSize.startSubnegotiationLocal());
        } catch (IOException | IllegalArgumentException e) {
            // the reader reports a lost connection
        }
    }

    @Implementation
    protected void send(byte[] bytes) {
        org.apache.commons.net.telnet.TelnetClient client = telnet;
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            OutputStream out = client.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // the reader reports a lost connection
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        org.apache.commons.net.telnet.TelnetClient client = telnet;
        if (client != null && client.isConnected()) {
            try {
                client.disconnect();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Implementation
    protected void dispose() {
        disposed = true;
        close();
    }
}
