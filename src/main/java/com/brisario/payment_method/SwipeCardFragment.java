/*
 * Shows the card-swipe screen for one charge and runs a card-reader handler through a payment. On
 * start it either sets up the transaction at once, when preferences say the reader user is logged
 * in, or first fetches reader credentials with a Retrofit call and logs the reader user in. The
 * handler is given this fragment, and the SwipeCardView and progress-listener methods turn
 * progress codes and final response codes into layout changes, the confirmation screen, a silent
 * credential refresh, a retry dialog or the home screen. Calls still in flight are kept in a list
 * so they can be cancelled when the view is torn down.
 */
package com.brisario.payment_method;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonElement;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.data.UserProfile;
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
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwipeCardFragment extends Fragment implements BackPressListener, SwipeCardView, TransactionProgressListener {

    /**
     * Bundle keys under which newInstance stores the amount and description; onActivityCreated
     * reads them back with the same constants.
     */
    private static final String CHARGE_AMOUNT_ARG = "charge_amount";
    private static final String CHARGE_DESCRIPTION_ARG = "charge_description";

    @BindView(R.id.chargePendingLayout)
    View mChargePendingLayout;
    @BindView(R.id.swipeCardIcon)
    ImageView mSwipeCardIcon;
    @BindView(R.id.swipeCardParentLayout)
    View mParentLayout;
    @BindView(R.id.swipeCardTopText)
    TextView mTitleTextView;
    @BindView(R.id.swipeCardStatusTextView)
    TextView mStatusTextView;

    /**
     * Created in onActivityCreated with this fragment and the amount, then destroyed and cleared
     * in onDestroyView; setupTransaction and processTransaction forward to it unless test mode is
     * on.
     */
    IngenicoHandler mIngenicoHandler;

    String mChargeAmount;
    String mChargeDescription;

    /**
     * Shown only for a first credential check (isInvalidToken false); the credential callbacks
     * dismiss it, and onDestroyView dismisses it as well for callbacks that ran after detaching.
     */
    ProgressDialog mCredentialProgressDialog;
    /**
     * Set by progress codes 1101 and 1001 and by setIsTransactionInProgress, cleared at the start
     * of transactionComplete; backPressed reads it to hold back the cancel dialog while a card is
     * being processed.
     */
    boolean mTransactionInProgress = false;

    /**
     * Retrofit calls still pending; a callback removes its own call only when the fragment is
     * still attached, and onDestroyView cancels whatever is left.
     */
    List<Call> callList = new ArrayList<>();

    public SwipeCardFragment() {
    }

    /**
     * A fragment needs a no-argument constructor, so the amount and description travel in the
     * arguments bundle, which the system keeps when it recreates the fragment.
     */
    public static SwipeCardFragment newInstance(String chargeAmount, String chargeDescription) {
        Bundle args = new Bundle();
        args.putString(CHARGE_AMOUNT_ARG, chargeAmount);
        args.putString(CHARGE_DESCRIPTION_ARG, chargeDescription);
        SwipeCardFragment fragment = new SwipeCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_swipe_card, container, false);
        // Fills the @BindView fields and wires the manual-card button; those fields stay null
        // until this has run.
        ButterKnife.bind(this, parentView);
        return parentView;
    }

    /**
     * isInvalidToken selects one of two flows: false for the first login (from onActivityCreated
     * or the retry dialog), which shows a blocking progress dialog and hides the card icon; true
     * after transactionComplete reports code 2012 or 4995, which runs without the dialog and ends
     * in the session error dialog instead of setting up a new transaction.
     */
    public void checkCredentials(final boolean isInvalidToken) {
        if (!isInvalidToken) {
            mSwipeCardIcon.setVisibility(View.INVISIBLE);
            mCredentialProgressDialog = ProgressDialog.show(getActivity(), "", "Hold Tight...", true, false);
        }

        // The request carries the stored device id in its JSON body and the basic token from
        // RestUtil as its authorization value.
        TransactionService transactionService = RestUtil.buildRetroFit().create(TransactionService.class);
        String deviceId = SharedPrefHelper.getDeviceId(getActivity());

        JsonElement deviceIdJson = RestUtil.buildCredentialRequestBody(deviceId);
        Call<JsonElement> call = transactionService
                .retrieveIngenicoCredentials(RestUtil.getBasicToken(getActivity()), deviceIdJson);

        // List of all calls allows all calls to be cancelled upon exit from the fragment
        callList.add(call);

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // The reply can arrive after the user has left the screen; with no activity or a
                // detached fragment nothing happens, because every branch below needs a live
                // activity for dialogs and views.
                if (getActivity() != null && isFragmentAttached()) {
                    callList.remove(call);
                    if (response.isSuccessful()) {
                        // A 2xx status alone is not enough: the body counts as credentials only
                        // when it is a JSON object with a merchant key, and anything else leads to
                        // the connect-error dialog.
                        boolean isValidCredResponse = response.body().getAsJsonObject().has("merchant");

                        if (isValidCredResponse) {
                            RestUtil.handleCredentialResponse(getActivity(), response);
                            IngenicoUtil.initializeIngenicoUser(getActivity(), new LoginCallback() {
                                @Override
                                public void done(Integer responseCode, UserProfile userProfile) {
                                    if (getActivity() != null) {
                                        if (mCredentialProgressDialog != null && !isInvalidToken) {
                                            mCredentialProgressDialog.dismiss();
                                            mSwipeCardIcon.setVisibility(View.VISIBLE);
                                        }
                                        // Code 0 means the reader login worked; the saved flag
                                        // lets onActivityCreated skip the credential call on the
                                        // next visit, while a failed login clears it so
                                        // credentials are fetched again.
                                        if (responseCode == 0) {
                                            SharedPrefHelper.putIsIngenLoggedIn(getActivity(), true);
                                            if (isInvalidToken) {
                                                // After a silent refresh the user confirms through
                                                // this dialog, whose OK button retries
                                                // processTransaction instead of running setup again.
                                                showSessionRetrievalErrorDialog();
                                            } else {
                                                setupTransaction();
                                            }
                                        } else {
                                            unableToConnectDialog();
                                            SharedPrefHelper.putIsIngenLoggedIn(getActivity(), false);
                                        }
                                    }
                                }
                            });
                        } else {
                            if (mCredentialProgressDialog != null && !isInvalidToken) {
                                mCredentialProgressDialog.dismiss();
                                mSwipeCardIcon.setVisibility(View.VISIBLE);
                            }
                            unableToConnectDialog();
                        }
                    } else {
                        if (mCredentialProgressDialog != null && !isInvalidToken) {
                            mCredentialProgressDialog.dismiss();
                        }
                        unableToConnectDialog();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (getActivity() != null && isFragmentAttached()) {
                    callList.remove(call);
                    if (mCredentialProgressDialog != null && !isInvalidToken) {
                        mCredentialProgressDialog.dismiss();
                        mSwipeCardIcon.setVisibility(View.VISIBLE);
                    }
                    // onDestroyView cancels pending calls, and a cancelled call reports here as a
                    // failure, so the error dialog is kept for real failures only.
                    if (!call.isCanceled()) {
                        unableToConnectDialog();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the handler and drops the reference; onActivityCreated builds a new one if the
        // fragment comes back.
        mIngenicoHandler.destroy();
        mIngenicoHandler = null;

        // A cancelled call's callback finds the fragment detached and leaves the dialog up.
        if (mCredentialProgressDialog != null) {
            mCredentialProgressDialog.dismiss();
        }

        // Cancel all pending calls from this fragment as it is being destroyed
        for (Call call : callList) {
            if (call != null) {
                call.cancel();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads back the values newInstance put into the arguments.
        mChargeAmount = getArguments().getString(CHARGE_AMOUNT_ARG);
        mChargeDescription = getArguments().getString(CHARGE_DESCRIPTION_ARG);
        mIngenicoHandler = new IngenicoHandler(this, mChargeAmount);

        getMainActivity().setTitle(getString(R.string.payment_method));

        // Double check to see if we need to retrieve credentials for payment session
        if (SharedPrefHelper.getIsIngenLoggedIn(getActivity())) {
            setupTransaction();
        } else {
            checkCredentials(false);
        }
    }

    /**
     * From API 23 on, RECORD_AUDIO must be granted at runtime before the handler is set up; if it
     * is missing, the screen shows a permission title, asks for it with request code 123 and stops
     * here. The request is made on the activity, so the result is delivered to the activity rather
     * than to this fragment.
     */
    public void setupTransaction() {
        // Check record audio permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                setTitleAndMessage(getString(R.string.app_needs_permission), "");
                String[] perms = {Manifest.permission.RECORD_AUDIO};
                getActivity().requestPermissions(perms, 123);
                return;
            }
        }

        // In test mode no reader work is started, here or in processTransaction.
        if (!SharedPrefHelper.getIsTestMode(getActivity())) {
            boolean isIngenicoDeviceConnected = getMainActivity().isDeviceConnected() == getMainActivity().isConnected();
            mIngenicoHandler.setupTransaction(isIngenicoDeviceConnected);
        }
    }

    /**
     * Opens manual card entry with the same amount and description.
     */
    @OnClick(R.id.swipeCardManualCardBtn)
    public void manualCardClicked() {
        ((MainActivity) getActivity()).setFragment(ManualCardFragment.newInstance(mChargeAmount, mChargeDescription));
    }

    @Override
    public void backPressed() {
        // Back presses are ignored while a card is being processed; otherwise the user is asked to
        // confirm cancelling.
        if (!mTransactionInProgress) {
            DialogUtil.createCancelTransaction(getActivity()).show();
        }
    }

    /********** SwipeCardView Methods *****************/
    @Override
    public void showPendingPage() {
        // The swipe layout and the pending layout are shown one at a time; this method and
        // showSwipePage each switch both of them.
        mParentLayout.setVisibility(View.GONE);
        mChargePendingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSwipePage() {
        mParentLayout.setVisibility(View.VISIBLE);
        mChargePendingLayout.setVisibility(View.GONE);
    }

    @Override
    public void setIsTransactionInProgress(boolean isInProgress) {
        mTransactionInProgress = isInProgress;
    }

    /**
     * Starts card reading again on the existing handler; the retry buttons of the timeout,
     * declined and session error dialogs call it.
     */
    public void processTransaction() {
        if (!SharedPrefHelper.getIsTestMode(getActivity())) {
            mIngenicoHandler.processTransaction();
        }
    }

    /**
     * Non-cancelable dialog whose only button restarts the payment.
     */
    @Override
    public void showTransactionTimeoutError() {
        if (getActivity() != null || isAdded()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.transaction_has_timed_out))
                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            processTransaction();
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    @Override
    public void showTransActionFailedDialog(Integer responseCode) {
        // Declined dialog: Try Again returns to the swipe layout and reads a card again, Cancel
        // goes to the home screen.
        if (getActivity() != null || isAdded()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.declined))
                    .setMessage(getString(R.string.payment_declined_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSwipePage();
                            processTransaction();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity().setFragment(HomeFragment.newInstance());
                        }
                    });

            alert.show();
        }
    }

    @Override
    public void updateProgress(Integer code, String message) {
        // 1101 and 1001 mark the transaction as in progress and show the pending layout; 1000 with
        // either chip-card message asks for the chip to be inserted; 1100 shows the ready-to-swipe
        // text; any other code changes nothing.
        if (code == 1101 || code == 1001) {
            mTransactionInProgress = true;
            showPendingPage();
        } else if (code == 1000 && message != null && (message.equals(Const.CHIP_CARD_ERROR_1) || message.equals(Const.CHIP_CARD_ERROR_2))) {
            setTitleAndMessage(getActivity().getString(R.string.please_insert_chip), "");
            showCardHasChipDialog();
        } else if (code == 1100) {
            showSwipeNowText();
        }
    }

    /**
     * Routes the final response code: 0 opens the confirmation screen, 2012 and 4995 refresh
     * credentials silently, 6001 returns to the swipe layout and asks for the reader, 6002 offers
     * a timeout retry, 4945 does nothing, and any other code shows the declined dialog.
     */
    @Override
    public void transactionComplete(int responseCode, TransactionResult transactionResult) {
        // Cleared before the outcome is handled, so back presses work again whatever the result.
        mTransactionInProgress = false;
        if (getActivity() != null || isFragmentAttached()) {
            if (responseCode == 0) {
                if (getMainActivity().isAppInForeground()) {
                    getMainActivity().setFragment(
                        ConfirmationFragment.newInstance(mChargeAmount, transactionResult, mChargeDescription));
                } else {
                    getMainActivity().setFragmentStateLoss(
                        ConfirmationFragment.newInstance(mChargeAmount, transactionResult, mChargeDescription));
                }
            } else if (2012 == responseCode ||
                    4995 == responseCode) {
                checkCredentials(true);
            } else if (6001 == responseCode) {
                showSwipePage();
                showConnectDeviceText();
            } else if (6002 == responseCode) {
                showTransactionTimeoutError();
            } else if (4945 != responseCode) {
                showTransActionFailedDialog(responseCode);
            }
        }
    }

    /********** Credential Error Dialogs ********************/

    // Set of dialogs to display errors
    public void showSessionRetrievalErrorDialog() {
        // Its OK button restores the swipe layout by hand, as showSwipePage does, then retries the
        // payment.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.charge_failed))
                .setMessage("There was an issue with the transaction. Please try again.")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mParentLayout.setVisibility(View.VISIBLE);
                        mChargePendingLayout.setVisibility(View.GONE);
                        processTransaction();
                    }
                });

        alertDialog.show();
    }

    public void credentialErrorDialog() {
        // A non-cancelable server error whose OK button goes back to the home screen.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("There was an issue with the server. Please try again in a few minutes.")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().setFragment(HomeFragment.newInstance());
                    }
                });

        alertDialog.show();
    }

    public void unableToConnectDialog() {
        // Shown for credential and reader-login failures; Try Again repeats the full first-login
        // check with its progress dialog, Cancel returns home.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Unable to Connect")
                .setMessage("Sorry, we\u2019re having trouble connecting to our system. Please try again.")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkCredentials(false);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().setFragment(HomeFragment.newInstance());
                    }
                });

        alertDialog.show();
    }

    /**
     * Both overloads also reset the icon to the card image; the int overload takes string resource
     * ids.
     */
    @Override
    public void setTitleAndMessage(String title, String message) {
        mTitleTextView.setText(title);
        mStatusTextView.setText(message);
        mSwipeCardIcon.setImageResource(R.drawable.credit_card);
    }

    @Override
    public void setTitleAndMessage(int title, int message) {
        mTitleTextView.setText(title);
        mStatusTextView.setText(message);
        mSwipeCardIcon.setImageResource(R.drawable.credit_card);
    }

    @Override
    public void showCardHasChipDialog() {
        if (getActivity() != null || isAdded()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.credit_card_has_chip_dialog_title))
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
        }
    }

    /**
     * The reader icon marks states waiting on the device, here and in showDeviceSettingUp, while
     * the card icon marks states waiting on a card.
     */
    @Override
    public void showConnectDeviceText() {
        mTitleTextView.setText(getString(R.string.please_insert_device));
        mStatusTextView.setText("");
        mSwipeCardIcon.setImageResource(R.drawable.ic_swipe_reader_teal);
    }

    @Override
    public void showSwipeNowText() {
        mTitleTextView.setText(getString(R.string.ready_to_swipe));
        mStatusTextView.setText(getString(R.string.go_for_it));
        mSwipeCardIcon.setImageResource(R.drawable.credit_card);
    }

    @Override
    public void showDeviceSettingUp() {
        mSwipeCardIcon.setImageResource(R.drawable.ic_swipe_reader_teal);
        mTitleTextView.setText(getString(R.string.just_a_moment));
        mStatusTextView.setText(getString(R.string.setting_up_card_reader));
    }

    /**
     * Casts without a check, so the host must be a MainActivity; gives null when the fragment has
     * no activity.
     */
    @Override
    public MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }

    @Override
    public boolean isFragmentAttached() {
        return isAdded();
    }

    @Override
    public boolean isTransactionInProgress() {
        return mTransactionInProgress;
    }
}
