/*
 * Displays transactions as list rows and drives the refund flow for them. onBindViewHolder fills a
 * recycled row from one Transaction: the status string goes through getDisplayAmount,
 * handleStatusText and handleStatusImageView, and the card type goes through handleCreditCardIcon.
 * Settled and partially refunded rows get a refund button that opens createRefundDialog, prefilled
 * with the refundable amount in dollars. A valid entry is sent in cents by refundAmount, and on
 * success the owning fragment reloads from offset 0. A too-large entry or a failed request opens a
 * dialog whose retry reopens the refund dialog with the same limit.
 */
package com.brisario.view_activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisario.R;
import com.brisario.model.transaction.Transaction;
import com.brisario.rest.TransactionService;
import com.brisario.util.DecimalDigitsInputFilter;
import com.brisario.util.MoneyUtil;
import com.brisario.util.ResourceUtil;
import com.brisario.util.RestUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import timber.log.Timber;

class ViewActivityAdapter extends RecyclerView.Adapter<ViewActivityAdapter.ViewHolder> {

    /**
     * The fragment's activity at construction time; every dialog and the refund request's token
     * use it.
     */
    private final Activity activity;
    ViewActivityFragment fragment;
    /**
     * The same list object the constructor received, changed in place by setTransactionList and
     * setNewTransactionList; getItemCount reads its size.
     */
    private List<Transaction> mTransactionList;

