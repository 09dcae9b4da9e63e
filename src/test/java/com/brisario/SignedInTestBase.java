package com.brisario;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolix.mpos.sdk.Ingenico;
import com.brisario.auth.LoginActivity;
import com.brisario.util.RestUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the payment tests: the stand-in servers (the merchant API behind an
 * ApiRecorder), sign-in through LoginActivity with the seeded merchant and the MainActivity it
 * opens. The reader is unplugged, the SDK released and the card setting cleared after each test.
 */
public abstract class SignedInTestBase {

    protected StubServer mServer;
    protected ApiRecorder mRecorder;
    protected Application mApp;
    protected ActivityController<MainActivity> mController;
    protected MainActivity mActivity;

    @Before
    public void startServers() throws Exception {
        mServer = StubServer.start(0);
        // Requests pass through the recorder so tests can count them (see claims()), which is why
        // the app gets the recorder's URL and not the server's.
        mRecorder = new ApiRecorder(mServer.merchantApiUrl());
        RestUtil.BASE_URL = mRecorder.url();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Signs in with the seeded merchant and opens the MainActivity that sign-in starts. */
    protected void signIn(boolean grantAudio) {
        if (grantAudio) {
            // Granted before any activity is built; with signIn(false), MainActivity has to
            // request it.
            shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // Plug broadcasts are sticky and a new receiver sees the last state, so each test starts
        // unplugged.
        plug(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmailAddress)).setText("merchant@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("Passw0rd!");
        login.findViewById(R.id.loginSignInBtn).performClick();
        // Null until the sign-in answer has started MainActivity.
        Intent main = AppDriver.waitFor("main screen", () -> shadowOf(login).getNextStartedActivity());
        // Built from the intent that sign-in started, so MainActivity gets the same extras as
        // after a real sign-in.
        mController = Robolectric.buildActivity(MainActivity.class, main).setup();
        mActivity = mController.get();
    }

    @After
    public void releaseAll() {
        // Cleared so a later test's reader has no card.
        System.clearProperty("stubs.card");
        plug(false);
        if (mController != null) {
            // Skipped when a test has already destroyed the activity and nulled the controller.
            mController.pause().stop().destroy();
        }
        // The SDK is held as a single instance, so it is released between tests; idle then runs
        // the work posted by release and destroy before the servers stop.
        Ingenico.getInstance().release();
        idle();
        mRecorder.stop();
        mServer.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The headset-plug broadcast that a reader going into or out of the audio jack sends. */
    protected void plug(boolean plugged) {
        // "state" 1 means plugged and 0 unplugged; sticky so receivers registered later still get
        // the current state.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle();
    }

    protected void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idles after each click so posted work and debounced listeners settle before the next
        // one.
        idle();
    }

    protected int claims() {
        // Credential claims the app has sent, counted by the recorder.
        return mRecorder.requests("POST swipe-credentials/claim").size();
    }

    protected String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Waits for the swipe screen's title to read the given text. */
    protected void waitForTitle(String title) {
        AppDriver.waitFor("\"" + title + "\"", () -> title.equals(text(R.id.swipeCardTopText)));
    }

    /** From home, opens new charge by the drawer, keys the amount and goes on to the card screen. */
    protected void newCharge(String digits, String description) {
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navCreateNewCharge, 0);
        idle();
        int[] keys = {R.id.chargeInputZero, R.id.chargeInputOne, R.id.chargeInputTwo, R.id.chargeInputThree,
                R.id.chargeInputFour, R.id.chargeInputFive, R.id.chargeInputSix, R.id.chargeInputSeven,
                R.id.chargeInputEight, R.id.chargeInputNine};
        for (char digit : digits.toCharArray()) {
            // Each digit picks its key by index, e.g. '4' - '0' = 4 gives chargeInputFour; only
            // digits are valid here.
            click(keys[digit - '0']);
        }
        ((EditText) mActivity.findViewById(R.id.newChargeDescriptionEditText)).setText(description);
        click(R.id.newChargeNextStepLayout);
    }
}
