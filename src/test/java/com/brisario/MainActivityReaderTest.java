/*
 * Drives MainActivity through the reader's life cycle, using SignedInTestBase for sign-in, charge
 * entry and the headset-plug broadcasts. Each test signs in, keys a $12.34 charge and then plugs
 * or unplugs the reader. Two tests send ShadowPausedAsyncTask work into a list, so that an unplug
 * or a stop lands between the start of background work and its end. They reset the executor to
 * null before running the held tasks.
 */
package com.brisario;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.brisario.confirmation.ConfirmationFragment;
import com.brisario.util.SharedPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity follows the reader in the audio jack: the audio permission, the
 * headset-plug broadcasts, the SDK's connect and disconnect, and the reader's setup.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityReaderTest extends SignedInTestBase {

    /**
     * Keys 1234 with the description Mocha through the drawer and keypad, then waits for the swipe
     * screen's title. That title depends on whether the audio permission was granted.
     */
    private void chargeOnSwipeScreen(String title) {
        newCharge("1234", "Mocha");
        waitForTitle(title);
    }

    /**
     * Polls through AppDriver until the current fragment is a ConfirmationFragment, which is
     * reached only once the sale has gone through.
     */
    private void waitForConfirmation() {
        AppDriver.waitFor("confirmation", () -> mActivity.getCurrentFragment() instanceof ConfirmationFragment);
    }

    @Test
    public void audioPermissionAskedThenPluggedReaderIsSetUpAndSells() {
        // Passing false leaves RECORD_AUDIO ungranted, so starting the activity asks for it, and
        // the shadow records that request.
        signIn(false);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Without the permission, the swipe screen's title shows the needs-permission text instead
        // of the insert prompt.
        chargeOnSwipeScreen(mActivity.getString(R.string.app_needs_permission));

        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The shadow grant comes first, so that when the activity gets the result (with the same
        // request code and permissions) a later permission check also passes.
        mActivity.onRequestPermissionsResult(123, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(mActivity.getString(R.string.please_insert_device), text(R.id.swipeCardTopText));

        // The card property is set before the plug, and releaseAll clears it after each test.
        System.setProperty("stubs.card", "4111111111111111|1230|JANE DOE");
        plug(true);
        // isConnected is true as soon as the broadcast has been idled. The SDK's isDeviceConnected
        // and the static isSetup are checked only after confirmation, because setup runs in
        // background work.
        assertTrue(mActivity.isConnected());
        waitForConfirmation();
        assertTrue(mActivity.isDeviceConnected() && MainActivity.isSetup);

        plug(false);
        assertFalse(mActivity.isConnected());
        // Unplugging clears isConnected at once, but the device connection and isSetup clear
        // later, so the test waits for them.
        AppDriver.waitFor("reader gone", () -> !mActivity.isDeviceConnected() && !MainActivity.isSetup);
    }

    @Test
    public void readerPulledDuringSetupOffersRetry() {
        signIn(true);
        chargeOnSwipeScreen(mActivity.getString(R.string.please_insert_device));
        // the setup's background work is held until the reader has been pulled out
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask started from here is added to held instead of running, so the setup that
        // the plug starts cannot finish before the unplug.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        plug(true);
        // The status text shows that setup had begun while the reader was still in.
        assertEquals(mActivity.getString(R.string.setting_up_card_reader), text(R.id.swipeCardStatusTextView));
        plug(false);
        // The executor is reset before the held tasks run, so any task they start runs normally
        // instead of being added to the list.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);

        // The positive button of the issue dialog brings back the insert prompt, and a fresh plug
        // then completes a sale.
        AppDriver.press(AppDriver.dialogWith(mActivity.getString(R.string.issue_setting_up_device)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(mActivity.getString(R.string.please_insert_device), text(R.id.swipeCardTopText));
        System.setProperty("stubs.card", "4111111111111111|1230|JANE DOE");
        plug(true);
        waitForConfirmation();
    }

    @Test
    public void readerLoginEndingAfterStopLeavesTheStoppedScreenUnregistered() {
        signIn(true);
        chargeOnSwipeScreen(mActivity.getString(R.string.please_insert_device));
        // Stops the activity so that the next restart sends a start followed at once by a stop.
        mController.pause().stop();
        // the reader login that the next start sends is held until the screen has stopped again
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Clearing the stored login flag makes the next start send a reader login.
        SharedPrefHelper.putIsIngenLoggedIn(mActivity, false);
        // The login started here is held, so it ends only after this second stop.
        mController.restart().stop();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        // Running the held work completes the login, which sets the stored flag to true.
        AppDriver.waitFor("reader login", () -> SharedPrefHelper.getIsIngenLoggedIn(mActivity));

        plug(true);
        // Once stopped, the activity does not react to the plug, so the device stays disconnected.
        assertFalse(mActivity.isDeviceConnected());
        // The activity is already stopped, so it is only destroyed. Setting mController to null
        // makes releaseAll skip its pause, stop and destroy.
        mController.destroy();
        mController = null;
    }
}
