// A small Telnet server on 127.0.0.1 for tests and the start: negotiates TERMINAL-TYPE, NAWS, ECHO and SGA, asks "login:" and "Password:", then runs /bin/sh under a pty.
package com.valmenex.host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LoopbackTelnetServer implements Closeable {

    private static final int IAC = 255;
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;
    private static final int ECHO = 1;
    private static final int SGA = 3;
    private static final int TTYPE = 24;
    private static final int NAWS = 31;

    private final ServerSocket serverSocket;
    private final String user;
    private final String password;
    private final Path root;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile String terminalType;
    private volatile int columns;
    private volatile int rows;

    /** Starts on a free port. One account, user with password; shells start in root. */
    public LoopbackTelnetServer(String user, String password, Path root) throws IOException {
        this.user = user;
        this.password = password;
        this.root = root;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "telnet-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The terminal type the last client reported, or null. */
    public String getTerminalType() {
        return terminalType;
    }

    /** The window size the last client reported (NAWS), 0 before any. */
    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread thread = new Thread(() -> serve(socket), "telnet-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        HostProcess shell = new HostProcess(null, root.toFile());
        try {
            OutputStream out = socket.getOutputStream();
            TelnetInput in = new TelnetInput(socket.getInputStream(), out, shell);
            out.write(new byte[]{(byte) IAC, (byte) DO, TTYPE, (byte) IAC, (byte) DO, NAWS,
                    (byte) IAC, (byte) WILL, ECHO, (byte) IAC, (byte) WILL, SGA, (byte) IAC, (byte) DO, SGA});
            out.write("login: ".getBytes(StandardCharsets.UTF_8));
            out.flush();
            String login = readLine(in, out, true);
            out.write("Password: ".getBytes(StandardCharsets.UTF_8));
            out.flush();
            String pass = readLine(in, out, false);
            if (!user.equals(login) || !password.equals(pass)) {
                out.write("Login incorrect\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                closeClient(socket);
                return;
            }
            shell.setInputStream(in);
            shell.setOutputStream(out);
            shell.setErrorStream(out);
            shell.setExitCallback((status, message, closeSession) -> closeClient(socket));
            shell.start(terminalType, columns > 0 ? columns : 80, rows > 0 ? rows : 24);
        } catch (IOException e) {
            closeClient(socket);
        }
    }

    private static String readLine(InputStream in, OutputStream out, boolean echo) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\r' && c != '\n') {
            if (c == -1) {
                throw new IOException("Client closed the connection");
            }
            line.write(c);
            if (echo) {
                out.write(c);
                out.flush();
            }
        }
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private void closeClient(Socket socket) {
        clients.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : clients) {
            closeClient(socket);
        }
    }

    /** The client's bytes with the Telnet commands taken out; CR NUL and CR LF become CR. */
    private final class TelnetInput extends InputStream {
        private static final int DATA = 0;
        private static final int COMMAND = 1;
        private static final int OPTION = 2;
        private static final int SUBNEGOTIATION = 3;
        private static final int SUBNEGOTIATION_IAC = 4;
        private static final int NONE = -2;

        private final InputStream raw;
        private final OutputStream out;
        private final HostProcess shell;
        private final ByteArrayOutputStream subnegotiation = new ByteArrayOutputStream();
        private int state = DATA;
        private int command;
        private boolean lastCr;

        TelnetInput(InputStream raw, OutputStream out, HostProcess shell) {
            this.raw = raw;
            this.out = out;
            this.shell = shell;
        }

        @Override
        public int read() throws IOException {
            int c;
            do {
                int b = raw.read();
                if (b == -1) {
                    return -1;
                }
                c = step(b);
            } while (c == NONE);
            return c;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int c = read();
            if (c == -1) {
                return -1;
            }
            buffer[offset] = (byte) c;
            int n = 1;
            while (n < length && raw.available() > 0) {
                c = step(raw.read());
                if (c != NONE) {
                    buffer[offset + n++] = (byte) c;
                }
            }
            return n;
        }

        private int step(int b) throws IOException {
            switch (state) {
                case COMMAND:
                    if (b == IAC) {
                        state = DATA;
                        return IAC;
                    }
                    command = b;
                    state = b >= WILL && b <= DONT ? OPTION : b == SB ? SUBNEGOTIATION : DATA;
                    subnegotiation.reset();
                    return NONE;
                case OPTION:
                    state = DATA;
                    if (command == WILL && b == TTYPE) {
                        out.write(new byte[]{(byte) IAC, (byte) SB, TTYPE, 1, (byte) IAC, (byte) SE});
                        out.flush();
                    }
                    return NONE;
                case SUBNEGOTIATION:
                    if (b == IAC) {
                        state = SUBNEGOTIATION_IAC;
                    } else {
                        subnegotiation.write(b);
                    }
                    return NONE;
                case SUBNEGOTIATION_IAC:
                    if (b == SE) {
                        state = DATA;
                        subnegotiated(subnegotiation.toByteArray());
                    } else {
                        state = SUBNEGOTIATION;
                        subnegotiation.write(b);
                    }
                    return NONE;
                default:
                    if (b == IAC) {
                        state = COMMAND;
                        return NONE;
                    }
                    boolean skip = lastCr && (b == 0 || b == '\n');
                    lastCr = b == '\r';
                    return skip ? NONE : b;
            }
        }

        private void subnegotiated(byte[] data) {
            if (data.length > 1 && data[0] == TTYPE && data[1] == 0) {
                terminalType = new String(data, 2, data.length - 2, StandardCharsets.US_ASCII);
            } else if (data.length >= 5 && data[0] == NAWS) {
                columns = (data[1] & 0xff) << 8 | (data[2] & 0xff);
                rows = (data[3] & 0xff) << 8 | (data[4] & 0xff);
                shell.resize(columns, rows);
            }
        }
    }
}
