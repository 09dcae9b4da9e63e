/*
 * Tests LoginActivity's sign-in, with a fresh StubServer per test and RestUtil.BASE_URL repointed
 * in setUp. A good sign-in stores the key, email and device id, starts MainActivity and finishes.
 * A second launch with a stored key skips the form. A refusal shows the server's message, and no
 * answer shows a fixed text. A refusal that arrives after the activity is destroyed opens no
 * alert. RestUtil.getAuthorizationMessage is also checked on its own against unreadable and JSON
 * error bodies.
 */
package com.brisario.auth;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.brisario.AppDriver;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in against the merchant API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        RestUtil.BASE_URL = mServer.merchantApiUrl();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Fills both fields whole and clicks sign-in. Callers wait for the outcome through AppDriver.
     */
    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.loginEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginSignInBtn).performClick();
    }

    @Test
    public void signInStoresKeyAndOpensMainThenStoredKeySkipsForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "merchant@example.com", "Passw0rd!");

        // The wait ends once the login activity has started its next activity, which must be
        // MainActivity.
        Intent next = AppDriver.waitFor("main screen", () -> shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("dk_7f3a9c2e51", SharedPrefHelper.getAuthKey(login));
        assertEquals("merchant@example.com", SharedPrefHelper.getEmailAddress(login));
        assertFalse(SharedPrefHelper.getDeviceId(login).isEmpty());

        // A second LoginActivity sees the stored key. It never shows the form, since the field
        // lookup is null, and during setup it starts MainActivity and finishes without any wait.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(again.findViewById(R.id.loginEmailAddress));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusedSignInShowsServerMessageAndNoAnswerShowsFixedText() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "merchant@example.com", "wrong");
        // -1 is the value of DialogInterface.BUTTON_POSITIVE. The dialog text comes from the
        // server's refusal.
        AppDriver.press(AppDriver.dialogWith("Invalid email address or password."), -1);

        // With an address that gets no answer, the fixed error_logging_in text shows. Here the
        // dialog is only awaited, not pressed.
        RestUtil.BASE_URL = AppDriver.deadApiUrl();
        signIn(login, "merchant@example.com", "Passw0rd!");
        AppDriver.dialogWith(login.getString(R.string.error_logging_in));

        // Neither the refusal nor the failure stored a key or started an activity.
        assertEquals("", SharedPrefHelper.getAuthKey(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreadableErrorBodyGivesNoAuthorizationMessage() {
        // An HTML body, an empty body and a JSON object without errors each yield null.
        for (String body : new String[] {"<html>Bad gateway</html>", "", "{}"}) {
            assertNull(RestUtil.getAuthorizationMessage(Response.error(502, ResponseBody.create(MediaType.parse("text/html"), body))));
        }
        String refused = "{\"errors\":[{\"code\":37003,\"message\":\"Device not authorized\"}]}";
        // A JSON body with an errors entry yields that entry's message.
        assertEquals("Device not authorized", RestUtil.getAuthorizationMessage(Response.error(401, ResponseBody.create(MediaType.parse("application/json"), refused))));
    }

    @Test
    public void refusalAfterTheScreenIsGoneShowsNoDialog() {
        // The controller is kept so the activity can be destroyed before the refusal arrives.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        signIn(login, "merchant@example.com", "wrong");
        controller.pause().stop().destroy();
        assertFalse(login.mProgressDialog.isShowing());

        // mProgressDialog and isAuthInProgress are fields read directly from this package. After
        // the request has ended, no AlertDialog may be showing.
        AppDriver.waitFor("the answer", () -> !login.isAuthInProgress);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof AlertDialog && latest.isShowing());
    }
}
