package com.landicorp.emv.comm.api;

/**
 * Events of a file download to the reader.
 */
public interface DownloadCallback {

    void onDownloadComplete();

    /**
     * Current and total share one unit, so progress is current divided by total.
     */
    void onDownloadProgress(int current, int total);

    void onDownloadError(int errorCode);
}
