package nordpol.android;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.Closeable;
import java.io.IOException;

// Stand-in for nordpol's AndroidCard: an ISO-DEP smart card reached through an NFC tag.
public class AndroidCard implements Closeable {

    private static final int TIMEOUT_MS = 5000;

    private final IsoDep isoDep;

    private AndroidCard(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /**
     * Connects to the tag's ISO-DEP interface; null when the tag has none.
     */
    public static AndroidCard get(Tag tag) throws IOException {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return null;
        }
        isoDep.connect();
        isoDep.setTimeout(TIMEOUT_MS);
        return new AndroidCard(isoDep);
    }

    public byte[] transceive(byte[] command) throws IOException {
        return isoDep.transceive(command);
    }

    public boolean isConnected() {
        return isoDep.isConnected();
    }

    @Override
    public void close() throws IOException {
        isoDep.close();
    }
}
