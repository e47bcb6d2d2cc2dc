/*
 * Builds local shell transports. It decides whether the configured shell is custom by comparing
 * its path against the app's sh hint string and the bundled bash binary path. The transport gets
 * an empty environment list, a single empty-string argument and a stream listener. When the shell
 * is not custom, that listener writes a startup script into the shell once its input stream is
 * ready.
 */
package com.server.auditor.ssh.client.ssh.session.local;

import android.content.Context;
import android.os.Environment;

import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.stub.types.TransportType;
import com.valmenex.terminal.transport.local.LocalShellTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.session.factory.SessionCreator;
import com.server.auditor.ssh.client.utils.binaries.BinaryUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates local shell transports for the given shell path and charset.
 */
public final class LocalSessionFactory implements SessionCreator<TerminalTransport> {

    private String shellPath;
    private String charset;

    public LocalSessionFactory(String shellPath, String charset) {
        this.shellPath = shellPath;
        this.charset = charset;
    }

    /**
     * A null path counts as not custom. Any other path is custom unless it equals the sh hint
     * string or the path that BinaryUtils resolves for "bash_bin".
     */
    private boolean isCustomShell(String shellPath){
        if (shellPath == null){
            return false;
        }
        Context context = TermiusApplication.getAppContext();
        String shPath = context.getString(R.string.path_local_sh_hint);
        String bashPath = BinaryUtils.getBinaryPath(context, "bash_bin");
        if (!shellPath.equals(shPath) && !shellPath.equals(bashPath)){
            return true;
        }
        return false;
    }

    @Override
    public TerminalTransport create() {
        List<String> env = new ArrayList<String>();

        boolean isCustomShell = isCustomShell(shellPath);

        StartupScriptWriter scriptWriter = new StartupScriptWriter();
        // The listener's flag mirrors the custom-shell check, and its stream handler acts only
        // when the flag is false.
        scriptWriter.setEnabled(isCustomShell);

        return new LocalShellTransport(TransportType.Local, shellPath,
                new String[]{""}, env, charset, scriptWriter);
    }

    private static class StartupScriptWriter implements LocalShellTransport.StreamListener {

        private boolean enabled = false;

        private void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Runs when the transport's input stream is ready. For the default sh, the bundled bash or
         * a null path, it changes into external storage and clears the screen.
         */
        @Override
        public void onStreamReady(FileOutputStream writer) {
            if (!enabled) {
                final String startupScript = String.format("cd %s\n clear\n",
                        Environment.getExternalStorageDirectory().getAbsolutePath());
                try {
                    writer.write(startupScript.getBytes());
                    // Flushing pushes the script to the shell right away. A write failure is
                    // swallowed, and the session still opens in the shell's own start directory.
                    writer.flush();
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }

    }
}
