/*
 * Identifies the earlier transaction to refund to credit and carries the refund Amount. Both are
 * fixed once constructed.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.data.Amount;

/**
 * Request for a credit refund of an earlier transaction.
 */
public class CreditRefundTransactionRequest {
    private final String originalTransactionId;
    /**
     * Stored as given, with no check against the earlier transaction's total.
     */
    private final Amount amount;

    public CreditRefundTransactionRequest(String originalTransactionId, Amount amount) {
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
