// Stand-in for the NFC stack under Robolectric: an ISO-DEP tag's commands reach the LoopbackYubiKey held to the phone.
package com.valmenex.host;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowYubiKeyIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) {
        return LoopbackYubiKey.current.apdu(data);
    }
}
