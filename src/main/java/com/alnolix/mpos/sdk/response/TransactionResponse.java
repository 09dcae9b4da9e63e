/*
 * Passes the gateway's result for one transaction to TransactionCallback.done as an immutable
 * value. The constructor stores the nine values in order, and every getter only reads one back.
 * Argument order matters: seven String parameters sit between the two Integers, so a swap among
 * them still compiles.
 */
package com.alnolix.mpos.sdk.response;

/**
 * The gateway's answer to a transaction.
 */
public class TransactionResponse {
    /**
     * In minor units like Amount.total, so 1250 reads as 12.50; it is boxed, so it may be null.
     */
    private final Integer authorizedAmount;
    private final String authCode;
    private final String transactionId;
    private final String invoiceId;
    private final String transactionGroupId;
    private final String clientTransactionId;
    private final String clerkDisplay;
    private final String sequenceNumber;
    /**
     * Boxed like authorizedAmount; auto-unboxing a null here throws NullPointerException, so check
     * it before using it as an int.
     */
    private final Integer availableBalance;

    public TransactionResponse(Integer authorizedAmount, String authCode, String transactionId, String invoiceId,
                               String transactionGroupId, String clientTransactionId, String clerkDisplay,
                               String sequenceNumber, Integer availableBalance) {
        this.authorizedAmount = authorizedAmount;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.invoiceId = invoiceId;
        this.transactionGroupId = transactionGroupId;
        this.clientTransactionId = clientTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.sequenceNumber = sequenceNumber;
        this.availableBalance = availableBalance;
    }

    public Integer getAuthorizedAmount() {
        return authorizedAmount;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getTransactionGroupId() {
        return transactionGroupId;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }

    public String getClerkDisplay() {
        return clerkDisplay;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public Integer getAvailableBalance() {
        return availableBalance;
    }
}
