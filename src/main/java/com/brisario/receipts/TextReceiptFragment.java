/*
 * Supplies the text-message layout, title and send action to the shared receipt flow. Tapping send
 * trims the entered number and hands it to sendReceipt with the SMS receipt kind and the
 * phone-specific missing-field alert.
 */
package com.brisario.receipts;

import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.brisario.R;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.util.Const;

/**
 * Sends the finished charge's receipt as a text message to the number the merchant enters.
 */
public class TextReceiptFragment extends ReceiptFragment {
    @BindView(R.id.textReceiptPhoneEditText)
    EditText mPhoneEditText;

    /**
     * Goes through withArguments, so the amount, result and description reach onActivityCreated
     * from the arguments.
     */
    public static TextReceiptFragment newInstance(String chargeAmount, TransactionResult transactionResult, String chargeDescription) {
        return withArguments(new TextReceiptFragment(), chargeAmount, transactionResult, chargeDescription);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_text_receipt;
    }

    @Override
    int getTitleId() {
        return R.string.receipt_text_title;
    }

    @OnClick(R.id.textReceiptSendBtn)
    public void sendClicked() {
        String phoneNumber = mPhoneEditText.getText().toString().trim();
        sendReceipt(Const.RECEIPT_SMS, phoneNumber, R.string.receipt_missing_phone_number, R.string.receipt_enter_phone_number);
    }
}
