/*
 * Implements the card reader's transaction callback with three empty method bodies, so any
 * application-selection request, progress update or final result passed to an instance is ignored.
 */
package com.brisario.payment_method;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

/**
 * Package-private, so only classes in payment_method can refer to it.
 */
class TransactionCallbackImpl implements TransactionCallback {

    @Override
    public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback) {

    }

    @Override
    public void updateProgress(Integer progress, String message) {

    }

    @Override
    public void done(Integer responseCode, TransactionResponse transactionResponse) {

    }
}
