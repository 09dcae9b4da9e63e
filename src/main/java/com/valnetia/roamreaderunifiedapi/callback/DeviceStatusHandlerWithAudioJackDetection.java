package com.valnetia.roamreaderunifiedapi.callback;

/**
 * A status handler that is also told when detection of a reader in the audio jack starts and
 * stops.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {

    /**
     * Usable wherever a DeviceStatusHandler is taken, since it extends that interface.
     */
    void onDetectionStarted();

    void onDetectionStopped();
}
