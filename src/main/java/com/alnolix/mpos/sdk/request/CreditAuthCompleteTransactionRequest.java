/*
 * Names the earlier transaction to capture and the Amount to capture. Both are fixed at
 * construction, with no checks.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.data.Amount;

/**
 * Request for the completion (capture) of an earlier transaction.
 */
public class CreditAuthCompleteTransactionRequest {
    private final String originalTransactionId;
    /**
     * Nothing here compares this total with what was authorized; it is stored as given, in minor
     * units.
     */
    private final Amount amount;

    public CreditAuthCompleteTransactionRequest(String originalTransactionId, Amount amount) {
        this.originalTransactionId = originalTransactionId;
        this.amount = amount;
    }

    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    public Amount getAmount() {
        return amount;
    }
}
