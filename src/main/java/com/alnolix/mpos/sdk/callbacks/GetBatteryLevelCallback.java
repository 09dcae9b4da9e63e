package com.alnolix.mpos.sdk.callbacks;

/**
 * batteryLevel is boxed and may be null, so unboxing it unchecked throws NullPointerException.
 */
public interface GetBatteryLevelCallback {
    /**
     * @param responseCode 0 on success
     * @param batteryLevel battery level in percent, null when not available
     */
    void done(Integer responseCode, Integer batteryLevel);
}
