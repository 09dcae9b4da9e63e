/*
 * Tests MainActivity's drawer, back key and sign-out without going through sign-in. setUp points
 * RestUtil at a fresh StubServer, seeds an auth key and email in shared preferences, and builds
 * the activity directly. waitForScreen polls until the current fragment has the wanted class and
 * returns it, so assertSame can show that a screen was kept rather than replaced. The new-charge
 * screen asks "Cancel this payment?" before leaving. A manual-card sale that is still running
 * ignores both the drawer and the back key.
 */
package com.brisario;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.brisario.auth.LoginActivity;
import com.brisario.new_charge.NewChargeFragment;
import com.brisario.payment_method.ManualCardFragment;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;
import com.brisario.view_activity.ViewActivityFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer and the back key on each kind of screen, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        // BASE_URL is a static field, so each setUp repoints it at this test's server before the
        // activity is built.
        RestUtil.BASE_URL = mServer.merchantApiUrl();
        // The sign-out test checks that this exact key survives a cancelled dialog and is emptied
        // by a confirmed one. The email is read back from the drawer header.
        SharedPrefHelper.putAuthKey(RuntimeEnvironment.getApplication(), "dk_7f3a9c2e51");
        SharedPrefHelper.putEmailAddress(RuntimeEnvironment.getApplication(), "merchant@example.com");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Fires the drawer menu item with flags 0, as a tap on it would.
     */
    private void drawer(int itemId) {
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * The lambda yields null while another screen is current, and yields the fragment itself once
     * it is an instance of type. The result is cast to type.
     */
    private <T> T waitForScreen(Class<T> type) {
        return type.cast(AppDriver.waitFor(type.getSimpleName(), () -> type.isInstance(mMain.getCurrentFragment()) ? mMain.getCurrentFragment() : null));
    }

    @Test
    public void drawerAndBackKeyMoveFreelyExceptFromPaymentScreens() {
        TextView email = ((NavigationView) mMain.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.sideBarEmailAddress);
        assertEquals("merchant@example.com", email.getText().toString());

        HomeFragment home = waitForScreen(HomeFragment.class);
        // Back on the home screen keeps the very same fragment and opens no dialog.
        mMain.onBackPressed();
        assertSame(home, mMain.getCurrentFragment());
        assertNull(ShadowDialog.getLatestDialog());

        drawer(R.id.navViewActivity);
        waitForScreen(ViewActivityFragment.class);
        mMain.onBackPressed();
        waitForScreen(HomeFragment.class);

        drawer(R.id.navCreateNewCharge);
        waitForScreen(NewChargeFragment.class);
        mMain.onBackPressed();
        // On new charge, both the back key and the drawer ask first. The negative button keeps the
        // screen, which the instanceof check confirms.
        AppDriver.press(AppDriver.dialogWith("Cancel this payment?"), DialogInterface.BUTTON_NEGATIVE);
        drawer(R.id.navViewActivity);
        AppDriver.press(AppDriver.dialogWith("Cancel this payment?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mMain.getCurrentFragment() instanceof NewChargeFragment);
        drawer(R.id.navViewActivity);
        // Only the positive button lets the drawer navigation go through.
        AppDriver.press(AppDriver.dialogWith("Cancel this payment?"), DialogInterface.BUTTON_POSITIVE);
        waitForScreen(ViewActivityFragment.class);
    }

    @Test
    public void runningPaymentRefusesToLeave() {
        // Opens the manual card screen directly with "500" and Mugs, without passing through new
        // charge.
        mMain.setFragment(ManualCardFragment.newInstance("500", "Mugs"));
        ManualCardFragment manual = waitForScreen(ManualCardFragment.class);
        ((EditText) mMain.findViewById(R.id.manualCardNumberEditText)).setText("4111111111111111");
        ((EditText) mMain.findViewById(R.id.manualCardExpEditText)).setText("12/30");
        ((EditText) mMain.findViewById(R.id.manualCardCSVEditText)).setText("123");
        ((EditText) mMain.findViewById(R.id.manualZipCodeEditText)).setText("94107");
        // The fields above are filled whole with setText rather than keyed one character at a
        // time.
        mMain.findViewById(R.id.manualCardChargeBtn).performClick();

        // The sale's answer is still queued: neither the drawer nor the back key may leave or ask.
        assertTrue(manual.isTransactionInProgress());
        // While the sale is pending, neither call changes the fragment or opens a dialog.
        drawer(R.id.navHome);
        mMain.onBackPressed();
        assertSame(manual, mMain.getCurrentFragment());
        assertNull(ShadowDialog.getLatestDialog());

        // No reader session was set up, so the SDK declines; once it has answered, leaving asks first.
        AppDriver.press(AppDriver.dialogWith(mMain.getString(R.string.payment_declined_message)), DialogInterface.BUTTON_NEGATIVE);
        // Dismissing the decline dialog clears the in-progress flag, so the next drawer tap asks
        // before leaving.
        assertFalse(manual.isTransactionInProgress());
        drawer(R.id.navHome);
        AppDriver.press(AppDriver.dialogWith("Cancel this payment?"), DialogInterface.BUTTON_POSITIVE);
        waitForScreen(HomeFragment.class);
    }

    @Test
    public void signOutAsksThenClearsKeyAndReaderCredentials() {
        // Seeds reader credentials so the test can show that sign-out clears them.
        SharedPrefHelper.putCredentialId(mMain, "cred_301");
        SharedPrefHelper.putIsIngenLoggedIn(mMain, true);

        drawer(R.id.navLogout);
        AppDriver.press(AppDriver.dialogWith(mMain.getString(R.string.are_you_sure)), DialogInterface.BUTTON_NEGATIVE);
        // Answering no leaves the stored key untouched.
        assertEquals("dk_7f3a9c2e51", SharedPrefHelper.getAuthKey(mMain));

        drawer(R.id.navLogout);
        AppDriver.press(AppDriver.dialogWith(mMain.getString(R.string.are_you_sure)), DialogInterface.BUTTON_POSITIVE);
        // A confirmed sign-out leaves empty strings, not null, for the key and credential id, and
        // a false reader-login flag.
        assertEquals("", SharedPrefHelper.getAuthKey(mMain));
        assertEquals("", SharedPrefHelper.getCredentialId(mMain));
        assertFalse(SharedPrefHelper.getIsIngenLoggedIn(mMain));
        Intent next = shadowOf(mMain).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK starts LoginActivity in a fresh task with the old
        // activities removed, so back cannot return to MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
