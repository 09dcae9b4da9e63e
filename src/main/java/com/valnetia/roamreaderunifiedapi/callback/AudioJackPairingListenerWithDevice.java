package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Like {@link AudioJackPairingListener}, and also names the reader being paired.
 */
public interface AudioJackPairingListenerWithDevice {

    void onPairConfirmation(String passkeyText, String passkey, Device device);

    void onPairSucceeded(Device device);

    /**
     * Unlike onPairSucceeded, failure carries no Device.
     */
    void onPairFailed();
}
