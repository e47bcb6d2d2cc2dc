/*
 * Runs a real mosh-server on the loopback address with /bin/sh as its command, then drives a
 * MoshClient with the connect port and key parsed from the text the server prints. The listener's
 * callbacks fill two shared buffers, and the test thread polls them, first for the command's
 * output and then for one clean stop. The finally block disposes the client and kills the server
 * by the pid from that text.
 */
package com.valmenex.termius.libtermius;

import static org.junit.Assert.assertTrue;

import com.valmenex.terminal.transport.mosh.IMoshListener;
import com.valmenex.terminal.transport.mosh.MoshClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MoshClientShadowTest {

    @Test
    public void runsCommandThroughMoshServer() throws Exception {
        int port;
        // Binding UDP port 0 and closing the socket at once finds a free port for mosh-server to
        // take with -p.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("mosh-server", "new", "-i", "127.0.0.1", "-p", String.valueOf(port),
                "--", "/bin/sh").redirectErrorStream(true);
        builder.environment().put("LANG", "C.UTF-8");
        builder.environment().put("LC_ALL", "C.UTF-8");
        Process server = builder.start();
        // readAll blocks until the output stream ends, so the whole banner, with its MOSH CONNECT
        // line, is read before the exit check.
        String banner = readAll(server.getInputStream());
        // The launching process must exit within 10 seconds; the banner is the failure message.
        assertTrue(banner, server.waitFor(10, TimeUnit.SECONDS));
        Matcher connect = Pattern.compile("MOSH CONNECT (\\d+) (\\S+)").matcher(banner);
        Matcher pid = Pattern.compile("pid = (\\d+)").matcher(banner);
        assertTrue(banner, connect.find());

        // StringBuffer is used because the listener appends on the client's threads while the test
        // thread reads.
        final StringBuffer received = new StringBuffer();
        final StringBuffer stops = new StringBuffer();
        MoshClient client = new MoshClient("127.0.0.1", Integer.parseInt(connect.group(1)), connect.group(2), 80, 24,
                new IMoshListener() {
                    @Override
                    public void onDisconnect(int suspend, boolean start) {
                    }

                    @Override
                    public void onReceived(byte[] bytes) {
                        received.append(new String(bytes, StandardCharsets.UTF_8));
                    }

                    @Override
                    public void onStop(boolean broken) {
                        stops.append("stop ").append(broken).append(';');
                    }
                });
        try {
            client.start();
            // The shell expands $((6*7)), so finding mosh-42 proves the command ran rather than
            // that the typed text came back as echo.
            client.send("echo mosh-$((6*7))\n".getBytes(StandardCharsets.UTF_8));
            // Polls at most 150 times, 100 ms apart, about 15 seconds.
            for (int i = 0; i < 150 && received.indexOf("mosh-42") < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(received.toString(), received.indexOf("mosh-42") >= 0);
            client.stop();
            for (int i = 0; i < 100 && stops.length() == 0; i++) {
                Thread.sleep(100);
            }
            // Exactly one stop with broken false must arrive; a second stop or a broken one fails
            // the test.
            assertTrue(stops.toString(), stops.toString().equals("stop false;"));
        } finally {
            client.dispose();
            // The server is killed only when the banner held a pid.
            if (pid.find()) {
                new ProcessBuilder("kill", pid.group(1)).start().waitFor(5, TimeUnit.SECONDS);
            }
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
