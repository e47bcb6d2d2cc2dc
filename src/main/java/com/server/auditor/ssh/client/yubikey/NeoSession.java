/*
 * Adapts an NFC card to the ApduChannel that OathSession drives. The super constructor already
 * selects the applet over the card, so building a session can fail with an IOException or
 * AppletMissingException.
 */
package com.server.auditor.ssh.client.yubikey;

import com.server.auditor.ssh.client.yubikey.apdu.ApduChannel;
import com.server.auditor.ssh.client.yubikey.apdu.OathSession;
import com.server.auditor.ssh.client.yubikey.error.AppletMissingException;

import java.io.IOException;

import nordpol.android.AndroidCard;

/**
 * The OATH applet of a YubiKey NEO held to the phone (NFC).
 */
public class NeoSession extends OathSession {

    public NeoSession(KeyManager keyManager, AndroidCard card) throws IOException, AppletMissingException {
        super(keyManager, new CardChannel(card));
    }

    private static class CardChannel implements ApduChannel {
        private final AndroidCard card;

        CardChannel(AndroidCard card) throws IOException {
            if (card == null) {
                // The channel is built as the argument of the super call, so a null card fails
                // here before any applet selection is tried.
                throw new IOException("The tag is not an ISO-DEP card");
            }
            this.card = card;
        }

        @Override
        public byte[] transceive(byte[] data) {
            try {
                return card.transceive(data);
            } catch (IOException e) {
                // The channel interface declares no checked exception, so the card's IOException
                // travels wrapped and OathSession unwraps it again.
                throw new OathSession.ChannelException(e);
            }
        }

        @Override
        public boolean isConnected() {
            return card.isConnected();
        }

        @Override
        public void close() throws IOException {
            card.close();
        }
    }
}
