// A process on this machine behind a loopback server's session: /bin/sh under a real pseudo-terminal (util-linux script), or one command through /bin/sh -c, with the variables the client's session set.
package com.valmenex.host;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class HostProcess implements Command {

    /** null for an interactive shell under a pty. */
    private final String command;
    private final File directory;
    private InputStream in;
    private OutputStream out;
    private OutputStream err;
    private ExitCallback exitCallback;
    private File ttyName;
    private Process process;
    /** The client's "env" requests, passed on as sshd's AcceptEnv does; the pty size is not. */
    private final Map<String, String> variables = new HashMap<>();

    HostProcess(String command, File directory) {
        this.command = command;
        this.directory = directory;
    }

    @Override
    public void setInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(OutputStream err) {
        this.err = err;
    }

    @Override
    public void setExitCallback(ExitCallback callback) {
        this.exitCallback = callback;
    }

    @Override
    public void start(ChannelSession channel, final Environment env) throws IOException {
        variables.putAll(env.getEnv());
        variables.remove(Environment.ENV_COLUMNS);
        variables.remove(Environment.ENV_LINES);
        start(env.getEnv().get(Environment.ENV_TERM), parse(env.getEnv().get(Environment.ENV_COLUMNS), 80),
                parse(env.getEnv().get(Environment.ENV_LINES), 24));
        if (command == null) {
            env.addSignalListener((ch, signal) -> resize(parse(env.getEnv().get(Environment.ENV_COLUMNS), 80),
                    parse(env.getEnv().get(Environment.ENV_LINES), 24)), Signal.WINCH);
        }
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Starts the process and pumps the streams; the exit callback gets its exit status. */
    void start(String terminalType, int columns, int rows) throws IOException {
        ProcessBuilder builder;
        if (command == null) {
            ttyName = File.createTempFile("pty", ".name");
            // the tty name is written after the initial size, so a resize that waits for it comes later
            String shell = "stty cols " + columns + " rows " + rows + "; tty > " + ttyName.getAbsolutePath() + "; exec /bin/sh -i";
            builder = new ProcessBuilder("script", "-qfec", shell, "/dev/null").redirectErrorStream(true);
            builder.environment().put("TERM", terminalType != null ? terminalType : "xterm");
        } else {
            builder = new ProcessBuilder("/bin/sh", "-c", command);
        }
        builder.environment().putAll(variables);
        process = builder.directory(directory).start();
        final Thread stdout = pump(process.getInputStream(), out, false);
        final Thread stderr = command == null ? null : pump(process.getErrorStream(), err, false);
        pump(in, process.getOutputStream(), true);
        Thread waiter = new Thread(() -> {
            int status;
            try {
                status = process.waitFor();
                stdout.join();
                if (stderr != null) {
                    stderr.join();
                }
            } catch (InterruptedException e) {
                status = -1;
            }
            if (ttyName != null) {
                ttyName.delete();
            }
            exitCallback.onExit(status);
        }, "host-process");
        waiter.setDaemon(true);
        waiter.start();
    }

    /** Copies until either end closes, then (with closeTarget) closes the target, so the other side sees the end. */
    static Thread pump(final InputStream from, final OutputStream to, final boolean closeTarget) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = from.read(buffer)) != -1) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException ignored) {
                // either end closed
            }
            if (closeTarget) {
                try {
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "host-process-io");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Sets the pty's window size; the kernel then signals SIGWINCH to the shell. */
    void resize(int columns, int rows) {
        if (ttyName == null) {
            return;
        }
        try {
            String tty = "";
            for (int i = 0; i < 50 && !tty.startsWith("/dev/") && process.isAlive(); i++) {
                // the shell has just started and not yet written its tty name
                Thread.sleep(i == 0 ? 0 : 100);
                tty = new String(Files.readAllBytes(ttyName.toPath()), StandardCharsets.UTF_8).trim();
            }
            if (tty.startsWith("/dev/")) {
                new ProcessBuilder("stty", "-F", tty, "cols", String.valueOf(columns), "rows", String.valueOf(rows))
                        .start().waitFor();
            }
        } catch (IOException | InterruptedException ignored) {
            // the shell has ended
        }
    }

    @Override
    public void destroy(ChannelSession channel) {
        destroy();
    }

    void destroy() {
        if (process != null) {
            process.destroy();
        }
    }
}
