package com.landicorp.emv.comm.api;

/**
 * A reader known to a link, by name and identifier (the MAC address for Bluetooth).
 */
public class DeviceInfo {
    /**
     * Set once in the constructor with no setters, so an instance never changes.
     */
    private final String name;
    private final String identifier;

    public DeviceInfo(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
