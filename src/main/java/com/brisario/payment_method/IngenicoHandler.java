/*
 * Runs a card-reader credit sale for a SwipeCardView. setupTransaction looks at the device and app
 * setup state and then does one of three things: starts the sale, shows a connect prompt, or asks
 * MainActivity to refresh the device. processTransaction builds the sale request and hands it to
 * the Ingenico payment service. Progress and the final result come back through one shared
 * callback, which forwards them to the view. destroy detaches the view, so callbacks that arrive
 * later do nothing.
 */
package com.brisario.payment_method;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.brisario.MainActivity;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.util.Const;
import com.brisario.util.TransactionUtil;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.ArrayList;
import java.util.List;

class IngenicoHandler{

    /**
     * Integer.parseInt reads this when the sale is built, so it must hold only an integer;
     * anything else throws NumberFormatException.
     */
    private final String mChargeAmount;
    /**
     * Set to null by destroy; every use checks it first, so a handler outliving its view never
     * touches a dead screen.
     */
    private SwipeCardView swipeCardView;

    IngenicoHandler(SwipeCardView swipeCardView, String chargeAmount){
        this.swipeCardView = swipeCardView;
        mChargeAmount = chargeAmount;
    }

    /**
     * Every sale started by this handler uses this same callback; its methods check swipeCardView
     * because the SDK may call them after destroy.
     */
    private TransactionCallbackImpl mTransactionCallback = new TransactionCallbackImpl() {

        @Override
        public void updateProgress(Integer progress, String status) {
            if (swipeCardView != null)
                swipeCardView.updateProgress(progress, status);
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback) {

        }

        @Override
        public void done(Integer responseCode, TransactionResponse transactionResponse) {
            if (swipeCardView != null) {
                TransactionResult transactionResult = null;
                // Only code 0 is converted into a TransactionResult; for any other code the view
                // gets the raw code with a null result.
                if (responseCode == 0) {
                    transactionResult = TransactionUtil.setResponseToObject(transactionResponse);
                }
                swipeCardView.transactionComplete(responseCode, transactionResult);
            }
        }
    };

    void processTransaction(){
        if(swipeCardView != null) {
            PaymentDevice paymentDevice = Ingenico.getInstance().device();
            if (!paymentDevice.connected()) {
                swipeCardView.showConnectDeviceText();
            } else {
                swipeCardView.showSwipeNowText();
            }
            // A transaction the SDK still reports as waiting for a signature is marked as signed
            // elsewhere before the new sale starts.
            String transactionId = Ingenico.getInstance().payment().getReferenceForTransactionWithPendingSignature();
            if (transactionId != null) {
                Ingenico.getInstance().payment().signatureCapturedElseWhere(transactionId);
            }
            Amount amount = new Amount(Const.US_CURRENCY_CODE, Integer.parseInt(mChargeAmount));
            CreditSaleTransactionRequest creditSaleTransactionRequest = new CreditSaleTransactionRequest(amount, new ArrayList<>(), "0", "0", null);
            // The flag is raised before the SDK call, so the view counts the sale as running even
            // while the reader is still waiting for a card.
            swipeCardView.setIsTransactionInProgress(true);
            Ingenico.getInstance().payment().processCreditSaleTransactionWithCardReader(creditSaleTransactionRequest, mTransactionCallback);
        }
    }

    /**
     * With isBothConnected false, the device is refreshed. If both are connected and the device is
     * initialized with MainActivity.isSetup true, the sale starts at once. If both are connected
     * but the device is disconnected, a connect prompt is shown. If it is connected but not ready,
     * the device is refreshed again.
     */
    void setupTransaction(boolean isBothConnected){
        if(swipeCardView != null) {
            PaymentDevice paymentDevice = Ingenico.getInstance().device();
            if (!isBothConnected) {
                swipeCardView.showDeviceSettingUp();
                swipeCardView.getMainActivity().refreshDevice();
            } else if (paymentDevice.initialized() && MainActivity.isSetup) {
                processTransaction();
            } else if (!paymentDevice.connected()) {
                swipeCardView.showConnectDeviceText();
            } else {
                swipeCardView.showDeviceSettingUp();
                swipeCardView.getMainActivity().refreshDevice();
            }
        }
    }

    void destroy(){
        // The SDK keeps the callback object it was given, so clearing swipeCardView is what makes
        // its later calls no-ops; the abort then cancels any sale still running.
        mTransactionCallback = null;
        swipeCardView = null;
        Ingenico.getInstance().payment().abortTransaction();
    }
}
