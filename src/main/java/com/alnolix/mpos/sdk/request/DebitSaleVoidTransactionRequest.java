package com.alnolix.mpos.sdk.request;

/**
 * Request for the void of a debit sale of an earlier transaction.
 */
public class DebitSaleVoidTransactionRequest {
    private final String originalTransactionId;

    /**
     * originalTransactionId is stored unchecked; null and empty ids are accepted.
     */
    public DebitSaleVoidTransactionRequest(String originalTransactionId) {
        this.originalTransactionId = originalTransactionId;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }
}
