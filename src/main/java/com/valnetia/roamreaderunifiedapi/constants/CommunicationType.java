package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The link over which a reader is reached.
 */
public enum CommunicationType {
    /**
     * Lists the same links, in the same order, as DeviceCommunicationChannel.
     */
    AudioJack, Bluetooth, USB
}
