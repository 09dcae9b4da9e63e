/*
 * Tests the new-charge keypad in a MainActivity that has a seeded auth key, reached by tapping the
 * home screen's new-charge layout. Digits enter as cents, so each key shifts the amount left by
 * one place, and the amount is shown in dollars with grouping. The next-step layout shows from
 * $1.00. Clear resets to $0.00, and the home key asks before cancelling.
 */
package com.brisario.new_charge;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brisario.AppDriver;
import com.brisario.HomeFragment;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keying an amount on the new-charge keypad.
 */
@RunWith(RobolectricTestRunner.class)
public class NewChargeFragmentTest {

    /**
     * Each index equals its digit, so DIGITS[c - '0'] maps '7' to chargeInputSeven.
     */
    private static final int[] DIGITS = {R.id.chargeInputZero, R.id.chargeInputOne, R.id.chargeInputTwo,
            R.id.chargeInputThree, R.id.chargeInputFour, R.id.chargeInputFive, R.id.chargeInputSix,
            R.id.chargeInputSeven, R.id.chargeInputEight, R.id.chargeInputNine};

    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        RestUtil.BASE_URL = mServer.merchantApiUrl();
        SharedPrefHelper.putAuthKey(RuntimeEnvironment.getApplication(), "dk_7f3a9c2e51");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMain.findViewById(R.id.homeCreateNewChargeLayout).performClick();
        // The wait ends once the keypad layout can be found.
        AppDriver.waitFor("new charge", () -> mMain.findViewById(R.id.parentChargeInputLayout));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Taps a key; idling lets the debounced click listener take the next tap. */
    private void tap(int id) {
        mMain.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects only the characters 0 to 9, because any other character gives an index outside
     * DIGITS.
     */
    private void key(String digits) {
        for (char c : digits.toCharArray()) {
            tap(DIGITS[c - '0']);
        }
    }

    private String amount() {
        return ((TextView) mMain.findViewById(R.id.newChargeInputTextView)).getText().toString();
    }

    @Test
    public void keypadBuildsAmountShowsNextStepFromOneDollarAndClears() {
        View nextStep = mMain.findViewById(R.id.newChargeNextStepLayout);
        // The keypad starts at $0.00, and the toolbar carries the create-new-charge title.
        assertEquals("$0.00", amount());
        assertEquals(mMain.getString(R.string.create_new_charge), ((TextView) mMain.findViewById(R.id.toolbarTitleTextView)).getText().toString());

        // 99 cents is below one dollar, so the next-step layout stays GONE.
        key("99");
        assertEquals("$0.99", amount());
        assertEquals(View.GONE, nextStep.getVisibility());
        tap(R.id.chargeInputClear);
        // After clear, 1, 0, 0 gives 100 cents, or $1.00. At this amount the next step becomes
        // VISIBLE.
        key("100");
        assertEquals("$1.00", amount());
        assertEquals(View.VISIBLE, nextStep.getVisibility());

        // 234567 appended to 100 gives 100234567 cents, shown as $1,002,345.67. A tenth digit, 8,
        // is ignored.
        key("234567");
        assertEquals("$1,002,345.67", amount());
        key("8");
        assertEquals("$1,002,345.67", amount());

        tap(R.id.chargeInputClear);
        assertEquals("$0.00", amount());
        // Hiding the next step is waited for rather than asserted at once.
        AppDriver.waitFor("next step hidden", () -> nextStep.getVisibility() == View.GONE);
    }

    @Test
    public void homeKeyAsksBeforeCancelling() {
        key("500");
        // The keypad's home key, with $5.00 keyed, asks before cancelling.
        tap(R.id.chargeInputHome);
        AppDriver.press(AppDriver.dialogWith("Cancel this payment?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mMain.getCurrentFragment() instanceof NewChargeFragment);
        // Declining the cancel keeps both the screen and the keyed amount.
        assertEquals("$5.00", amount());

        tap(R.id.chargeInputHome);
        AppDriver.press(AppDriver.dialogWith("Cancel this payment?"), DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor("home", () -> mMain.getCurrentFragment() instanceof HomeFragment);
    }
}
