/*
 * A terminal transport that does nothing: connecting, disconnecting and writing have no effect, it
 * always reports being disconnected and it raises no events.
 */
package com.valmenex.terminal.transport.stub;

import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLogger;
import com.valmenex.terminal.transport.stub.types.OsType;
import com.valmenex.terminal.transport.stub.types.TerminalType;
import com.valmenex.terminal.transport.stub.types.TransportType;

import java.util.ArrayList;
import java.util.List;

public class NullTransport extends TerminalTransport {

    public NullTransport(TransportType transportType) {
        super(transportType);
    }

    @Override
    public void connect() throws Exception {

    }

    @Override
    public void disconnect() throws Exception {

    }

    @Override
    public List<String> getHistoryCommands() {
        return new ArrayList<>();
    }

    @Override
    public TransportLogger getLogger() {
        // A new logger on every call, so lines logged to one are not seen through the next.
        return new TransportLogger();
    }

    @Override
    public OsType getOSType() {
        return OsType.Android;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalType type) {

    }

    @Override
    protected boolean resizeImpl(int width, int heigth, int pxw, int pxh) {
        return false;
    }

    @Override
    public void write(byte[] data) {

    }
}
