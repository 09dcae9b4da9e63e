package com.brisario.auth;

import android.content.Intent;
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

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: sign-in against the merchant API stand-in.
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

    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.loginEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginSignInBtn).performClick();
    }

    @Test
    public void signInStoresKeyAndOpensMainThenStoredKeySkipsForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "merchant@example.com", "Passw0rd!");

        Intent next = AppDriver.waitFor("main screen", () -> shadowOf(login).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dk_7f3a9c2e51", SharedPrefHelper.getAuthKey(login));
        assertEquals("merchant@example.com", SharedPrefHelper.getEmailAddress(login));
        assertFalse(SharedPrefHelper.getDeviceId(login).isEmpty());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(again.findViewById(R.id.loginEmailAddress));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSignInShowsServerMessageAndNoAnswerShowsFixedText() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "merchant@example.com", "wrong");
        AppDriver.press(AppDriver.dialogWith("Invalid email address or password."), -1);

        RestUtil.BASE_URL = AppDriver.deadApiUrl();
        signIn(login, "merchant@example.com", "Passw0rd!");
        AppDriver.dialogWith(login.getString(R.string.error_logging_in));

        assertEquals("", SharedPrefHelper.getAuthKey(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
