package com.alnolix.mpos.sdk.request;

/**
 * Request for the void of an earlier transaction.
 */
public class VoidTransactionRequest {
    private final String originalTransactionId;

    /**
     * originalTransactionId is stored unchecked; null and empty ids are accepted.
     */
    public VoidTransactionRequest(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }
}
