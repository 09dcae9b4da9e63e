package com.alnolix.mpos.sdk.request;

/**
 * Request for the void of a credit authorization of an earlier transaction.
 */
public class CreditAuthVoidTransactionRequest {
    private final String originalTransactionId;

    /**
     * originalTransactionId is stored unchecked; null and empty ids are accepted.
     */
    public CreditAuthVoidTransactionRequest(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }
}
