package com.brisario.receipts;

import com.brisario.model.receipts.TransactionResult;

/**
 * Implemented by the receipt screens, so MainActivity can post a no-receipt record for the charge
 * when the merchant leaves by the drawer.
 */
public interface ReceiptCallback {
    /**
     * Both values come from the screen's arguments, so they stay null until onActivityCreated has
     * run.
     */
    TransactionResult getTransactionResult();

    String getChargeDescription();
}
