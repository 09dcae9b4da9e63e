package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

/**
 * Reports progress, asks for an application choice when needed, and gives the final result of one
 * transaction.
 */
public interface TransactionCallback {
    void updateProgress(Integer progress, String message);

    /**
     * Called when the card offers several applications; the list is the card's choices.
     */
    void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback);

    /**
     * @param responseCode        0 when the transaction was approved
     * @param transactionResponse the gateway's answer, null when none arrived
     */
    void done(Integer responseCode, TransactionResponse transactionResponse);
}
