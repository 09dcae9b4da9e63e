package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * Life cycle, discovery and pairing of one reader model.
 */
public interface DeviceManager {

    /**
     * Starts watching for the reader; the handler hears onConnected/onDisconnected as it comes and
     * goes.
     */
    boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler);

    /**
     * Closes the link and stops watching for the reader.
     */
    boolean release();

    /**
     * As {@link #release()}, calling the handler on the main thread once the link is closed.
     */
    boolean release(ReleaseHandler releaseHandler);

    DeviceType getType();

    /**
     * includeBondedDevices also lists readers that are already paired.
     */
    void searchDevices(Context context, Boolean includeBondedDevices, SearchListener searchListener);

    void searchDevices(Context context, SearchListener searchListener);

    void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler);

    /**
     * Null for readers without a display, so check before use.
     */
    DisplayControl getDisplayControl();

    /**
     * Null for readers without a keypad, so check before use.
     */
    KeyPadControl getKeypadControl();

    void getBatteryStatus(DeviceResponseHandler responseHandler);

    void getDeviceCapabilities(DeviceResponseHandler responseHandler);

    void generateBeep(DeviceResponseHandler responseHandler);

    void resetDevice(DeviceResponseHandler responseHandler);

    void requestPairing(AudioJackPairingListener pairingListener);

    /**
     * Same as the other form, but the callbacks also name the Device.
     */
    void requestPairing(AudioJackPairingListenerWithDevice pairingListener);

    /**
     * Answers onPairConfirmation: true when the passkey on the reader matches the one on the
     * phone.
     */
    void confirmPairing(Boolean isMatching);
}
