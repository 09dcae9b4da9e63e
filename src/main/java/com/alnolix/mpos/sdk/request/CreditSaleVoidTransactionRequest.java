package com.alnolix.mpos.sdk.request;

/**
 * Request for the void of a credit sale of an earlier transaction.
 */
public class CreditSaleVoidTransactionRequest {
    private final String originalTransactionId;

    /**
     * originalTransactionId is stored unchecked; null and empty ids are accepted.
     */
    public CreditSaleVoidTransactionRequest(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }
}
