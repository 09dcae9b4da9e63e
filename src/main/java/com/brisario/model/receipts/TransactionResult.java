/*
 * Immutable record of one transaction's outcome that Android can pass between components as a
 * Parcelable. It holds two Integer amounts, a set of identifier strings and clerk text.
 * writeToParcel and the Parcel constructor must handle the nine fields in the same order, because
 * a Parcel is read back by position. CREATOR is the entry point Android uses to rebuild instances.
 */
package com.brisario.model.receipts;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionResult implements Parcelable {

    private final Integer authorizedAmount;
    private final String authCode;
    private final String transactionId;
    private final String invoiceId;
    private final String transactionGroupId;
    private final String clientTransactionId;
    private final String clerkDisplay;
    private final String sequenceNumber;
    private final Integer availableBalance;

    /**
     * The clerk argument is stored as clerkDisplay; nothing is checked, so any argument may be
     * null.
     */
    public TransactionResult(Integer authorizedAmount, String authCode, String transactionId,
                             String invoiceId, String transactionGroupId, String clientTransactionId,
                             String clerk, String sequenceNumber, Integer availableBalance) {
        this.authorizedAmount = authorizedAmount;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.invoiceId = invoiceId;
        this.transactionGroupId = transactionGroupId;
        this.clientTransactionId = clientTransactionId;
        this.clerkDisplay = clerk;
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

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used rather than writeInt so that a null Integer survives the round trip;
        // writeString also accepts null. The order is the amount, five identifiers, the clerk
        // text, the sequence number and then the balance.
        dest.writeValue(this.authorizedAmount);
        dest.writeString(this.authCode);
        dest.writeString(this.transactionId);
        dest.writeString(this.invoiceId);
        dest.writeString(this.transactionGroupId);
        dest.writeString(this.clientTransactionId);
        dest.writeString(this.clerkDisplay);
        dest.writeString(this.sequenceNumber);
        dest.writeValue(this.availableBalance);
    }

    /**
     * Reads in exactly the write order. Adding or moving a field means changing both places, or
     * every later field lands in the wrong slot.
     */
    protected TransactionResult(Parcel in) {
        // readValue with Integer's class loader gives back the boxed value, or null, matching
        // writeValue.
        this.authorizedAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.authCode = in.readString();
        this.transactionId = in.readString();
        this.invoiceId = in.readString();
        this.transactionGroupId = in.readString();
        this.clientTransactionId = in.readString();
        this.clerkDisplay = in.readString();
        this.sequenceNumber = in.readString();
        this.availableBalance = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static, final
     * and named CREATOR.
     */
    public static final Parcelable.Creator<TransactionResult> CREATOR = new Parcelable.Creator<TransactionResult>() {
        @Override
        public TransactionResult createFromParcel(Parcel source) {
            return new TransactionResult(source);
        }

        @Override
        public TransactionResult[] newArray(int size) {
            // Elements start out null; Android uses this when unparcelling a typed array of these
            // records.
            return new TransactionResult[size];
        }
    };
}
