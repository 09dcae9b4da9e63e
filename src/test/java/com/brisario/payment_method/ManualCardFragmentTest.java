/*
 * Tests the keyed sale on the manual card screen. @Before signs in with audio granted, keys $12.34
 * for Scones, waits for the insert prompt and taps manual entry. type appends one character at a
 * time, so the expiry field's formatting runs after each key; fill uses it for all four fields.
 * claims() counts the recorded credential-claim posts. These counts show when the app logs in to
 * the gateway again after mServer.forgetGatewaySessions.
 */
package com.brisario.payment_method;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.brisario.AppDriver;
import com.brisario.HomeFragment;
import com.brisario.R;
import com.brisario.SignedInTestBase;
import com.brisario.confirmation.ConfirmationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keyed sale from the swipe screen's manual entry through ManualCardFragment, the SDK
 * and the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualCardFragmentTest extends SignedInTestBase {

    @Before
    public void openManualEntry() {
        signIn(true);
        newCharge("1234", "Scones");
        waitForTitle(mActivity.getString(R.string.please_insert_device));
        click(R.id.swipeCardManualCardBtn);
        assertTrue(mActivity.getCurrentFragment() instanceof ManualCardFragment);
        // The about-to-charge label carries the amount keyed on the keypad.
        assertEquals("About To Charge $12.34", text(R.id.manualCardAboutToCharge));
    }

    /** Keys the characters one at a time, as the soft keyboard does. */
    private EditText type(int id, String keys) {
        EditText field = (EditText) mActivity.findViewById(id);
        for (char key : keys.toCharArray()) {
            // Each append is a separate edit, as one key press would be.
            field.append(String.valueOf(key));
        }
        return field;
    }

    /**
     * An empty expiry leaves the expiry field as it was, for tests that have already typed part of
     * it.
     */
    private void fill(String number, String expiry) {
        type(R.id.manualCardNumberEditText, number);
        type(R.id.manualCardExpEditText, expiry);
        type(R.id.manualCardCSVEditText, "123");
        type(R.id.manualZipCodeEditText, "94107");
    }

    private void waitForConfirmation() {
        AppDriver.waitFor("confirmation", () -> mActivity.getCurrentFragment() instanceof ConfirmationFragment);
        // The confirmation shows the same $12.34 that was keyed.
        assertEquals("$12.34", text(R.id.confirmationChargeAmount));
    }

    @Test
    public void emptyFieldIsRefusedThenKeyedCardIsCharged() {
        // Typing 1 then 2 gives "12/", because the slash is added after a two-digit month.
        assertEquals("12/", type(R.id.manualCardExpEditText, "12").getText().toString());
        click(R.id.manualCardChargeBtn);
        // With the other fields empty, charging shows the check-fields message, and the form stays
        // visible after OK.
        AppDriver.press(AppDriver.dialogWith("Please double check that all fields have a value."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.manualCardParentLayout).getVisibility());

        // 30 typed after "12/" completes 12/30, so fill is given an empty expiry.
        type(R.id.manualCardExpEditText, "30");
        fill("4111111111111111", "");
        click(R.id.manualCardChargeBtn);
        waitForConfirmation();
    }

    @Test
    public void declineShowsDialogAndReturnsToForm() {
        // a single month digit above 1 gets its leading zero and the slash
        assertEquals("03/", type(R.id.manualCardExpEditText, "3").getText().toString());
        // After "03/", typing 30 gives 03/30. The test expects this card to be declined.
        fill("4111111111111112", "30");
        click(R.id.manualCardChargeBtn);
        AppDriver.press(AppDriver.dialogWith(mActivity.getString(R.string.payment_declined_message)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.manualCardParentLayout).getVisibility());
        // After OK on the decline, the form is back and the pending layout is hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.chargePendingLayout).getVisibility());
    }

    @Test
    public void invalidSessionClaimsCredentialsAgainAndRetries() {
        // Sign-in has made exactly one claim.
        assertEquals(1, claims());
        // With its sessions dropped, the gateway refuses the sale. The app claims again, bringing
        // the count to 2, and its retry reaches confirmation.
        mServer.forgetGatewaySessions();
        fill("5555555555554444", "1230");
        click(R.id.manualCardChargeBtn);
        waitForConfirmation();
        assertEquals(2, claims());
    }

    @Test
    public void sessionRefusedAgainAfterFreshLoginShowsCredentialError() throws Exception {
        mServer.forgetGatewaySessions();
        fill("5555555555554444", "1230");
        click(R.id.manualCardChargeBtn);
        // The gateway forgets its sessions before each step the app takes, so every fresh login's
        // session is gone by the time the sale is sent.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Bounds the loop at 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        // Runs main-looper tasks one at a time and drops sessions before each one. It stops when
        // an alert appears, a third claim is made or time runs out. Sleeping 5 ms while idle gives
        // background answers time to arrive.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && claims() < 3 && System.currentTimeMillis() < end) {
            mServer.forgetGatewaySessions();
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        AppDriver.press(AppDriver.dialogWith("There was an issue with the server. Please try again in a few minutes."), DialogInterface.BUTTON_POSITIVE);
        // The app makes only one fresh claim. When the retry is refused again, it shows the server
        // error and returns home.
        assertEquals(2, claims());
        assertTrue(mActivity.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void leavingDuringTheFreshLoginSendsNoSale() {
        mServer.forgetGatewaySessions();
        fill("5555555555554444", "1230");
        // the SDK's requests are held: the refused sale is let through, the fresh login held
        List<Runnable> held = new ArrayList<>();
        // Work is held from the charge click on, so each request can be released one at a time.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(R.id.manualCardChargeBtn);
        // Runs held tasks one by one until the second claim is recorded. It stops while the next
        // request is still held.
        AppDriver.waitFor("fresh login", () -> {
            if (claims() < 2 && !held.isEmpty()) {
                held.remove(0).run();
            }
            return claims() == 2 && !held.isEmpty();
        });
        // The executor is reset so that work started while leaving runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Home is shown before the held work is released. Once that work runs, it must not bring
        // back a payment screen.
        mActivity.setFragment(HomeFragment.newInstance());
        idle();
        held.forEach(Runnable::run);
        idle();
        assertTrue(mActivity.getCurrentFragment() instanceof HomeFragment);
    }
}
