/*
 * Home screen that fetches a monthly charge total from the server once its activity exists, then
 * shows the latest month's amount or a welcome message, and links to the activity list and
 * new-charge screens. The request is tracked in callList so onDestroyView can cancel it, and each
 * callback removes its own call again. The host must be MainActivity, since the title, the 401
 * handling and both links cast getActivity() to it.
 */
package com.brisario;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brisario.model.MonthAmount;
import com.brisario.model.MonthlyAmount;
import com.brisario.new_charge.NewChargeFragment;
import com.brisario.rest.TransactionService;
import com.brisario.util.MoneyUtil;
import com.brisario.util.RestUtil;
import com.brisario.view_activity.ViewActivityFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class HomeFragment extends Fragment implements BackPressListener {

    @BindView(R.id.homeMonthlyAmountTextView) TextView mMonthAmountTextView;
    @BindView(R.id.homeChargesForMonthTextView) TextView mChargesForMonthTextView;
    @BindView(R.id.homeMonthlyProgressBar) ProgressBar mProgressBar;
    @BindView(R.id.homeMonthlyAmountLayout) View mMonthlyAmountLayout;
    @BindView(R.id.homeWelcomeTextView) TextView mWelcomeTextView;

    /**
     * Requests still in flight; onDestroyView cancels every entry, and a cancelled request's
     * onFailure then skips the view updates through its isCanceled check.
     */
    List<Call> callList = new ArrayList<>();

    /**
     * Returns a fragment with an empty argument bundle; no parameters are passed in.
     */
    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_home, container, false);
        // Binds the annotated fields to views in this layout; they must be bound before
        // onActivityCreated writes to them.
        ButterKnife.bind(this, parentView);
        return parentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the bound views exist when the request result and the month
        // label are written.
        fetchMonthlyAmount();
        setCurrentMonth();
        ((MainActivity) getActivity()).setTitle("Home");
    }

    private void setCurrentMonth() {
        Calendar cal = Calendar.getInstance();
        // MMMM gives the full month name in the default locale, e.g. a March date yields "Mobile
        // Charges in March".
        String month = new SimpleDateFormat("MMMM").format(cal.getTime());
        mChargesForMonthTextView.setText("Mobile Charges in " + month);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Cancelling makes Retrofit deliver onFailure with isCanceled() true, which that callback
        // uses to leave the views alone.
        for (Call call : callList) {
            if (call != null) call.cancel();
        }
    }

    public void fetchMonthlyAmount() {
        // A new Retrofit instance and service proxy are built on every call; the auth header comes
        // from stored credentials via getBasicToken.
        Retrofit retrofit = RestUtil.buildRetroFit();
        TransactionService transactionService = retrofit.create(TransactionService.class);
        Call<MonthlyAmount> monthlyTransactionSum = transactionService.getMonthlyTransactionSum(RestUtil.getBasicToken(getActivity()));
        // Recorded before enqueue so a view teardown that happens first can still cancel it.
        callList.add(monthlyTransactionSum);
        monthlyTransactionSum.enqueue(new Callback<MonthlyAmount>() {
            @Override
            public void onResponse(Call<MonthlyAmount> call, Response<MonthlyAmount> response) {
                // only update the UI while the Activity is still available
                if (isAdded() || getActivity() != null) {
                    callList.remove(call);
                    if (response.isSuccessful()) {
                        // Shows the last entry of amount_by_month: with three entries it reads
                        // index 2, and with an empty list the figure stays "0".
                        List<MonthAmount> amountByMonthList = response.body().getAmount_by_month();
                        String monthlyAmount = "0";
                        if (amountByMonthList.size() > 0) {
                            monthlyAmount = String.valueOf(amountByMonthList.get(amountByMonthList.size() - 1).getAmount());
                        }
                        String formatedCharge = MoneyUtil.buildDisplayableAmount(monthlyAmount);
                        mMonthAmountTextView.setText(formatedCharge);
                        // Success swaps the spinner for the amount block and hides the welcome
                        // text.
                        mProgressBar.setVisibility(View.GONE);
                        mMonthlyAmountLayout.setVisibility(View.VISIBLE);
                        mWelcomeTextView.setVisibility(View.GONE);
                    } else if (response.code() == 401) {
                        ((MainActivity) getActivity()).userUnauthorized();
                    } else {
                        // Reached for non-2xx codes other than 401, which instead goes to
                        // MainActivity.userUnauthorized and leaves the spinner as it is; here the
                        // welcome text replaces the amount.
                        mProgressBar.setVisibility(View.GONE);
                        mMonthlyAmountLayout.setVisibility(View.GONE);
                        mWelcomeTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<MonthlyAmount> call, Throwable t) {
                callList.remove(call);
                // Only failures not caused by cancel() reset the views to the welcome state.
                if (!call.isCanceled()) {
                    mProgressBar.setVisibility(View.GONE);
                    mMonthlyAmountLayout.setVisibility(View.GONE);
                    mWelcomeTextView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Both links replace the whole screen through setFragment, which also clears the back stack.
     */
    @OnClick(R.id.homeViewActivityLayout)
    public void viewActivityClicked() {
        ((MainActivity) getActivity()).setFragment(ViewActivityFragment.newInstance());
    }

    @OnClick(R.id.homeCreateNewChargeLayout)
    public void createNewChargeClicked() {
        ((MainActivity) getActivity()).setFragment(NewChargeFragment.newInstance());
    }

    /**
     * Left empty, and MainActivity never calls super.onBackPressed, so back does nothing on this
     * screen.
     */
    @Override public void backPressed() {

    }
}
