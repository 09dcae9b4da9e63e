/*
 * Checks the receipt choices offered after an approved charge. An ApiRecorder sits in front of a
 * StubServer, so every merchant API call is answered and also logged as text. setUp fetches the id
 * of the first transaction on the server, opens MainActivity on a ConfirmationFragment built from
 * a TransactionResponse carrying that id, and waits for the single confirmation POST the screen
 * sends when it appears. Each test then takes skip, text, email or the drawer and counts the
 * further confirmation posts: none when input is refused on the device, one for each attempt that
 * reaches the server.
 */
package com.brisario.receipts;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.brisario.ApiRecorder;
import com.brisario.AppDriver;
import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.confirmation.ConfirmationFragment;
import com.brisario.rest.TransactionService;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;
import com.brisario.util.TransactionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The confirmation of a finished charge records it, skip posts no-receipt and goes
 * home, and the text and email receipts are posted to the merchant API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {

    /**
     * Key under which the recorder lists confirmation posts; each logged entry holds the JSON body
     * and ends with the response status, as in "-> 200".
     */
    private static final String CONFIRMATION = "POST transaction-confirmation";

    private StubServer mServer;
    private ApiRecorder mRecorder;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        mRecorder = new ApiRecorder(mServer.merchantApiUrl());
        // The app talks to the recorder, which was built with the server's URL, so posts are both
        // answered and logged.
        RestUtil.BASE_URL = mRecorder.url();
        // Stores an auth key so that RestUtil.getBasicToken can build the header for the lookup
        // below and for the activity's calls.
        SharedPrefHelper.putAuthKey(RuntimeEnvironment.getApplication(), "dk_7f3a9c2e51");
        // Takes the id of the server's first listed transaction, so the confirmation posts refer
        // to a transaction the server knows.
        String transactionId = RestUtil.buildRetroFit().create(TransactionService.class)
                .getTransactions(RestUtil.getBasicToken(RuntimeEnvironment.getApplication()), 0)
                .execute().body().getList().get(0).getId();

        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The charge's result as a keyed or swiped sale hands it to the confirmation.
        TransactionResponse response = new TransactionResponse(2500, "123456", transactionId, "inv_1",
                transactionId, "", "APPROVED", "1", 0);
        // The amount string matches the response's 2500, and "Latte" is the description that every
        // post is expected to carry.
        mActivity.setFragment(ConfirmationFragment.newInstance("2500", TransactionUtil.setResponseToObject(response), "Latte"));
        // Showing the confirmation posts once on its own, and every test counts from this first
        // post.
        AppDriver.waitFor("charge recorded", () -> mRecorder.requests(CONFIRMATION).size() == 1);
    }

    @After
    public void tearDown() {
        mRecorder.stop();
        mServer.stop();
    }

    private void waitForHome(int confirmationPosts) {
        // Both conditions are polled together, because the fragment switch and the last post may
        // finish in either order.
        AppDriver.waitFor("home", () -> mActivity.getCurrentFragment() instanceof HomeFragment
                && mRecorder.requests(CONFIRMATION).size() == confirmationPosts);
    }

    /**
     * Every confirmation post, the first included, must lack a receipt type, carry the description
     * and have been answered with 200.
     */
    private static void assertNoReceipt(List<String> posts) {
        for (String post : posts) {
            assertFalse(post, post.contains("receipt_type"));
            assertTrue(post, post.contains("\"description\":\"Latte\"") && post.endsWith("-> 200"));
        }
    }

    private EditText open(int optionId, int fieldId) {
        // waitFor returns the option view once it exists; clicking it opens that receipt's entry
        // screen.
        AppDriver.waitFor("confirmation", () -> mActivity.findViewById(optionId)).performClick();
        return AppDriver.waitFor("receipt field", () -> (EditText) mActivity.findViewById(fieldId));
    }

    @Test
    public void skipPostsNoReceiptAndGoesHome() {
        mActivity.findViewById(R.id.confirmationSkipReceiptLayout).performClick();
        AppDriver.press(AppDriver.dialogWith("Skip this receipt?"), DialogInterface.BUTTON_POSITIVE);
        // Skipping adds exactly one post, bringing the count to 2.
        waitForHome(2);
        assertNoReceipt(mRecorder.requests(CONFIRMATION));
    }

    @Test
    public void textReceiptRefusesEmptyNumberThenSends() {
        EditText phone = open(R.id.confirmationTextReceiptLayout, R.id.textReceiptPhoneEditText);
        mActivity.findViewById(R.id.textReceiptSendBtn).performClick();
        AppDriver.press(AppDriver.dialogWith(mActivity.getString(R.string.receipt_enter_phone_number)), DialogInterface.BUTTON_POSITIVE);
        // An empty number is refused before any request, so only the first post exists.
        assertEquals(1, mRecorder.requests(CONFIRMATION).size());

        phone.setText("(555) 010-0000");
        mActivity.findViewById(R.id.textReceiptSendBtn).performClick();
        waitForHome(2);
        String post = mRecorder.requests(CONFIRMATION).get(1);
        // The second post sends the number exactly as typed, punctuation included, as an sms
        // receipt.
        assertTrue(post, post.contains("\"receipt_type\":\"sms\"") && post.contains("\"receipt_data\":\"(555) 010-0000\"") && post.endsWith("-> 200"));
    }

    @Test
    public void emailReceiptShowsServersRefusalThenSends() {
        EditText email = open(R.id.confirmationEmailReceiptLayout, R.id.emailReceiptEmailEditText);
        email.setText("jane@example");
        mActivity.findViewById(R.id.emailReceiptSendBtn).performClick();
        // This address is posted and refused by the server rather than by a check on the device,
        // which is why the count later reaches 3.
        AppDriver.press(AppDriver.dialogWith("Please enter a valid email address."), DialogInterface.BUTTON_POSITIVE);
        // After the refusal the email screen stays open so the address can be corrected.
        assertTrue(mActivity.getCurrentFragment() instanceof EmailReceiptFragment);

        email.setText("jane@example.com");
        mActivity.findViewById(R.id.emailReceiptSendBtn).performClick();
        waitForHome(3);
        String post = mRecorder.requests(CONFIRMATION).get(2);
        assertTrue(post, post.contains("\"receipt_type\":\"email\"") && post.contains("\"receipt_data\":\"jane@example.com\"") && post.endsWith("-> 200"));
    }

    @Test
    public void leavingReceiptByDrawerAsksAndPostsNoReceipt() {
        open(R.id.confirmationEmailReceiptLayout, R.id.emailReceiptEmailEditText);
        NavigationView drawer = (NavigationView) mActivity.findViewById(R.id.nav_view);
        // Calls the drawer handler directly, just as choosing Home in the menu would.
        mActivity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.navHome));
        // Leaving a receipt screen by the drawer asks first, and confirming posts one no-receipt
        // confirmation and goes home.
        AppDriver.press(AppDriver.dialogWith(mActivity.getString(R.string.are_you_sure_you_want_to_cancel_receipt)), DialogInterface.BUTTON_POSITIVE);
        waitForHome(2);
        assertNoReceipt(mRecorder.requests(CONFIRMATION));
    }
}
