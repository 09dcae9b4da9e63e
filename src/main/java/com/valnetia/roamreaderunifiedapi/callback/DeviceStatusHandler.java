package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Receives the connection state of a card reader.
 */
public interface DeviceStatusHandler {

    void onConnected();

    void onDisconnected();

    /**
     * Problems arrive here as text, unlike commands, which report an ErrorCode.
     */
    void onError(String message);
}
