/*
 * Runs the sign-in of an unactivated merchant through LoginActivity, PromptActivity and back to
 * the login form, against a StubServer whose merchant API URL replaces RestUtil.BASE_URL. The
 * stored merchant id links the screens: sign-in stores it, any LoginActivity built while it is set
 * forwards straight to the prompt and finishes, and the prompt's sign-in button clears it before
 * opening the login form again. Robolectric records started activities instead of launching them,
 * so each next screen is built by hand from the recorded intent.
 */
package com.brisario.prompt;

import android.content.Intent;
import android.widget.EditText;

import com.brisario.AppDriver;
import com.brisario.R;
import com.brisario.auth.LoginActivity;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An unactivated merchant's sign-in opens the activation prompt, which leads back to a
 * sign-in form that no longer loops to the prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptActivityTest {

    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(0);
        // BASE_URL is a static field, so the redirect holds for every request the app builds
        // during the test.
        RestUtil.BASE_URL = mServer.merchantApiUrl();
    }

    @After
    public void tearDown() {
        // Stops the server from setUp, so each test gets a fresh one.
        mServer.stop();
    }

    @Test
    public void unactivatedMerchantIsPromptedThenBackToSignIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmailAddress)).setText("pending@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("Passw0rd!");
        login.findViewById(R.id.loginSignInBtn).performClick();

        // getNextStartedActivity stays null until the sign-in call completes and starts the
        // prompt, so waitFor polls it.
        Intent toPrompt = AppDriver.waitFor("the prompt", () -> shadowOf(login).getNextStartedActivity());
        assertEquals(PromptActivity.class.getName(), toPrompt.getComponent().getClassName());
        // Sign-in stores the merchant id before opening the prompt, and the restart below reacts
        // to that stored id.
        assertEquals("mer_1002", SharedPrefHelper.getMerchantId(login));

        // While the id is stored, a fresh start goes straight to the prompt.
        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PromptActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
        // The restarted login forwards and finishes itself, so going back does not land on a form
        // that would loop to the prompt.
        assertTrue(restarted.isFinishing());

        PromptActivity prompt = Robolectric.buildActivity(PromptActivity.class, toPrompt).setup().get();
        assertTrue(AppDriver.texts(prompt.getWindow().getDecorView()).contains(prompt.getString(R.string.prompt_message)));
        prompt.findViewById(R.id.promptSignInBtn).performClick();

        // The empty string shows the stored id was cleared, and that is what stops the next login
        // from forwarding again.
        assertEquals("", SharedPrefHelper.getMerchantId(prompt));
        assertTrue(prompt.isFinishing());
        Intent toLogin = shadowOf(prompt).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertNotNull(form.findViewById(R.id.loginEmailAddress));
        // No started activity means the new login form stays open instead of bouncing to the
        // prompt.
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
