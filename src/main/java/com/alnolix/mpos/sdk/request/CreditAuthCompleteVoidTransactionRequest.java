package com.alnolix.mpos.sdk.request;

/**
 * Request for the void of a completed credit authorization of an earlier transaction.
 */
public class CreditAuthCompleteVoidTransactionRequest {
    private final String originalTransactionId;

    /**
     * originalTransactionId is stored unchecked, so null and empty ids are accepted here.
     */
    public CreditAuthCompleteVoidTransactionRequest(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }
}
