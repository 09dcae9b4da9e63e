/*
 * Pairs the id of the transaction to refund in cash with the refund Amount. Both are set once in
 * the constructor without checks, and either may be null if null was passed.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.data.Amount;

/**
 * Request for a cash refund of an earlier transaction.
 */
public class CashRefundTransactionRequest {
    private final String originalTransactionId;
    private final Amount amount;

    public CashRefundTransactionRequest(String originalTransactionId, Amount amount) {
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
