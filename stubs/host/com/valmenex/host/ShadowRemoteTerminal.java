// Stands in for the native shell channel behind RemoteTerminal: an Apache MINA SSHD ChannelShell.
package com.valmenex.host;

import com.valmenex.termius.libtermius.RemoteTerminal;

import org.apache.sshd.client.channel.ChannelShell;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;

@Implements(RemoteTerminal.class)
public class ShadowRemoteTerminal {

    volatile ChannelShell channel;

    @Implementation
    protected void sendData(byte[] bytes) {
        try {
            OutputStream in = channel.getInvertedIn();
            in.write(bytes);
            in.flush();
        } catch (IOException e) {
            // the channel is gone; its reader reports the end
        }
    }

    @Implementation
    protected void sendSize(int columns, int rows) {
        try {
            channel.sendWindowChange(columns, rows);
        } catch (IOException e) {
            // the channel is gone; its reader reports the end
        }
    }
}
