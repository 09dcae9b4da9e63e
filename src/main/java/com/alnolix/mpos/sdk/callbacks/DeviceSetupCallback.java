package com.alnolix.mpos.sdk.callbacks;

/**
 * Receives the outcome of device setup; compare responseCode with 0 before going on.
 */
public interface DeviceSetupCallback {
    /**
     * @param responseCode 0 when the device setup succeeded
     */
    void done(Integer responseCode);
}
