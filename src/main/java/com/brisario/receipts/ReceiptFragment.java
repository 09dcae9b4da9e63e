/*
 * Runs the shared send flow of a receipt screen, and subclasses give only the layout, the title
 * and what their send action passes in. withArguments stores the amount, description and
 * transaction result as fragment arguments. onActivityCreated copies them into fields that
 * sendReceipt, backPressed and the ReceiptCallback getters read. sendReceipt posts through
 * Retrofit with a progress dialog and keeps each call in callList so that onDestroyView can cancel
 * it. Success opens the home screen, and failure shows an error dialog.
 */
package com.brisario.receipts;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import butterknife.ButterKnife;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisario.BackPressListener;
import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.confirmation.ConfirmationFragment;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.rest.ReceiptService;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A receipt screen: takes where the finished charge's receipt goes and posts it; the text and
 * email screens give the field, the layout and the receipt kind.
 */
public abstract class ReceiptFragment extends Fragment implements BackPressListener, ReceiptCallback {
    /**
     * withArguments writes these keys and onActivityCreated reads them, so both sides must use the
     * same strings.
     */
    private static final String CHARGE_AMOUNT_ARG = "charge_amount";
    private static final String TRANSACTION_RESULT_ARG = "transaction_result_arg";
    private static final String CHARGE_DESCRIPTION_ARG = "charge_description";

    /**
     * These fields stay null until onActivityCreated has run.
     */
    String mChargeAmount;
    String mChargeDescription;
    TransactionResult mTransactionResult;
    ProgressDialog mProgressDialog;
    /**
     * A call leaves this list in its callback only while the fragment is still added, so cancelled
     * calls stay here until the view is destroyed.
     */
    List<Call> callList = new ArrayList<>();

    /**
     * Generic so that a subclass's newInstance gets its own type back without a cast. The result
     * goes in as a Parcelable, so it survives the fragment being recreated from its arguments.
     */
    static <T extends ReceiptFragment> T withArguments(T fragment, String chargeAmount, TransactionResult transactionResult, String chargeDescription) {
        Bundle args = new Bundle();

        args.putString(CHARGE_AMOUNT_ARG, chargeAmount);
        args.putString(CHARGE_DESCRIPTION_ARG, chargeDescription);
        args.putParcelable(TRANSACTION_RESULT_ARG, transactionResult);
        fragment.setArguments(args);

        return fragment;
    }

    abstract int getLayoutId();

    abstract int getTitleId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Bound right after inflating, so the subclass's bound fields refer to this view.
        View parentView = inflater.inflate(getLayoutId(), container, false);
        ButterKnife.bind(this, parentView);
        return parentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() is null for a fragment that was not made through withArguments, and this
        // line then throws.
        mChargeAmount = getArguments().getString(CHARGE_AMOUNT_ARG);
        mChargeDescription = getArguments().getString(CHARGE_DESCRIPTION_ARG);
        mTransactionResult = getArguments().getParcelable(TRANSACTION_RESULT_ARG);
        ((MainActivity) getActivity()).setTitle(getString(getTitleId()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Retrofit hands a cancelled call to onFailure with isCanceled() true, and that callback
        // ignores it, so a closed screen shows no error.
        for (Call call : callList) {
            if (call != null) {
                call.cancel();
            }
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Posts the receipt of the given kind to the entered number or address; an empty one is refused.
     */
    void sendReceipt(String receiptType, String receiptTo, int missingTitleId, int missingMessageId) {
        // A null receiptTo would throw here. The text screen trims its input first, so a number
        // made only of spaces also gets the alert.
        if (receiptTo.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(missingTitleId))
                    .setMessage(getString(missingMessageId))
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
            return;
        }

        // The keyboard is hidden only when some view has focus, because the window token comes
        // from that view.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.receipt_sending));

        Retrofit retrofit = RestUtil.buildRetroFit();
        ReceiptService receiptService = retrofit.create(ReceiptService.class);
        // The body joins the receipt kind and destination with the stored result, the saved
        // credential id and the description.
        JsonObject jsonObject = RestUtil.buildReceiptJson(receiptType, receiptTo, mTransactionResult, SharedPrefHelper.getCredentialId(getContext()), mChargeDescription);
        Call<JsonElement> postReceiptCall = receiptService.postReceipt(RestUtil.getBasicToken(getContext()), jsonObject);
        // Added before enqueue, so a destroy that happens during the request still finds the call.
        callList.add(postReceiptCall);
        postReceiptCall.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // The answer can arrive after the fragment has left its activity, and then nothing
                // happens, not even navigation.
                if (getActivity() != null && isAdded()) {
                    callList.remove(call);
                    mProgressDialog.dismiss();
                    if (response.isSuccessful()) {
                        ((MainActivity) getActivity()).setFragment(HomeFragment.newInstance());
                    } else {
                        showReceiptErrorDialog(RestUtil.handleReceiptErrorResponse(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // A null message selects the general error text in showReceiptErrorDialog.
                if (getActivity() != null && isAdded() && !call.isCanceled()) {
                    callList.remove(call);
                    mProgressDialog.dismiss();
                    showReceiptErrorDialog(null);
                }
            }
        });
    }

    /**
     * Shows the server's messages, or a general one when the answer carried none.
     */
    private void showReceiptErrorDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.receipt_not_sent))
                .setMessage(message != null ? message : getString(R.string.receipt_error_sending))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    /**
     * Back returns to the confirmation screen, where the merchant can pick another receipt or skip.
     */
    @Override
    public void backPressed() {
        ((MainActivity) getActivity()).setFragment(ConfirmationFragment.newInstance(mChargeAmount, mTransactionResult, mChargeDescription));
    }

    @Override
    public TransactionResult getTransactionResult() {
        return mTransactionResult;
    }

    @Override
    public String getChargeDescription() {
        return mChargeDescription;
    }
}
