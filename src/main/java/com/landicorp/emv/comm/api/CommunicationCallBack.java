package com.landicorp.emv.comm.api;

/**
 * Events of a reader link: data sent, data or progress received, time-out and errors.
 */
public interface CommunicationCallBack {

    void onSendOK();

    void onProgress(byte[] data);

    void onReceive(byte[] data);

    /**
     * Called when no answer came within the timeout given to exchangeData.
     */
    void onTimeout();

    void onError(int code, String description);
}