    ViewActivityAdapter(List<Transaction> transactionList, ViewActivityFragment fragment) {
        mTransactionList = transactionList;
        this.fragment = fragment;
        activity = fragment.getActivity();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activity_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Retrieve information for a particular transaction item
        final Transaction transaction = mTransactionList.get(position);

        // Retrieve and set the date of transaction
        try {
            // Set the old date format (will be pulled directly off of the Transaction object)
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The trailing 'Z' in the pattern is a literal character, not a zone field, so the
            // text is read as UTC only because of this call; without it the time would be taken as
            // device local time.
            input.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Parse the Transaction date using the old date format
            Date outputDate = input.parse(transaction.getCreated_at());

            // These formatters have no zone set, so the UTC instant is shown in the device's
            // default zone: two-digit month, unpadded day, two-digit year, then a 12-hour time
            // with an AM/PM marker.
            SimpleDateFormat outputDayWeekYear = new SimpleDateFormat("MM/d/yy", Locale.US);
            SimpleDateFormat outputTime = new SimpleDateFormat("hh:mm a", Locale.US);

            String dayWeekYear = outputDayWeekYear.format(outputDate);
            String timeOfDay = outputTime.format(outputDate);

            holder.dateTextView.setText(dayWeekYear + " " + timeOfDay);
        } catch (ParseException e) {
            // On a parse failure the date is cleared, so a recycled holder shows no other row's date.
            holder.dateTextView.setText("");
            Timber.i(e.getMessage());
        }

        final String status = transaction.getStatus();
        // Only these two statuses can be refunded. Visibility is set in every branch because a
        // recycled holder may still show the button from an earlier row.
        if (status != null && status.equals("SETTLED")) {
            holder.refundBtn.setVisibility(View.VISIBLE);

            holder.refundBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A settled payment can be refunded in full, so the limit is the whole settled
                    // amount.
                    createRefundDialog(transaction.getAmount_settled(), transaction.getId());
                }
            });
        } else if (status != null && status.equals("PARTIALLY REFUNDED")) {
            holder.refundBtn.setVisibility(View.VISIBLE);

            holder.refundBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a partially refunded payment the limit is what remains: 5000 settled
                    // minus 1500 refunded gives 3500.
                    createRefundDialog(transaction.getAmount_settled() - transaction.getAmount_refunded(), transaction.getId());
                }
            });
        } else {
            holder.refundBtn.setVisibility(View.GONE);
        }

        // Set the transaction amount in dollars
        String displayAmount = getDisplayAmount(transaction);


        // Set the amount of the transaction
        holder.amountTextView.setText(displayAmount);

        // Set the status of the transaction
        holder.statusTextView.setText(handleStatusText(status));

        // Set the icon showing the status of the transaction
        handleStatusImageView(status, holder.statusImageView);

        // Show the description if there is one
        if (transaction.getDescription() != null && !transaction.getDescription().equals("")) {
            // Visibility is restored here because a recycled holder may have been hidden by a row
            // without a description.
            holder.descriptionTextView.setText(transaction.getDescription());
            holder.descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionTextView.setVisibility(View.GONE);
        }

        //Handle the various credit card icons
        String cardType = transaction.getCard_type();
        handleCreditCardIcon(cardType, holder.creditCardIcon);

        // Set the credit card number
        String cardNumber = transaction.getCard_number();
        holder.cardNumberTextView.setText(cardNumber);
    }

    /**
     * Chooses the amount text by status. A fully refunded payment is shown in parentheses, a
     * partially refunded one as settled minus refunded, and a null or any other status as the
     * settled amount. The number reaches MoneyUtil as its decimal string.
     */
    private String getDisplayAmount(Transaction transaction) {
        String status = transaction.getStatus();

        String displayAmount;

        if (status == null) {
            displayAmount = MoneyUtil.buildDisplayableAmount("" + transaction.getAmount_settled());
        } else if (status.equals("REFUNDED")) {
            displayAmount = "(" + MoneyUtil.buildDisplayableAmount("" + transaction.getAmount_settled()) + ")";
        } else if (status.equals("PARTIALLY REFUNDED")) {
            displayAmount = MoneyUtil.buildDisplayableAmount(""
                    + (transaction.getAmount_settled() - transaction.getAmount_refunded()));
        } else {
            displayAmount = MoneyUtil.buildDisplayableAmount("" + transaction.getAmount_settled());
        }

        return displayAmount;
    }

    /**
     * A missing card type and unknown types fall back to a generic card icon.
     */
    private void handleCreditCardIcon(String cardType, ImageView creditCardIconImageView) {
        // Switching on a null String throws a NullPointerException, so null is mapped to the empty
        // string, which reaches default. Matching is exact and case sensitive, so "VISA" gets the
        // generic icon.
        switch (cardType == null ? "" : cardType) {
            case "visa":
                creditCardIconImageView.setImageResource(R.drawable.ic_visa);
                break;
            case "amex":
                creditCardIconImageView.setImageResource(R.drawable.ic_amex);
                break;
            case "mastercard":
                creditCardIconImageView.setImageResource(R.drawable.ic_mastercard);
                break;
            case "discover":
                creditCardIconImageView.setImageResource(R.drawable.ic_discover);
                break;
            default:
                creditCardIconImageView.setImageResource(R.drawable.ic_credit_card);
                break;
        }
    }

    /**
     * Only the four listed statuses get their own label; null and any other value read "Error".
     */
    private String handleStatusText(String status) {
        String statusText;
        switch (status == null ? "" : status) {
            case "SETTLED":
                statusText = "Success";
                break;
            case "PARTIALLY REFUNDED":
                statusText = "Partially Refunded";
                break;
            case "REFUNDED":
                statusText = "Refunded";
                break;
            case "FAILED":
                statusText = "Failed";
                break;
            default:
                statusText = "Error";
                break;
        }
        return statusText;
    }

    /**
     * Sets the status icon and tints it with SRC_ATOP, which colours only the icon's opaque
     * pixels. Settled, partially refunded and refunded get green; everything else, including null,
     * gets a red error icon. "FAILED" therefore shows the red error icon while its label reads
     * "Failed".
     */
    private void handleStatusImageView(String status, ImageView statusImageView) {
        switch (status == null ? "" : status) {
            case "SETTLED": {
                int color = ResourceUtil.getColor(statusImageView.getContext(), R.color.brand_green);
                statusImageView.setImageResource(R.drawable.ic_done_black_36dp);
                statusImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                break;
            }
            case "PARTIALLY REFUNDED": {
                int color = ResourceUtil.getColor(statusImageView.getContext(), R.color.brand_green);
                statusImageView.setImageResource(R.drawable.ic_compare_arrows_black_36dp);
                statusImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                break;
            }

            case "REFUNDED": {
                int color = ResourceUtil.getColor(statusImageView.getContext(), R.color.brand_green);
                statusImageView.setImageResource(R.drawable.ic_keyboard_backspace_black_36dp);
                statusImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                break;
            }
            default: {
                int color = ResourceUtil.getColor(statusImageView.getContext(), R.color.brand_red);
                statusImageView.setImageResource(R.drawable.ic_error_outline_black_36dp);
                statusImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mTransactionList.size();
    }

    void setTransactionList(List<Transaction> transactionList) {
        // Appends rather than replaces; the fragment uses it for later pages, so rows stay in the
        // order the server returned them.
        mTransactionList.addAll(transactionList);
        notifyDataSetChanged();
    }

    void setNewTransactionList(List<Transaction> transactionList) {
        // Clearing first and then adding keeps the same list object that getItemCount reads.
        mTransactionList.clear();
        mTransactionList.addAll(transactionList);
        notifyDataSetChanged();
    }

    public int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts density-independent pixels to pixels, rounding half up. At density 1.5, 20 dp
        // gives 30 + 0.5 = 30.5, truncated to 30; at density 2.625 it gives 52.5 + 0.5 = 53.
        return (int) ((dp * displayMetrics.density) + 0.5);
    }

    /**
     * Takes the refund limit in cents and shows an editable amount in dollars inside a dialog. The
     * limit travels into the button handler as initialAmount.
     */
    private void createRefundDialog(int amount, final String transactionId) {

        // Set an EditText view to get user input
        final EditText input = new EditText(activity);
        input.setSingleLine();

        input.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        // E.g. 3500 cents becomes 35.0 and is shown as "35.00", with the point that
        // Double.parseDouble reads whatever the device locale.
        final double initialAmount = amount / 100.0;
        String formattedText = String.format(Locale.US, "%.2f", initialAmount);
        input.setText(formattedText);
        // The cursor is placed after the prefilled text so typing continues from the end.
        int pos = input.getText().length();
        input.setSelection(pos);
        // Without TYPE_NUMBER_FLAG_SIGNED the numeric input does not offer a minus sign.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The EditText is wrapped in a FrameLayout so its 20 dp side margins take effect inside
        // the dialog.
        int editTextMargin = dpToPx(20, input.getContext());
        params.leftMargin = editTextMargin;
        params.rightMargin = editTextMargin;
        input.setLayoutParams(params);
        container.addView(input);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle("Refund this payment?");


        alertDialog.setPositiveButton("Refund", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                double newValue;
                try {
                    newValue = Double.parseDouble(input.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or non-numeric amount sends no refund.
                    return;
                }

                // Check if a view has focus:
                View view = activity.getCurrentFocus();
                if (view != null) {
                    // hide virtual keyboard
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Compared in dollars against the prefilled limit, so an equal amount passes. The
                // dollars then go back to cents with Math.round, because 0.29 * 100 is
                // 28.999999999999996 as a double and a plain cast would send 28 instead of 29.
                if (newValue > initialAmount) {
                    createNewValueTooHighDialog(initialAmount, transactionId);
                } else {
                    // Create refund json object
                    JsonObject refundJson = RestUtil.buildRefundJson((int) Math.round(newValue * 100), transactionId);
                    refundAmount(refundJson, initialAmount, transactionId);
                }
            }
        });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });

        alertDialog.setView(container);

        alertDialog.show();
    }

    /**
     * Shows a progress dialog that cannot be cancelled and sends the refund JSON with the basic
     * token; each callback closes that dialog. On success the fragment's list reloads from offset
     * 0, so the refunded row shows its new status. An HTTP error or a network failure opens the
     * retry dialog, which carries the original limit.
     */
    private void refundAmount(JsonElement refundJsonElement, final double initalValue, final String transactionId) {
        // Show progress dialog while waiting for a response
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                "Sending refund...", true, false);

        // Retrieve Retrofit object
        Retrofit retrofit = RestUtil.buildRetroFit();
        TransactionService transactionService = retrofit.create(TransactionService.class);
        Call<JsonElement> jsonElementCall = transactionService.refundTransaction(RestUtil.getBasicToken(activity), refundJsonElement);

        jsonElementCall.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    fragment.fetchTransactionList(0);
                } else {
                    createErrorLoadingDialog(initalValue, transactionId);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                createErrorLoadingDialog(initalValue, transactionId);
            }
        });
    }

    /**
     * Retry reopens the refund dialog with the same limit. initalValue * 100 is rounded so the
     * cents survive the round trip through double: 35.0 gives back 3500.
     */
    private void createNewValueTooHighDialog(final double initalValue, final String transactionId) {
        new AlertDialog.Builder(activity)
                .setTitle("Refund Amount Too Large")
                .setMessage("The refund amount cannot be more than the payment.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createRefundDialog((int) Math.round(initalValue * 100), transactionId);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Offers the same retry path as the too-high dialog, but after the refund request fails.
     */
    private void createErrorLoadingDialog(final double initalValue, final String transactionId) {
        new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage("There was an error while refunding. Please try again.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createRefundDialog((int) Math.round(initalValue * 100), transactionId);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.activityListItemAmount)
        TextView amountTextView;
        @BindView(R.id.activityListItemStatusText)
        TextView statusTextView;
        @BindView(R.id.activityListItemCardNumber)
        TextView cardNumberTextView;
        @BindView(R.id.activityListItemDescription)
        TextView descriptionTextView;
        @BindView(R.id.activityListItemStatusIcon)
        ImageView statusImageView;
        @BindView(R.id.activityListItemDate)
        TextView dateTextView;
        @BindView(R.id.activityListItemCardIcon)
        ImageView creditCardIcon;
        @BindView(R.id.activityListRefundBtn)
        TextView refundBtn;

        ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
}
