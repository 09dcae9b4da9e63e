package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The card reader models.
 */
public enum DeviceType {
    /**
     * DeviceManager.getType returns one of these, and Device carries one too.
     */
    RP100x, RP170c, RP450c, G4x, MOBY3000
}
