/*
 * Shows the amount of a completed charge and lets the merchant choose a text receipt, an email
 * receipt, or none. newInstance packs the amount, description and TransactionResult into
 * arguments, which onActivityCreated reads before showing the amount and posting a receipt record
 * to the server. Each request is kept in callList until it answers or the view is destroyed, when
 * any still listed are cancelled. The same three values are handed on to the receipt screens, to
 * MainActivity.sendNoReceipt on skipping, and to ReceiptCallback callers through the two getters.
 */
package com.brisario.confirmation;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisario.BackPressListener;
import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.receipts.EmailReceiptFragment;
import com.brisario.receipts.ReceiptCallback;
import com.brisario.receipts.TextReceiptFragment;
import com.brisario.rest.ReceiptService;
import com.brisario.util.MoneyUtil;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ConfirmationFragment extends Fragment implements BackPressListener, ReceiptCallback {
    //Bundle arguments for required fields
    private static final String CHARGE_AMOUNT_ARG = "charge_amount";
    private static final String TRANSACTION_RESULT_ARG = "transaction_result_arg";
    private static final String CHARGE_DESCRIPTION_ARG = "charge_description";

    @BindView(R.id.confirmationChargeAmount)
    TextView mChargeAmountTextView;

    String mChargeAmount;
    String mChargeDescription;
    TransactionResult mTransactionResult;
    /**
     * Holds requests that have not answered yet; onDestroyView cancels whatever is still here.
     */
    List<Call> callList = new ArrayList<>();

    /**
     * The only way the fragment gets its arguments; creating it otherwise leaves getArguments()
     * null and onActivityCreated throws.
     */
    public static ConfirmationFragment newInstance(String chargeAmount, TransactionResult transactionResult, String chargeDescription) {
        Bundle args = new Bundle();

        ConfirmationFragment fragment = new ConfirmationFragment();
        args.putString(CHARGE_AMOUNT_ARG, chargeAmount);
        args.putString(CHARGE_DESCRIPTION_ARG, chargeDescription);
        args.putParcelable(TRANSACTION_RESULT_ARG, transactionResult);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_confirmation, container, false);

        ButterKnife.bind(this, parentView);

        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops a pending receipt post whose result the fragment would no longer
        // handle; calls that already answered were removed by their callback.
        for (Call call : callList) {
            if (call != null) {
                call.cancel();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        //Get the charge amount and transaction result from arguments
        super.onActivityCreated(savedInstanceState);
        // Read after onCreateView has run, so the bound mChargeAmountTextView is available when
        // the amount is shown below.
        mChargeAmount = getArguments().getString(CHARGE_AMOUNT_ARG);
        mChargeDescription = getArguments().getString(CHARGE_DESCRIPTION_ARG);
        mTransactionResult = getArguments().getParcelable(TRANSACTION_RESULT_ARG);

        //Build the appropriate charge amount text
        mChargeAmountTextView.setText(MoneyUtil.buildDisplayableAmount(mChargeAmount));
        ((MainActivity) getActivity()).setTitle(getString(R.string.congrats));

        //Tell the PS server that a charge has been completed
        Retrofit retrofit = RestUtil.buildRetroFit();
        ReceiptService receiptService = retrofit.create(ReceiptService.class);
        // The first two arguments are null; the body carries the transaction result, the stored
        // credential id and the description.
        JsonObject jsonObject = RestUtil.buildReceiptJson(null, null, mTransactionResult, SharedPrefHelper.getCredentialId(getContext()), mChargeDescription);
        // The request is authorised with the basic token built from the current context.
        Call<JsonElement> postReceiptCall = receiptService.postReceipt(RestUtil.getBasicToken(getContext()), jsonObject);

        callList.add(postReceiptCall);
        postReceiptCall.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Either outcome only untracks the call; nothing is shown and no retry is made,
                // and once the fragment is detached the list is left as it is.
                if (getActivity() != null && isAdded()) {
                    callList.remove(call);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (getActivity() != null && isAdded()) {
                    callList.remove(call);
                }
            }
        });
    }

    @OnClick(R.id.confirmationSkipReceiptLayout)
    public void skipReceiptClicked() {
        //Display no receipt dialog
        createCancelReceipt();
    }

    /**
     * Each receipt screen gets the same amount, result and description this fragment was given.
     */
    @OnClick(R.id.confirmationTextReceiptLayout)
    public void textReceiptClicked() {
        //Take the merchant to the text receipt selection screen
        ((MainActivity) getActivity()).setFragment(TextReceiptFragment.newInstance(mChargeAmount, mTransactionResult, mChargeDescription));
    }

    @OnClick(R.id.confirmationEmailReceiptLayout)
    public void emailReceiptClicked() {
        //Take the merchant to the email receipt selection screen
        ((MainActivity) getActivity()).setFragment(EmailReceiptFragment.newInstance(mChargeAmount, mTransactionResult, mChargeDescription));
    }

    @Override
    public void backPressed() {
        // Back is routed through the same skip confirmation, so pressing back asks before leaving
        // this screen.
        createCancelReceipt();
    }

    @Override
    public TransactionResult getTransactionResult() {
        // Part of ReceiptCallback; returns the result read from the arguments.
        return mTransactionResult;
    }

    @Override
    public String getChargeDescription() {
        return mChargeDescription;
    }

    private void createCancelReceipt() {
        // Skip reports that no receipt is wanted and then returns to HomeFragment; Cancel only
        // closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("Skip this receipt?")
                .setPositiveButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog can outlive the fragment's attachment, so a null activity
                        // skips both steps.
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).sendNoReceipt(mTransactionResult, mChargeDescription);

                            ((MainActivity) getActivity()).setFragment(HomeFragment.newInstance());
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
