// Stands in for the native library's proxy support: an HTTP CONNECT, SOCKS4 or SOCKS5 handshake, relayed through a loopback port that MINA connects to.
package com.valmenex.host;

import com.valmenex.termius.libtermius.ProxyOptions;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;

final class ProxyRelay {

    private static final int TIMEOUT_MS = 30000;

    private ProxyRelay() {
    }

    /**
     * Opens a tunnel to host:port through the proxy and returns the loopback address that
     * carries it; the first connection accepted there is joined to the tunnel.
     */
    static InetSocketAddress open(ProxyOptions proxy, String host, int port, ExecutorService threads) throws IOException {
        final Socket tunnel = new Socket();
        try {
            tunnel.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), TIMEOUT_MS);
            tunnel.setSoTimeout(TIMEOUT_MS);
            switch (proxy.getType()) {
                case 1:
                    httpConnect(tunnel, proxy, host, port);
                    break;
                case 2:
                    socks4(tunnel, proxy, host, port);
                    break;
                case 3:
                    socks5(tunnel, proxy, host, port);
                    break;
                default:
                    throw new IOException("Unknown proxy type " + proxy.getType());
            }
            tunnel.setSoTimeout(0);
        } catch (IOException e) {
            tunnel.close();
            throw e;
        }
        final ServerSocket local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        local.setSoTimeout(TIMEOUT_MS);
        threads.execute(() -> {
            try (ServerSocket server = local) {
                final Socket peer = server.accept();
                threads.execute(() -> pipe(peer, tunnel));
                pipe(tunnel, peer);
            } catch (IOException e) {
                closeQuietly(tunnel);
            }
        });
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), local.getLocalPort());
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side closed
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static boolean hasText(String s) {
        return s != null && !s.isEmpty();
    }

    private static void httpConnect(Socket s, ProxyOptions proxy, String host, int port) throws IOException {
        StringBuilder request = new StringBuilder()
                .append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(':').append(port).append("\r\n");
        if (hasText(proxy.getUsername())) {
            String credentials = proxy.getUsername() + ":" + (proxy.getPassword() == null ? "" : proxy.getPassword());
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        request.append("\r\n");
        s.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        s.getOutputStream().flush();
        InputStream in = s.getInputStream();
        String status = readLine(in);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].equals("200")) {
            throw new IOException("HTTP proxy refused: " + status);
        }
        while (!readLine(in).isEmpty()) {
            // skip the response headers
        }
    }

    /** Reads one CRLF-terminated line byte by byte, so nothing past the headers is consumed. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Proxy closed the connection");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void socks4(Socket s, ProxyOptions proxy, String host, int port) throws IOException {
        byte[] address = InetAddress.getByName(host).getAddress();
        if (address.length != 4) {
            throw new IOException("SOCKS4 needs an IPv4 address for " + host);
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[]{4, 1, (byte) (port >> 8), (byte) port});
        request.write(address);
        if (hasText(proxy.getUsername())) {
            request.write(proxy.getUsername().getBytes(StandardCharsets.UTF_8));
        }
        request.write(0);
        s.getOutputStream().write(request.toByteArray());
        s.getOutputStream().flush();
        byte[] reply = new byte[8];
        new DataInputStream(s.getInputStream()).readFully(reply);
        if (reply[1] != 90) {
            throw new IOException("SOCKS4 proxy refused the connection (" + (reply[1] & 0xff) + ")");
        }
    }

    private static void socks5(Socket s, ProxyOptions proxy, String host, int port) throws IOException {
        OutputStream out = s.getOutputStream();
        DataInputStream in = new DataInputStream(s.getInputStream());
        boolean login = hasText(proxy.getUsername());
        out.write(login ? new byte[]{5, 2, 0, 2} : new byte[]{5, 1, 0});
        out.flush();
        byte[] choice = new byte[2];
        in.readFully(choice);
        if (choice[1] == 2 && login) {
            byte[] user = proxy.getUsername().getBytes(StandardCharsets.UTF_8);
            byte[] password = (proxy.getPassword() == null ? "" : proxy.getPassword()).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(1);
            auth.write(user.length);
            auth.write(user);
            auth.write(password.length);
            auth.write(password);
            out.write(auth.toByteArray());
            out.flush();
            byte[] status = new byte[2];
            in.readFully(status);
            if (status[1] != 0) {
                throw new IOException("SOCKS5 proxy refused the login");
            }
        } else if (choice[1] != 0) {
            throw new IOException("SOCKS5 proxy accepts none of the offered methods");
        }
        byte[] name = host.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[]{5, 1, 0, 3, (byte) name.length});
        request.write(name);
        request.write(new byte[]{(byte) (port >> 8), (byte) port});
        out.write(request.toByteArray());
        out.flush();
        byte[] head = new byte[4];
        in.readFully(head);
        if (head[1] != 0) {
            throw new IOException("SOCKS5 proxy refused the connection (" + (head[1] & 0xff) + ")");
        }
        int addressLength = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
        in.readFully(new byte[addressLength + 2]);
    }
}
