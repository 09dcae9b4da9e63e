package com.alnolix.mpos.sdk;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;

/**
 * Payment Object is an encapsulation of all API functionalities for transaction processing.
 */
public class Payment {
    /**
     * Processes a cash sale transaction.
     *
     * @param transactionRequest Transaction Request Object specified for cash sale transactions
     * @param callback           TransactionCallback interface which provides callback methods to receive transaction progress and response object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCashTransaction(@NonNull CashSaleTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        // Every method in this class forwards its arguments to NativeHelper unchanged. No request
        // or callback is validated or copied here, so null handling and threading are decided by
        // the native layer.
        NativeHelper.processCashTransaction(transactionRequest, callback);
    }


    /**
     * Processes a credit auth complete transaction with parameters provided in the auth complete request object.
     *
     * @param transactionRequest Transaction Request Object specified for the credit auth complete transactions
     * @param callback           TransactionCallback interface which provides callback methods to receive transaction progress and response object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthCompleteTransaction(@NonNull CreditAuthCompleteTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processCreditAuthCompleteTransaction(transactionRequest, callback);
    }


    /**
     * Processes a credit sale transaction with the card reader, using the parameters provided in the transactionRequest object.
     *
     * @param transactionRequest Transaction Request Object specified for credit sale transactions
     * @param callback           TransactionCallback interface which provides callback methods to receive transaction progress and response object
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditSaleTransactionWithCardReader(@NonNull CreditSaleTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processCreditSaleTransactionWithCardReader(transactionRequest, callback);
    }


    /**
     * Processes a debit sale transaction with the card reader, using parameters provided in the transactionRequest object.
     *
     * @param transactionRequest Represents the transaction request object specified for debit sale transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processDebitSaleTransactionWithCardReader(@NonNull DebitSaleTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processDebitSaleTransactionWithCardReader(transactionRequest, callback);
    }


    /**
     * Processes a credit auth transaction with the card reader, using parameters provided in the transactionRequest object.
     *
     * @param transactionRequest Represents the transaction request object specified for credit auth transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthTransactionWithCardReader(@NonNull CreditAuthTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        // Forwards to processAuthTransactionWithCardReader, a native method whose name differs
        // from this public one.
        NativeHelper.processAuthTransactionWithCardReader(transactionRequest, callback);
    }


    /**
     * Processes a keyed credit auth transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for keyed credit auth transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processKeyedCreditAuthTransaction(@NonNull KeyedCreditAuthTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processKeyedCreditAuthTransaction(transactionRequest, callback);
    }


    /**
     * Processes a keyed credit sale transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for keyed credit sale transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processKeyedTransaction(@NonNull KeyedCardSaleTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        // Keyed sale forwards to processKeyedTransaction; the keyed auth above uses a separate
        // native entry point.
        NativeHelper.processKeyedTransaction(transactionRequest, callback);
    }


    /**
     * Processes a credit refund transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for credit refund transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditRefundTransaction(@NonNull CreditRefundTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processCreditRefundTransaction(transactionRequest, callback);
    }


    /**
     * Processes a debit refund transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for debit refund transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processDebitRefundTransaction(@NonNull DebitRefundTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processDebitRefundTransaction(transactionRequest, callback);
    }


    /**
     * Processes a cash refund transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for cash refund transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCashRefundTransaction(@NonNull CashRefundTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processCashRefundTransaction(transactionRequest, callback);
    }


    /**
     * Processes a void transaction using parameters provided in the transactionRequest request object
     *
     * @param transactionRequest Represents the transaction request object specified for void transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processVoidTransaction(@NonNull VoidTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        NativeHelper.processVoidTransaction(transactionRequest, callback);
    }



    /**
     * Processes a credit auth void transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for credit auth void transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthVoidTransaction(@NonNull CreditAuthVoidTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        // Deprecated, yet still forwarded to its own native method rather than to
        // processVoidTransaction.
        NativeHelper.processCreditAuthVoidTransaction(transactionRequest, callback);
    }


    /**
     * Processes a credit auth complete void transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for credit auth complete void transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditAuthCompleteVoidTransaction(@NonNull CreditAuthCompleteVoidTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        // Deprecated; forwards to its own native method like the other specific void variants.
        NativeHelper.processCreditAuthCompleteVoidTransaction(transactionRequest, callback);
    }


    /**
     * Processes a credit void transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for credit sale void transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processCreditVoidTransaction(@NonNull CreditSaleVoidTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        // Deprecated; takes a CreditSaleVoidTransactionRequest and forwards it unchanged.
        NativeHelper.processCreditVoidTransaction(transactionRequest, callback);
    }


    /**
     * Processes a debit void transaction using parameters provided in the transactionRequest request object.
     *
     * @param transactionRequest Represents the transaction request object specified for debit sale void transactions.
     * @param callback           The Callback interface which provides callback methods to receive transaction progress and response object.
     */
    @Deprecated
    @RequiresPermission(Manifest.permission.INTERNET)
    public void processDebitVoidTransaction(@NonNull DebitSaleVoidTransactionRequest transactionRequest, @NonNull TransactionCallback callback) {
        // Deprecated; takes a DebitSaleVoidTransactionRequest and forwards it unchanged.
        NativeHelper.processDebitVoidTransaction(transactionRequest, callback);
    }





/**
     *
     * <p>
     * Process a refund transaction with the card reader using parameters provided in the transactionRequest request object.
     *</p>
     * @param transactionRequest  Represents CreditCardRefundTransactionRequest object.
     *
     * @param callback The Callback interface which provides callback methods to receive transaction progress
     *                            and status response.
     */
     @RequiresPermission(Manifest.permission.INTERNET)
     public void
     processCreditRefundWithCardReader(@NonNull CreditCardRefundTransactionRequest transactionRequest,
                    @NonNull TransactionCallback callback) {
               // Card reader refund; it takes a CreditCardRefundTransactionRequest, which is a
               // different type from the CreditRefundTransactionRequest used by
               // processCreditRefundTransaction.
               NativeHelper.processCreditRefundWithCardReader(transactionRequest, callback);
   }





