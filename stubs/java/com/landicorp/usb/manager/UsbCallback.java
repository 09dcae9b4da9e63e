/*
 * Stand-in for the USB driver's callback interface (com.landicorp.usb.manager.UsbCallback), part of the reader's
 * USB layer, which cannot be had here. The stand-in UsbManagerAPI calls it.
 */
package com.landicorp.usb.manager;

public interface UsbCallback {
    /** Data from the reader; type 0x11 carries received data, 0x12 progress. */
    void onReceive(byte type, int len, byte[] data);

    /** A link error: -1..-5 a malformed frame (STX, version, length, check byte, ETX), -10 the reader was unplugged. */
    void onError(int code);
}
