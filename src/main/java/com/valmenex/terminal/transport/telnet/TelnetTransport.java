/*
 * Adapts a Telnet client to the terminal transport base class. The constructor installs a callback
 * on the options before any connect, and the client reports connect, disconnect, error and
 * incoming data through it. Those callbacks keep the connected flag and forward events to the base
 * class notifiers. Incoming bytes are decoded with the given charset into characters, while write
 * sends raw bytes only while connected.
 */
package com.valmenex.terminal.transport.telnet;

import android.support.annotation.NonNull;

import com.valmenex.terminal.util.logging.Logger;
import com.valmenex.terminal.transport.base.ChunkDecoder;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;
import com.valmenex.termius.libtermius.TelnetClient;
import com.valmenex.termius.libtermius.wrappers.options.TelnetChannelCallback;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class TelnetTransport extends TerminalTransport {

    private final TelnetClient client;
    private final TransportLogger logger;
    private TelnetOptions options;
    private final String encoding;
    private ChunkDecoder decoder;
    /**
     * Set true only in onConnect and false on disconnect or error.
     */
    private boolean connected = false;

    public TelnetTransport(TransportType type, TelnetOptions options, @NonNull String encoding) {
        super(type);
        this.client = new TelnetClient();
        this.logger = new TransportLogger();
        this.options = options;
        this.encoding = encoding;
        // Runs here so the callback is already on the options that connect() hands to the client.
        notifyOnPause2();
    }

    @Override
    public void connect() {
        client.connect(options);
    }

    @Override
    public void disconnect() {
        client.close();
    }

    @Override
    public List<String> getHistoryCommands() {
        return new ArrayList<>();
    }

    @Override
    public TransportLogger getLogger() {
        return logger;
    }

    @Override
    public OsType getOSType() {
        return OsType.Unknown;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    protected boolean resizeImpl(int columns, int rows, int pixelsWidth, int pixelsHeight) {
        try {
            client.resize(columns, rows);
            return true;
        } catch (Exception e) {
            Logger.getInstance().getSink().report(e);
            timber.log.Timber.d(e);
            return false;
        }
    }

    private void notifyOnPause2() {
        options.setTelnetChannelCallback(new TelnetChannelCallback() {
            @Override
            public void onConnect() {
                connected = true;
                notifyOnConnected();
                notifyOnMetadata();
            }

            @Override
            public void onDisconnect() {
                connected = false;
                notifyOnDisconnected();
                // Both the disconnect and the error path dispose the client after notifying
                // listeners.
                client.dispose();
            }

            @Override
            public void onError(int i, String s) {
                connected = false;
                // The error code is dropped; only the message reaches listeners, wrapped in a
                // RuntimeException.
                notifyOnFail(new RuntimeException(s));
                client.dispose();
            }

            @Override
            public void onData(byte[] data) {
                try {
                    // Bytes of a character split across chunks wait for the next chunk. If the
                    // encoding is unsupported, the chunk is dropped.
                    if (decoder == null) {
                        decoder = new ChunkDecoder(Charset.forName(encoding));
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }
                String value = decoder.decode(data);
                notifyOnData(value.toCharArray(), value.length());
            }
        });
    }

    /**
     * Terminal type changes have no effect on a Telnet session here.
     */
    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType terminalType) {

    }

    @Override
    public void write(byte[] value) {
        // Writes before onConnect, or after a disconnect or error, are dropped without notice.
        if (!isConnected()) {
            return;
        }
        // a lone carriage return is sent as a line feed
        if (value.length == 1 && value[0] == 13) {
            // This changes the caller's array in place, so a buffer the caller reuses keeps the
            // 10.
            value[0] = 10;
        }
        client.send(value);
    }
}
