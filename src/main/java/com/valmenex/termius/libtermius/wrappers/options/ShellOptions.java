/*
 * Holds the settings for an interactive shell (pty options, agent options and charset) and adapts
 * the shell's callbacks to the terminal. onReady captures the RemoteTerminal and fires the
 * connected listener, and before that write and resizeTerminal do nothing. Incoming bytes are
 * decoded with a lazily built ChunkDecoder for the current charset, then passed as characters to
 * the DataListener, which must be set before the first onData.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.terminal.transport.base.ChunkDecoder;
import com.valmenex.terminal.transport.ssh.listeners.DataListener;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.RemoteTerminal;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.ShellSessionTransport;
import logging.core.Logger;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

public class ShellOptions implements SshClient.IShellOptions {

    private RemoteTerminal mRemoteTerminal;

    private PtyOptions mPtyOptions;
    private SshClient.IAgentOptions mAgentOptions;

    private DataListener mOnClientDataChanged;
    private ShellSessionTransport.IOnShellConnected mOnShellConnectedListener;
    /**
     * The default UTF-8 is overwritten by the constructor argument, which is the value actually
     * used.
     */
    private String mCharset = "UTF-8";

    private ChunkDecoder mDecoder;
    /**
     * Records the charset name mDecoder was built for, so that a later setCharset can be detected.
     */
    private String mDecoderCharset;

    public ShellOptions(PtyOptions ptyOptions, SshClient.IAgentOptions agentOptions, String
            charset, ShellSessionTransport.IOnShellConnected onShellConnectedListener) {
        mPtyOptions = ptyOptions;
        mAgentOptions = agentOptions;
        mCharset = charset;
        mOnShellConnectedListener = onShellConnectedListener;
    }

    public RemoteTerminal getRemoteTerminal() {
        return mRemoteTerminal;
    }

    @Override
    public PtyOptions getPtyOptions() {
        return mPtyOptions;
    }

    @Override
    public SshClient.IAgentOptions getAgentOptions() {
        return mAgentOptions;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        // Takes effect on the next onData, when getDecoder sees that the name differs and builds a
        // new decoder.
        mCharset = charset;
    }

    public void setOnClientDataChanged(DataListener onClientDataChanged) {
        mOnClientDataChanged = onClientDataChanged;
    }

    @Override
    public void onReady(RemoteTerminal flux) {
        mRemoteTerminal = flux;
        if (mOnShellConnectedListener != null) {
            mOnShellConnectedListener.onShellConnected();
        }
    }

    @Override
    public void onData(byte[] data) {
        String r;

        r = getDecoder().decode(data);

        // The length passed comes from the same string as the array, so the two always match.
        mOnClientDataChanged.onDataRead(r.toCharArray(), r.length());
    }

    private ChunkDecoder getDecoder() {
        // Rebuilt only on first use or after the charset name changes. Otherwise the same decoder
        // instance serves every chunk.
        if (mDecoder == null || !mCharset.equals(mDecoderCharset)) {
            Charset charset;
            try {
                charset = Charset.forName(mCharset);
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                // Unknown or malformed names fall back to UTF-8. For example, a name such as
                // "latin-x" decodes as UTF-8.
                charset = StandardCharsets.UTF_8;
            }
            mDecoder = new ChunkDecoder(charset);
            // Stores the requested name, not the fallback's, so an unknown name does not trigger a
            // rebuild on every chunk.
            mDecoderCharset = mCharset;
        }
        return mDecoder;
    }

    @Override
    public void onDisconnect() {
        Logger.debug("--- shell disconnect");
    }

    public void write(byte[] buf) {
        // Before onReady there is no terminal, and the bytes are dropped.
        if (mRemoteTerminal != null) {
            mRemoteTerminal.sendData(buf);
        }
    }

    public void resizeTerminal(int width, int height) {
        // Before onReady the resize is dropped and is not replayed later.
        if (mRemoteTerminal != null) {
            mRemoteTerminal.sendSize(width, height);
        }
    }
}
