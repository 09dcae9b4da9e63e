package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Receives the milestones of pairing a Bluetooth reader with help of the audio jack.
 */
public interface AudioJackPairingListener {

    /**
     * @param passkeyText the passkey the reader shows
     * @param passkey     the passkey the phone was given, padded to the same length
     */
    void onPairConfirmation(String passkeyText, String passkey);

    /**
     * After onPairConfirmation, one of these two ends the pairing.
     */
    void onPairSucceeded();

    void onPairFailed();
}
