/*
 * Supplies ReceiptFragment with this screen's layout and title ids. On a send tap it passes the
 * trimmed address to the shared sendReceipt, together with the email channel constant and two
 * message string ids.
 */
package com.brisario.receipts;

import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.brisario.R;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.util.Const;

/**
 * Sends the finished charge's receipt by email to the address the merchant enters.
 */
public class EmailReceiptFragment extends ReceiptFragment {
    /**
     * Package-private rather than private, because EmailReceiptFragment_ViewBinding assigns it
     * directly.
     */
    @BindView(R.id.emailReceiptEmailEditText)
    EditText mEmailEditText;

    public static EmailReceiptFragment newInstance(String chargeAmount, TransactionResult transactionResult, String chargeDescription) {
        return withArguments(new EmailReceiptFragment(), chargeAmount, transactionResult, chargeDescription);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_email_receipt;
    }

    @Override
    int getTitleId() {
        return R.string.receipt_email_title;
    }

    @OnClick(R.id.emailReceiptSendBtn)
    public void sendClicked() {
        // Trimmed, so an entry made only of spaces arrives as an empty string.
        String emailAddress = mEmailEditText.getText().toString().trim();
        sendReceipt(Const.RECEIPT_EMAIL, emailAddress, R.string.receipt_missing_email_address, R.string.receipt_enter_email_address);
    }
}
