/*
 * Identifies the earlier transaction to refund as debit and holds the refund Amount. Neither is
 * validated, and neither can change after construction.
 */
package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.data.Amount;

/**
 * Request for a debit refund of an earlier transaction.
 */
public class DebitRefundTransactionRequest {
    private final String originalTransactionId;
    /**
     * In minor units, per Amount, so a total of 250 refunds 2.50 of the currency.
     */
    private final Amount amount;

    public DebitRefundTransactionRequest(String originalTransactionId, Amount amount) {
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
