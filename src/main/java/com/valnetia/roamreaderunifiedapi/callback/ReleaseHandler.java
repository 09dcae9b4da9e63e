package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Called once the resources of a reader have been released.
 */
public interface ReleaseHandler {

    /**
     * Runs after the link has closed, on the main thread.
     */
    void done();
}
