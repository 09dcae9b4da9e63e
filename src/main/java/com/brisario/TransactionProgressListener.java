/*
 * Contract for asking an implementer whether a transaction is still running.
 */
package com.brisario;

public interface TransactionProgressListener {
    boolean isTransactionInProgress();
}
