/*
 * Tests the home screen of MainActivity against StubServer's merchant API, reached through the
 * static RestUtil.BASE_URL. Each test stores a device key in shared preferences, builds the
 * activity, and waits with AppDriver while Retrofit answers arrive on the main looper. A known key
 * shows the month's total and leads on to a new charge, an unknown key leads to a sign-in dialog
 * that clears the key and opens LoginActivity, and an address nothing listens on leaves the
 * welcome text showing.
 */
package com.brisario;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brisario.auth.LoginActivity;
import com.brisario.new_charge.NewChargeFragment;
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
 * The home screen's month total from the merchant API stand-in, its links, and its
 * answers to a refused or missing server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, on a free port.
        mServer = StubServer.start(0);
        // BASE_URL is static, so it must be set before the activity is built, and each test resets
        // it.
        RestUtil.BASE_URL = mServer.merchantApiUrl();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static MainActivity startSignedIn(String deviceKey) {
        // The device key must be stored before the activity is created, because the screen reads
        // it when it loads.
        SharedPrefHelper.putAuthKey(RuntimeEnvironment.getApplication(), deviceKey);
        // setup takes the activity through create, start and resume, so the month-total request is
        // already sent on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsThisMonthsTotalAndLinksToNewCharge() {
        MainActivity main = startSignedIn("dk_7f3a9c2e51");
        View amountLayout = main.findViewById(R.id.homeMonthlyAmountLayout);
        // The total layout becomes visible only once the server's answer has been handled.
        AppDriver.waitFor("month total", () -> amountLayout.getVisibility() == View.VISIBLE);

        // This month's seeded rows: 25.00 + 12.34 + (50.00 - 15.00 refunded) + 32.00; the failed 8.00 is left out.
        assertEquals("$104.34", ((TextView) main.findViewById(R.id.homeMonthlyAmountTextView)).getText().toString());
        // While the total is showing, the welcome text and the progress bar are both hidden.
        assertEquals(View.GONE, main.findViewById(R.id.homeWelcomeTextView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.homeMonthlyProgressBar).getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.homeChargesForMonthTextView)).getText().toString().startsWith("Mobile Charges in "));
        assertEquals("Home", ((TextView) main.findViewById(R.id.toolbarTitleTextView)).getText().toString());

        // Tapping the new-charge link swaps the current fragment, which the test waits for.
        main.findViewById(R.id.homeCreateNewChargeLayout).performClick();
        AppDriver.waitFor("new charge", () -> main.getCurrentFragment() instanceof NewChargeFragment);
    }

    @Test
    public void unknownDeviceKeyAsksToSignInAgain() {
        MainActivity main = startSignedIn("dk_unknown");
        // The server refuses the unknown key, and confirming the dialog is what triggers the
        // sign-out.
        AppDriver.press(AppDriver.dialogWith(main.getString(R.string.user_unauthorized_login_again)), DialogInterface.BUTTON_POSITIVE);

        // Signing out leaves the stored key as an empty string rather than removing it.
        assertEquals("", SharedPrefHelper.getAuthKey(main));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsWelcomeText() throws Exception {
        // Points the app at a port nothing listens on, so the month-total request fails to
        // connect.
        RestUtil.BASE_URL = AppDriver.deadApiUrl();
        MainActivity main = startSignedIn("dk_7f3a9c2e51");
        View welcome = main.findViewById(R.id.homeWelcomeTextView);
        // A failed request shows the welcome text instead of the total, and hides the progress
        // bar.
        AppDriver.waitFor("welcome text", () -> welcome.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.homeMonthlyAmountLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.homeMonthlyProgressBar).getVisibility());
    }
}