    /**
     * <p>
     * Returns true if there are any pending transactions or false if not.
     * </p>
     *
     * @return boolean true or false if there are pending transactions
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public boolean hasPendingTransactions() {
        // The answer comes straight from the native layer; nothing is cached here, so each call
        // queries it again.
        return NativeHelper.hasPendingTransactions();
    }


    /**
     * Reverses all pending transactions with a default retry count of 10.
     *
     * @param callback callback that receives the reversal result
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void reverseAllPendingTransactions(@NonNull ReversePendingTransactionCallback callback) {
        // The default retry count of 10 is set here only; callers who need a different count use
        // the overload below.
        reverseAllPendingTransactions(10, callback);
    }


    /**
     * Reverses all pending transactions.
     *
     * @param retryCount Number of retries to reverse a pending transaction if an attempt fails
     * @param callback   callback that receives the reversal result
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void reverseAllPendingTransactions(int retryCount, @NonNull ReversePendingTransactionCallback callback) {
        // retryCount is passed through without a range check, so zero or negative values reach the
        // native layer as given.
        NativeHelper.reverseAllPendingTransactions(retryCount, callback);
    }


    /**
     * Aborts the transaction in progress.
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void abortTransaction() {
        NativeHelper.abortTransaction();
    }


    /**
     * Returns the reference of the transaction which has a pending signature.
     *
     * @return reference string or null if no pending signature present
     */
    @Nullable
    @RequiresPermission(Manifest.permission.INTERNET)
    public String getReferenceForTransactionWithPendingSignature() {
        // Returns null when no transaction has a pending signature, so callers must check for null
        // before use.
        return NativeHelper.getReferenceForTransactionWithPendingSignature();
    }


    /**
     * Marks the signature of the given transaction as captured elsewhere.
     *
     * @param transactionID id of the transaction whose signature was captured
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void signatureCapturedElseWhere(@NonNull String transactionID) {
        // transactionID is not checked for null or empty here before it reaches the native layer.
        NativeHelper.signatureCapturedElseWhere(transactionID);
    }

}
