package com.alnolix.mpos.sdk.callbacks;

/**
 * Receives the outcome of reversing pending transactions; compare responseCode with 0.
 */
public interface ReversePendingTransactionCallback {
    /**
     * @param responseCode 0 when every pending transaction was reversed
     */
    void done(Integer responseCode);
}
