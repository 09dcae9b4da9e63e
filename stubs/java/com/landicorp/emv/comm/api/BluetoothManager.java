// Stand-in for the Bluetooth link to an RP450c reader (hardware that cannot be had here). The one
// reader in range is the one AudioJackManager plays (its MAC and name). Opening it when it is not
// yet bonded starts a bonding: a fresh passkey goes to the PasskeyCallBack (the reader shows the
// same passkey over the audio jack, 23 32) and the bond holds only if the reader was told to accept
// it (23 33 01) by the time onPasskey returns. Data exchanged on an open link is echoed back.
// Bonds belong to the phone, so a new application context starts with none.
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BluetoothManager extends CommunicationManagerBase {

    public interface PasskeyCallBack {
        void onPasskey(int passKey);
    }

    private static BluetoothManager instance;
    private static PasskeyCallBack passkeyCallBack;

    private Context context;
    private final Map<String, String> bonded = new LinkedHashMap<String, String>();
    private volatile boolean opened;
    private CommunicationCallBack callback;

    private BluetoothManager() {
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        if (context != null && context.getApplicationContext() != instance.context) {
            instance.context = context.getApplicationContext();
            instance.bonded.clear();
            instance.opened = false;
        }
        return instance;
    }

    public static void setPasskeyCallback(PasskeyCallBack callBack) {
        passkeyCallBack = callBack;
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.BLUETOOTH;
    }

    @Override
    public int getCommunicationMode() {
        return 0x01;
    }

    /**
     * @param mode the reader's MAC address
     * @return 0 open, -1 no such reader in range, -2 bonding refused, -5 not duplex
     */
    @Override
    public int openDevice(String mode, CommParameter cp, CommunicationCallBack cb, CommunicationMode communicationMode) {
        if (communicationMode != CommunicationMode.MODE_DUPLEX) {
            return -5;
        }
        if (!AudioJackManager.READER_MAC.equals(mode)) {
            return -1;
        }
        if (!bonded.containsKey(mode)) {
            int passkey = 1 + new SecureRandom().nextInt(999999);
            AudioJackManager.bondAccepted = null;
            AudioJackManager.bondingPasskey = passkey;
            try {
                if (passkeyCallBack != null) {
                    passkeyCallBack.onPasskey(passkey);
                }
            } finally {
                AudioJackManager.bondingPasskey = 0;
            }
            if (!Boolean.TRUE.equals(AudioJackManager.bondAccepted)) {
                return -2;
            }
            bonded.put(mode, AudioJackManager.READER_NAME);
        }
        callback = cb;
        opened = true;
        return 0;
    }

    @Override
    public int openDeviceWithSetpin(String mode, String setPinString, CommunicationCallBack cb) {
        return -1;
    }

    @Override
    public int openDeviceWithSetpin(String mode, String setPinString, CommunicationCallBack cb, CommunicationMode communicationMode) {
        return -1;
    }

    @Override
    public int exchangeData(List<Byte> sendData, long timeout) {
        return exchangeData(sendData, timeout, callback);
    }

    /**
     * Echoes the data back on a thread of its own.
     */
    @Override
    public int exchangeData(List<Byte> sendData, long timeout, final CommunicationCallBack cb) {
        if (!opened) {
            return -1;
        }
        if (cb == null) {
            return -2;
        }
        final byte[] echo = new byte[sendData.size()];
        for (int i = 0; i < echo.length; i++) {
            echo[i] = sendData.get(i);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                cb.onSendOK();
                cb.onReceive(echo);
            }
        }, "bluetooth-reader").start();
        return 0;
    }

    @Override
    public int cancelExchange() {
        return 0;
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (Map.Entry<String, String> bond : bonded.entrySet()) {
            devices.add(new DeviceInfo(bond.getValue(), bond.getKey()));
        }
        return devices;
    }

    @Override
    public void closeResource() {
        closeDevice();
    }

    @Override
    public void closeDevice() {
        opened = false;
    }

    @Override
    public boolean calibrateCommParameter(String mode, CalibrateParamCallback cpcb) {
        return true;
    }

    @Override
    public void stopCalibrate() {
    }

    @Override
    public boolean isConnected() {
        return opened;
    }

    @Override
    public void downLoad(String mode, DownloadCallback callback) {
        callback.onDownloadError(-1);
    }

    @Override
    public void newDownload(String mode, DownloadCallback callback) {
        callback.onDownloadError(-1);
    }

    @Override
    public void cancelDownload() {
    }

    @Override
    public void breakOpenProcess() {
    }
}
