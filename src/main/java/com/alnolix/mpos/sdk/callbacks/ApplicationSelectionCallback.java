package com.alnolix.mpos.sdk.callbacks;

/**
 * Handed to TransactionCallback.applicationSelection when the card offers several applications.
 */
public interface ApplicationSelectionCallback {
}
