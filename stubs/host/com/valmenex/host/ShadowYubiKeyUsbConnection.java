// Stand-in for the USB host stack under Robolectric: a connection's bulk transfers reach the plugged LoopbackYubiKey.
package com.valmenex.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowYubiKeyUsbConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return LoopbackYubiKey.current != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is ignored here, unlike Android's bulkTransfer, which gives up once the timeout
     * in milliseconds passes without the transfer finishing.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return LoopbackYubiKey.current.toHost(buffer, offset, length);
        }
        LoopbackYubiKey.current.fromHost(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }
}
