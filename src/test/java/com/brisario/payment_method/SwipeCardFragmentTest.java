/*
 * Drives a card sale end to end under Robolectric on a signed-in activity. Each test opens a 12.34
 * charge, sets the system property stubs.card to the card the reader should report (or clears it
 * for no swipe), then switches the reader's presence with plug and waits for the screen or dialog
 * that follows. The helpers chargeAwaitingReader, waitForConfirmation and assertReaderAskedFor
 * bracket the scenarios, so every test starts at the screen that waits for the reader. stubs.card
 * is process-wide state read by the reader side, and it is set or cleared before the plug or
 * button press that starts each read.
 */
package com.brisario.payment_method;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brisario.AppDriver;
import com.brisario.HomeFragment;
import com.brisario.R;
import com.brisario.SignedInTestBase;
import com.brisario.confirmation.ConfirmationFragment;
import com.brisario.view_activity.ViewActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The card-reader sale from new charge through SwipeCardFragment and IngenicoHandler to the
 * stand-in reader in the audio jack and the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeCardFragmentTest extends SignedInTestBase {

    /**
     * Pipe-separated card number, expiry and name that a read reports; the listing test looks for
     * its last four digits, 5556, in the first activity row.
     */
    private static final String GOOD_CARD = "4000056655665556|1230|JANE DOE";

    @Before
    public void signIn() {
        // Runs before every test, so each scenario starts signed in.
        signIn(true);
    }

    /** New charge of 12.34 up to the swipe screen, which waits for the reader. */
    private void chargeAwaitingReader() {
        // The amount is typed as digits, and "1234" becomes the $12.34 that waitForConfirmation
        // checks.
        newCharge("1234", "Flat white");
        // Waiting for this title, rather than only for the fragment, ensures the swipe screen is
        // waiting for the reader before a test plugs it in.
        waitForTitle(mActivity.getString(R.string.please_insert_device));
    }

    private void waitForConfirmation() {
        // Polls until the confirmation screen is current; the amount check then ties that screen
        // to this charge.
        AppDriver.waitFor("confirmation", () -> mActivity.getCurrentFragment() instanceof ConfirmationFragment);
        assertEquals("$12.34", text(R.id.confirmationChargeAmount));
    }

    /** Once the reader's read has ended, the swipe screen asks for the reader and shows no dialog. */
    private void assertReaderAskedFor() {
        // The read runs on a thread named engine-card-read, and the loop waits until no such
        // thread is left, so the failure has been handled before the views are read; otherwise the
        // title could still show an earlier state.
        AppDriver.waitFor("end of the read", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("engine-card-read")));
        idle();
        assertEquals(mActivity.getString(R.string.please_insert_device), text(R.id.swipeCardTopText));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.swipeCardParentLayout).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes when no dialog was shown or the latest one is dismissed, so a leftover decline or
        // timeout dialog fails it.
        assertFalse(dialog != null && dialog.isShowing());
    }

    @Test
    public void swipedCardIsChargedAndListed() {
        chargeAwaitingReader();
        // Set before plugging in, so the read that the plug starts reports this card.
        System.setProperty("stubs.card", GOOD_CARD);
        plug(true);
        waitForConfirmation();

        mActivity.setFragment(ViewActivityFragment.newInstance());
        RecyclerView list = AppDriver.waitFor("activity list",
                () -> AppDriver.first(mActivity.findViewById(R.id.content_view), RecyclerView.class));
        // Returns null until the adapter has laid out a row, which keeps waitFor polling; the
        // first row is the newest sale.
        String row = AppDriver.waitFor("rows", () -> list.getChildCount() > 0 ? AppDriver.texts(list.getChildAt(0)) : null);
        // The row must carry both the charged amount and the card's last four digits.
        assertTrue(row, row.contains("$12.34") && row.contains("5556"));
    }

    @Test
    public void declineAndTimeOutOfferTryAgainAndMissingReaderAsksForIt() {
        chargeAwaitingReader();
        // Differs from GOOD_CARD only in its last digit, and the test expects this read to end in
        // the declined dialog.
        System.setProperty("stubs.card", "4000056655665557|1230|JANE DOE");
        plug(true);
        AlertDialog declined = AppDriver.dialogWith(mActivity.getString(R.string.payment_declined_message));

        // no swipe this time: the reader gives up (6002)
        System.clearProperty("stubs.card");
        // The positive button retries, and with the property cleared the new read finds no card.
        AppDriver.press(declined, DialogInterface.BUTTON_POSITIVE);
        AlertDialog timedOut = AppDriver.dialogWith(mActivity.getString(R.string.transaction_has_timed_out));
        // After the timeout the top text reads ready_to_swipe, so the reader was found and the
        // sale got as far as waiting for a swipe.
        assertEquals(mActivity.getString(R.string.ready_to_swipe), text(R.id.swipeCardTopText));

        // trying again with the reader pulled out: the sale finds no reader (6001)
        plug(false);
        // Retries with the reader already unplugged, so the new sale fails before any read and the
        // screen falls back to asking for the reader.
        AppDriver.press(timedOut, DialogInterface.BUTTON_POSITIVE);
        assertReaderAskedFor();
    }

    @Test
    public void cancelOnDeclineGoesHome() {
        chargeAwaitingReader();
        System.setProperty("stubs.card", "4000056655665557|1230|JANE DOE");
        plug(true);
        // The negative button abandons the sale, and the next assertion expects the fragment to
        // have changed with no wait.
        AppDriver.press(AppDriver.dialogWith(mActivity.getString(R.string.payment_declined_message)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mActivity.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void unplugDuringSaleAsksForReaderAndReplugResumes() {
        chargeAwaitingReader();
        plug(true);
        waitForTitle(mActivity.getString(R.string.ready_to_swipe));
        // The sale is live while it waits for a swipe, so the unplug below interrupts a running
        // sale rather than an idle screen.
        assertTrue(((SwipeCardFragment) mActivity.getCurrentFragment()).isTransactionInProgress());

        plug(false);
        assertReaderAskedFor();
        // The card is only set now, so the first read could not finish before the unplug.
        System.setProperty("stubs.card", GOOD_CARD);
        // Plugging back in starts a new read on the same swipe screen, and it reaches the
        // confirmation without entering the charge again.
        plug(true);
        waitForConfirmation();
    }

    @Test
    public void invalidSessionClaimsCredentialsAgainAndRetries() {
        chargeAwaitingReader();
        // One credentials claim so far, made on the way to the swipe screen.
        assertEquals(1, claims());
        // Drops the gateway's sessions, so the session the app already holds is no longer
        // recognised on the next sale.
        mServer.forgetGatewaySessions();
        System.setProperty("stubs.card", GOOD_CARD);
        plug(true);

        // The first attempt fails with this generic message; pressing retry must claim credentials
        // again, bringing the count to 2, and the retried sale then succeeds.
        AppDriver.press(AppDriver.dialogWith("There was an issue with the transaction. Please try again."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, claims());
        waitForConfirmation();
    }
}
