package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receives the readers found by a search.
 */
public interface SearchListener {

    void onDeviceDiscovered(Device device);

    /**
     * Called after the last onDeviceDiscovered, even when nothing was found.
     */
    void onDiscoveryComplete();
}
