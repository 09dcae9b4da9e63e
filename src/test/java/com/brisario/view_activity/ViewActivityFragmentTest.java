/*
 * Exercises the activity list screen of MainActivity against a StubServer, signed in through a
 * stored auth key. openActivity clicks through from home and can wait until the adapter holds a
 * given number of rows; row joins the amount, status, description and card number of one bound
 * row, so each check compares a single string. Failure paths point RestUtil.BASE_URL at
 * AppDriver.deadApiUrl() before the action and restore the saved URL before pressing retry, so the
 * retry reaches the server. The refund test also changes the default Locale for a while and
 * restores it before its retry.
 */
package com.brisario.view_activity;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brisario.AppDriver;
import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.model.transaction.Transaction;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The activity list from the merchant API stand-in, paging on scroll, the retry/home
 * offer of a failed first page, and refunds from a row.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityFragmentTest {

    private StubServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        RestUtil.BASE_URL = mServer.merchantApiUrl();
        // The state a successful sign-in of the seeded merchant leaves.
        SharedPrefHelper.putAuthKey(RuntimeEnvironment.getApplication(), "dk_7f3a9c2e51");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * A rows value of 0 skips the count wait, for callers that expect an error dialog rather than
     * rows.
     */
    private RecyclerView openActivity(int rows) {
        AppDriver.waitFor("home screen", () -> mActivity.findViewById(R.id.homeViewActivityLayout));
        mActivity.findViewById(R.id.homeViewActivityLayout).performClick();
        RecyclerView list = AppDriver.waitFor("activity list", () -> (RecyclerView) mActivity.findViewById(R.id.viewActivityRecyclerView));
        if (rows > 0) {
            // Counts adapter items rather than child views, since only rows that are laid out
            // exist as views.
            AppDriver.waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows);
        }
        return list;
    }

    /** The row's amount, status, description and card number, joined by "|". */
    private static String row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A position that is not laid out has no holder, and the empty string lets waitFor keep
        // polling instead of throwing.
        if (holder == null) {
            return "";
        }
        View item = holder.itemView;
        String text = "";
        for (int id : new int[]{R.id.activityListItemAmount, R.id.activityListItemStatusText,
                R.id.activityListItemDescription, R.id.activityListItemCardNumber}) {
            // Each field is followed by "|", so a full row ends with one, as in
            // "$25.00|Success|Latte and croissant|1111|".
            text += ((TextView) item.findViewById(id)).getText() + "|";
        }
        return text;
    }

    @Test
    public void listsNewestFirstAndLoadsMoreOnScroll() {
        RecyclerView list = openActivity(20);
        assertTrue(mActivity.getCurrentFragment() instanceof ViewActivityFragment);
        assertEquals("$25.00|Success|Latte and croissant|1111|", row(list, 0));
        // With 20 rows, a next page is asked for only once the last visible position plus five
        // passes 20, so a last visible position below 15 shows that opening the list has not yet
        // triggered paging.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() < 15);

        list.scrollToPosition(19);
        // Scrolling to the last row passes that threshold, and the second page adds 6 rows, making
        // 26.
        AppDriver.waitFor("second page", () -> list.getAdapter().getItemCount() == 26);
    }

    @Test
    public void rowWithoutStatusOrCardTypeReadsError() {
        RecyclerView list = openActivity(20);
        // A transaction with only an amount and an empty creation date, and no status or card
        // type, must still bind; its status falls back to Error.
        Transaction bare = new Transaction();
        // 700 is shown as $7.00, so amounts arrive in cents.
        bare.setAmount_settled(700);
        bare.setCreated_at("");
        ((ViewActivityAdapter) list.getAdapter()).setNewTransactionList(Collections.singletonList(bare));
        // Only the amount and status are checked; the other fields may read anything.
        AppDriver.waitFor("bare row", () -> row(list, 0).startsWith("$7.00|Error|"));
    }

    @Test
    public void failedFirstPageOffersHomeOrRetry() throws Exception {
        String apiUrl = RestUtil.BASE_URL;
        // Calls now go to an address where no API answers, so the first page fails.
        RestUtil.BASE_URL = AppDriver.deadApiUrl();
        openActivity(0);
        // The negative button of the load-failure dialog goes back home.
        AppDriver.press(AppDriver.dialogWith("Sorry, we couldn't load your activity."), DialogInterface.BUTTON_NEGATIVE);
        AppDriver.waitFor("home", () -> mActivity.getCurrentFragment() instanceof HomeFragment);

        // Reopened while the URL is still dead, so the same failure dialog appears again.
        RecyclerView list = openActivity(0);
        AlertDialog failed = AppDriver.dialogWith("Sorry, we couldn't load your activity.");
        // The real URL is restored before retry is pressed, so the retried load gets the 20 rows.
        RestUtil.BASE_URL = apiUrl;
        AppDriver.press(failed, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor("retried list", () -> list.getAdapter().getItemCount() == 20);
    }

    private AlertDialog openRefund(RecyclerView list, String expectedAmount) {
        // Only the newest row, position 0, is refunded in this test.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.activityListRefundBtn).performClick();
        AlertDialog dialog = AppDriver.dialogWith("Refund this payment?");
        // The dialog prefills the amount still refundable, with two decimals.
        assertEquals(expectedAmount, refundField(dialog).getText().toString());
        return dialog;
    }

    private static EditText refundField(AlertDialog dialog) {
        return AppDriver.first(dialog.getWindow().getDecorView(), EditText.class);
    }

    private void refund(AlertDialog dialog, String amount) {
        refundField(dialog).setText(amount);
        AppDriver.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void refundsPartThenRefusesTooMuchAndRetriesFailedPost() throws Exception {
        RecyclerView list = openActivity(20);

        // an empty amount sends nothing
        refund(openRefund(list, "25.00"), "");
        // A refund of 10 on the 25.00 payment leaves 15.00, and the reloaded row reads Partially
        // Refunded.
        refund(openRefund(list, "25.00"), "10");
        AppDriver.waitFor("reloaded row", () -> row(list, 0).startsWith("$15.00|Partially Refunded|"));

        // 15.01 is more than the 15.00 left; the dialog reports the limit and then reopens, reset
        // to 15.00.
        refund(openRefund(list, "15.00"), "15.01");
        AppDriver.press(AppDriver.dialogWith("The refund amount cannot be more than the payment."), DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = AppDriver.dialogWith("Refund this payment?");
        assertEquals("15.00", refundField(again).getText().toString());

        String apiUrl = RestUtil.BASE_URL;
        // Swapped to a dead address so that the refund post itself fails.
        RestUtil.BASE_URL = AppDriver.deadApiUrl();
        // a device locale with a decimal comma still gets an amount the dialog reads back
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        refund(again, "5");
        AppDriver.press(AppDriver.dialogWith("There was an error while refunding."), DialogInterface.BUTTON_POSITIVE);
        AlertDialog retry = AppDriver.dialogWith("Refund this payment?");
        // Restored only after the retry dialog is shown, so both the failure and the reopened
        // dialog run under the comma locale.
        Locale.setDefault(locale);
        RestUtil.BASE_URL = apiUrl;
        // Retried against the real URL, after which the row shows 25.00 in parentheses as
        // Refunded.
        AppDriver.press(retry, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor("refunded row", () -> row(list, 0).startsWith("($25.00)|Refunded|"));
        // A fully refunded row offers no further refund.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.activityListRefundBtn).getVisibility());
    }
}
