/*
 * Declares what the card-reader logic may ask of its screen: the host activity and whether it is
 * attached, the in-progress flag, switching between the swipe and pending layouts, the progress
 * and result callbacks, and the text and dialogs for each reader state.
 */
package com.brisario.payment_method;

import com.brisario.MainActivity;
import com.brisario.model.receipts.TransactionResult;

public interface SwipeCardView {
    MainActivity getMainActivity();
    boolean isFragmentAttached();

    void setIsTransactionInProgress(boolean isInProgress);

    void showPendingPage();
    void showSwipePage();
    void showTransactionTimeoutError();
    void showTransActionFailedDialog(Integer responseCode);
    /**
     * SwipeCardFragment treats response code 0 as success and routes other codes to retries or
     * error dialogs.
     */
    void transactionComplete(int responseCode, final TransactionResult transactionResult);
    void updateProgress(final Integer progress, String progressMessage);

    void setTitleAndMessage(String title, String message);
    void setTitleAndMessage(int title, int message);
    void showCardHasChipDialog();
    void showConnectDeviceText();
    void showSwipeNowText();
    void showDeviceSettingUp();
}
