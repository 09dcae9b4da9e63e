/*
 * Defines the operations every reader link offers, plus a factory that picks the link for a
 * channel. getInstance maps AUDIOJACK, BLUETOOTH and USB to the getInstance of the matching
 * manager and passes the context on, while the one-argument form passes null. The shorter
 * openDevice forms fill in the missing arguments and all end in the abstract four-argument
 * openDevice, so a subclass implements opening only once.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A link to a reader (audio jack, Bluetooth or USB). getInstance gives the link of a channel.
 */
public abstract class CommunicationManagerBase {

    private static final String LIB_VERSION = "1.0.0";

    /**
     * Passed to openDevice, and the forms that take no mode use MODE_DUPLEX.
     */
    public enum CommunicationMode {
        MODE_DUPLEX, MODE_MASTERSLAVE
    }

    /**
     * Each value selects one concrete manager in getInstance.
     */
    public enum DeviceCommunicationChannel {
        AUDIOJACK, BLUETOOTH, USB
    }

    public static String getLibVersion() {
        return LIB_VERSION;
    }

    /**
     * The link of the channel without a context: the one already created, if any.
     */
    public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel) {
        return getInstance(channel, null);
    }

    public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        // A null channel throws NullPointerException at the switch, and the default branch only
        // serves enum values added later.
        switch (channel) {
            case AUDIOJACK:
                return AudioJackManager.getInstance(context);
            case BLUETOOTH:
                return BluetoothManager.getInstance(context);
            case USB:
                return UsbManager.getInstance(context);
            default:
                return null;
        }
    }

    public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

    public abstract int getCommunicationMode();

    // The shorter openDevice forms default to no parameters, no callback and duplex mode.
    public int openDevice(String mode) {
        return openDevice(mode, null, null, CommunicationMode.MODE_DUPLEX);
    }

    public int openDevice(String mode, CommParameter cp) {
        return openDevice(mode, cp, null, CommunicationMode.MODE_DUPLEX);
    }

    public int openDevice(String mode, CommunicationCallBack cb) {
        return openDevice(mode, null, cb, CommunicationMode.MODE_DUPLEX);
    }

    public int openDevice(String mode, CommunicationCallBack cb, CommunicationMode communicationMode) {
        return openDevice(mode, null, cb, communicationMode);
    }

    /**
     * Every shorter openDevice form ends here, and the int status it returns is defined by the
     * implementing link.
     */
    public abstract int openDevice(String mode, CommParameter cp, CommunicationCallBack cb, CommunicationMode communicationMode);

    /**
     * The setpin forms take no CommParameter, unlike openDevice, and the three-argument form
     * leaves the communication mode to the implementation.
     */
    public abstract int openDeviceWithSetpin(String mode, String setPinString, CommunicationCallBack cb);

    public abstract int openDeviceWithSetpin(String mode, String setPinString, CommunicationCallBack cb, CommunicationMode communicationMode);

    public abstract int exchangeData(List<Byte> sendData, long timeout);

    public abstract int exchangeData(List<Byte> sendData, long timeout, CommunicationCallBack callback);

    public abstract int cancelExchange();

    public abstract ArrayList<DeviceInfo> getBondedDevices();

    public abstract void closeResource();

    public abstract void closeDevice();

    public abstract boolean calibrateCommParameter(String mode, CalibrateParamCallback cpcb);

    public abstract void stopCalibrate();

    public abstract boolean isConnected();

    public abstract void downLoad(String mode, DownloadCallback callback);

    public abstract void newDownload(String mode, DownloadCallback callback);

    public abstract void cancelDownload();

    public abstract void breakOpenProcess();
}
