/*
 * Collects card details typed by hand and charges them as a keyed sale through the Ingenico
 * payment service. When the user presses charge, chargeBtnClicked validates the fields, swaps the
 * form for a pending layout and calls handleTransaction. handleTransaction's callback then does
 * one of three things: opens ConfirmationFragment, shows a decline dialog that brings back the
 * form, or calls invalidSession for two session codes. invalidSession fetches fresh credentials
 * over Retrofit, logs in again and resends the sale once per screen. Pending Retrofit calls are
 * kept in callList so onDestroyView can cancel them. mTransactionInProgress tells back-press
 * handling and other listeners whether a sale is running.
 */
package com.brisario.payment_method;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonElement;
import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.brisario.BackPressListener;
import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.TransactionProgressListener;
import com.brisario.confirmation.ConfirmationFragment;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.rest.TransactionService;
import com.brisario.util.Const;
import com.brisario.util.DialogUtil;
import com.brisario.util.IngenicoUtil;
import com.brisario.util.MoneyUtil;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;
import com.brisario.util.TransactionUtil;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManualCardFragment extends Fragment implements BackPressListener, TransactionProgressListener{

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onActivityCreated, which
     * reads them back.
     */
    private static final String CHARGE_AMOUNT_ARG = "charge_amount";
    private static final String CHARGE_DESCRIPTION_ARG = "charge_description";
    @BindView(R.id.chargePendingLayout) View mChargePendingLayout;
    @BindView(R.id.manualCardParentLayout) View mParentLayout;
    @BindView(R.id.swipeCardTopText) TextView mPendingTextView;
    @BindView(R.id.manualCardAboutToCharge) TextView mAboutToChargeTextView;
    @BindView(R.id.manualCardNumberEditText) EditText mCardNumberEditText;
    @BindView(R.id.manualZipCodeEditText) EditText mZipeCodeEditText;
    @BindView(R.id.manualCardExpEditText) EditText mCardExpEditText;
    @BindView(R.id.manualCardCSVEditText) EditText mCardCsvEditText;

    String mChargeAmount;
    String mChargeDescription;

    /**
     * Holds the credential request while it is in flight; callbacks remove it again, so
     * onDestroyView only cancels calls still pending.
     */
    List<Call> callList = new ArrayList<>();
    /**
     * Counts credential refreshes for this charge; onActivityCreated resets it to 0, so each new
     * screen gets one refresh.
     */
    int mCredentialRetryCount = 0;
    boolean mTransactionInProgress = false;

    /**
     * The amount and description travel as fragment arguments rather than fields, so they are
     * still there after the system recreates the fragment.
     */
    public static ManualCardFragment newInstance(String chargeAmount, String chargeDescription){
        Bundle b = new Bundle();
        b.putString(CHARGE_AMOUNT_ARG, chargeAmount);
        b.putString(CHARGE_DESCRIPTION_ARG, chargeDescription);
        ManualCardFragment fragment = new ManualCardFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_manual_card, container, false);
        ButterKnife.bind(this, parentView);
        mPendingTextView.setText("Card Received, Captain.");
        // Formats the expiry as MM/ while typing. Typing "5" becomes "05". That setText runs the
        // watcher again and turns "05" into "05/" with the cursor after the slash. Typing "1"
        // stays as is because 10 to 12 are possible months; a second digit then adds the slash.
        mCardExpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count of characters just inserted; 0 means a deletion.
                lastTextChangeCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Skipping deletions lets backspace remove the slash; otherwise a two-character
                // "05" left after deleting would get the slash added back at once.
                if (lastTextChangeCount == 0) {
                    return;
                }
                String month = mCardExpEditText.getText().toString();
                if (month.matches("[2-9]") && month.length() == 1) {
                    mCardExpEditText.setText("0" + month);
                } else if (month.length() == 2) {
                    mCardExpEditText.setText(month + "/");
                    mCardExpEditText.setSelection(3);
                }
            }
        });
        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (Call call : callList){
            if (call != null){
                call.cancel();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCredentialRetryCount = 0;
        mTransactionInProgress = false;
        ((MainActivity)getActivity()).setTitle(getString(R.string.payment_method));
        mChargeAmount = getArguments().getString(CHARGE_AMOUNT_ARG);
        mChargeDescription = getArguments().getString(CHARGE_DESCRIPTION_ARG);
        mAboutToChargeTextView.setText("About To Charge " + MoneyUtil.buildDisplayableAmount(mChargeAmount));
    }

    @OnClick(R.id.manualCardSwipeCardBtn)
    public void swipeCardBtn(){
        ((MainActivity)getActivity()).setFragment(SwipeCardFragment.newInstance(mChargeAmount, mChargeDescription));
    }

    @OnClick(R.id.manualCardChargeBtn)
    public void chargeBtnClicked(){
        // getActivity is checked because the click can arrive after the fragment is detached, and
        // the dialogs and input manager below need a context.
        if (getActivity() != null) {
            View view=getActivity().getCurrentFocus();
            if (view!=null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            String exp = mCardExpEditText.getText().toString();
            String number = mCardNumberEditText.getText().toString();
            String code = mCardCsvEditText.getText().toString();
            String zip = mZipeCodeEditText.getText().toString();

            // A single-character expiry such as "1" is refused, since the watcher only adds the
            // slash once two digits are present.
            if (code.isEmpty() || number.isEmpty() || exp.isEmpty() || zip.isEmpty() || exp.length() == 1) {
                createEmptyFieldDialog();
            } else {
                mParentLayout.setVisibility(View.GONE);
                mChargePendingLayout.setVisibility(View.VISIBLE);
                handleTransaction();
            }
        }
    }

    public void handleTransaction(){


        String cardNumber = mCardNumberEditText.getText().toString();
        String cardExpiration = mCardExpEditText.getText().toString();
        String csv = mCardCsvEditText.getText().toString();
        String zip = mZipeCodeEditText.getText().toString();
        // Removes the slash and any other non-digits, so "05/" followed by two year digits is sent
        // as four digits in MMYY order.
        cardExpiration = cardExpiration.replaceAll("[^0-9]","");

        Card card = new Card(cardNumber, cardExpiration, zip, csv, POSEntryMode.Keyed);
        Amount amount = new Amount(Const.US_CURRENCY_CODE, Integer.parseInt(mChargeAmount));
        KeyedCardSaleTransactionRequest paymentRequest = new KeyedCardSaleTransactionRequest(card, amount, null, "0", "0", null);

        // Raised before the SDK call and cleared first thing in done, so back presses are ignored
        // for the whole life of the sale.
        mTransactionInProgress = true;
        Ingenico.getInstance().payment().processKeyedTransaction(paymentRequest, new TransactionCallback() {
            @Override
            public void updateProgress(Integer progress, String message) {

            }

            @Override
            public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback) {

            }

            @Override
            public void done(Integer responseCode, TransactionResponse transactionResponse) {
                mTransactionInProgress = false;
                if (getActivity() != null || isAdded()) {
                    if (responseCode == 0) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        TransactionResult transactionResult = TransactionUtil.setResponseToObject(transactionResponse);
                        // When the app is in the background, the state-loss variant of setFragment
                        // is used to show the confirmation.
                        if(mainActivity.isAppInForeground()) {
                            mainActivity.setFragment(ConfirmationFragment.newInstance(mChargeAmount, transactionResult, mChargeDescription));
                        }else{
                            mainActivity.setFragmentStateLoss(ConfirmationFragment.newInstance(mChargeAmount, transactionResult, mChargeDescription));

                        }
                    } else if (2012 == responseCode || 4995 == responseCode) {
                        invalidSession();

                    } else {
                        // Both buttons only bring back the form with the typed values; the charge
                        // is retried only when the user presses charge again.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.declined))
                                .setMessage(getString(R.string.payment_declined_message))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParentLayout.setVisibility(View.VISIBLE);
                                        mChargePendingLayout.setVisibility(View.GONE);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mParentLayout.setVisibility(View.VISIBLE);
                                        mChargePendingLayout.setVisibility(View.GONE);
                                    }
                                });
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Each expired session sends one credential request and one login; once that has been tried
     * for this charge, the credential error is shown instead of another round.
     */
    public void invalidSession(){
        // The post-increment makes the first call see 0 and go on while leaving the counter at 1;
        // any later call on this screen sees 1 or more and shows the error instead.
        if (mCredentialRetryCount++ > 0) {
            credentialErrorDialog();
            return;
        }
        TransactionService transactionService = RestUtil.buildRetroFit().create(TransactionService.class);
        String deviceId = SharedPrefHelper.getDeviceId(getActivity());
        JsonElement deviceIdJson = RestUtil.buildCredentialRequestBody(deviceId);
        Call<JsonElement> call = transactionService.retrieveIngenicoCredentials(RestUtil.getBasicToken(getActivity()), deviceIdJson);
        // Registered before enqueue so that onDestroyView can cancel it while it is still in
        // flight.
        callList.add(call);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // Responses that arrive after the fragment has left its activity are dropped,
                // because the dialogs and preferences below need a live context.
                if (getActivity() != null && isAdded()) {
                    callList.remove(call);
                    if (response.isSuccessful()) {
                        // Stores the returned credentials through RestUtil before the SDK login,
                        // which depends on them.
                        RestUtil.handleCredentialResponse(getActivity(), response);

                        IngenicoUtil.initializeIngenicoUser(getActivity(), new LoginCallback() {
                            @Override
                            public void done(Integer responseCode, UserProfile userProfile) {
                                // A screen left during the login neither resends the sale nor shows dialogs.
                                if (getActivity() == null || !isAdded()) {
                                    return;
                                }
                                if(responseCode == 0) {
                                    // handleTransaction reads the card fields again, so the resent
                                    // sale uses whatever the form holds at that moment.
                                    handleTransaction();
                                    SharedPrefHelper.putIsIngenLoggedIn(getActivity(), true);
                                }else{
                                    SharedPrefHelper.putIsIngenLoggedIn(getActivity(), false);
                                    credentialErrorDialog();
                                }
                            }
                        });
                    } else {
                        credentialErrorDialog();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (getActivity() != null && isAdded()) {
                    callList.remove(call);
                    // onDestroyView's cancel also ends up here, and a cancelled call is not
                    // reported as a server error.
                    if (!call.isCanceled()) {
                        credentialErrorDialog();
                    }
                }
            }
        });
    }

    @Override
    public void backPressed() {
        // Back presses during a sale do nothing; otherwise a cancel-transaction dialog asks the
        // user to confirm.
        if (!mTransactionInProgress)
            DialogUtil.createCancelTransaction(getActivity()).show();
    }

    /**
     * The dialog cannot be dismissed, so the user must press OK, which always returns to
     * HomeFragment and drops this charge.
     */
    public void credentialErrorDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("There was an issue with the server. Please try again in a few minutes.")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).setFragment(HomeFragment.newInstance());
                    }
                });
        alertDialog.show();
    }

    /**
     * This dialog is for when a user has tapped the charge button without filling out all of the card
     * fields
     */
    public void createEmptyFieldDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Missing Fields")
                .setMessage("Please double check that all fields have a value.")
                .setCancelable(true)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Starts at -1 before any edit; onTextChanged always overwrites it before afterTextChanged
     * checks it.
     */
    int lastTextChangeCount = -1;

    /**
     * Reports the same flag that backPressed checks, for callers that hold this fragment as a
     * TransactionProgressListener.
     */
    @Override
    public boolean isTransactionInProgress() {
        return mTransactionInProgress;
    }
}
