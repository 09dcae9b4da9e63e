package com.alnolix.mpos.sdk.callbacks;

/**
 * Receives the serial number; serialNumber may be null, so check it before use.
 */
public interface GetSerialNumberCallback {
    /**
     * @param responseCode 0 on success
     * @param serialNumber serial number of the device, null when not available
     */
    void done(Integer responseCode, String serialNumber);
}
