/*
 * Stand-in for the reader's USB driver layer (com.landicorp.usb.manager.UsbManagerAPI), which cannot be had here.
 * Plain: the USB link is in-process. Each write goes to the stand-in reader (UsbReader), whose answers come back
 * through UsbCallback.onReceive(0x11, ...) before writeDevice returns. unplug() and plugIn() play the cable.
 */
package com.landicorp.usb.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UsbManagerAPI {
    static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    private static final int USB_UNPLUG_ERROR = -10;
    private static UsbManagerAPI instance;
    private static boolean plugged = true;
    private UsbCallback callback;
    private UsbReader reader;

    public static synchronized UsbManagerAPI getInstance(Context context) {
        if (instance == null) {
            instance = new UsbManagerAPI();
        }
        return instance;
    }

    /** Lists the attached reader by device name, with its serial number. */
    public Map<String, String> StartDiscovery() {
        Map<String, String> devices = new HashMap<>();
        synchronized (UsbManagerAPI.class) {
            if (plugged) {
                devices.put(DEVICE_NAME, UsbReader.SERIAL);
            }
        }
        return devices;
    }

    /** Returns 0, or -1 when no reader is attached. */
    public int openDevice(UsbCallback cb) {
        synchronized (UsbManagerAPI.class) {
            if (!plugged) {
                return -1;
            }
            if (reader == null) {
                reader = new UsbReader();
            }
            callback = cb;
            return 0;
        }
    }

    /** Returns the number of bytes written, or -1 when the device is not open or gone. */
    public int writeDevice(byte type, int len, byte[] data, int timeout) {
        UsbReader r;
        UsbCallback cb;
        synchronized (UsbManagerAPI.class) {
            if (!plugged || reader == null || type != 0x11 || len < 0 || len > data.length) {
                return -1;
            }
            r = reader;
            cb = callback;
        }
        r.receive(data, len, cb);
        return len;
    }

    public void closeDevice() {
        synchronized (UsbManagerAPI.class) {
            reader = null;
            callback = null;
        }
    }

    /** Simulates pulling the cable: the open device reports USB_UNPLUG_ERROR and is gone. */
    public static void unplug() {
        UsbCallback cb = null;
        synchronized (UsbManagerAPI.class) {
            plugged = false;
            if (instance != null) {
                cb = instance.callback;
                instance.reader = null;
            }
        }
        if (cb != null) {
            cb.onError(USB_UNPLUG_ERROR);
        }
    }

    /** Simulates plugging the reader back in; it must be opened again. */
    public static synchronized void plugIn() {
        plugged = true;
    }
}
