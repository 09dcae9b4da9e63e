package com.alnolix.mpos.sdk.callbacks;

/**
 * Receives the outcome of waiting until no card is left in the device.
 */
public interface WaitForCardRemovalCallback {
    /**
     * @param responseCode 0 when no card is left in the device
     */
    void done(Integer responseCode);
}
