package nordpol.android;

import android.nfc.Tag;

// Stand-in for nordpol's OnDiscoveredTagListener: receives each NFC tag the dispatcher sees.
public interface OnDiscoveredTagListener {
    void tagDiscovered(Tag tag);
}
