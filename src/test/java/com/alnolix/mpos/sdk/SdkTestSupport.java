/*
 * Gives the Robolectric SDK tests a common base: a fresh StubServer before each test, the seeded
 * merchant's gateway credentials, and helpers for login, jack plugging and bounded waits.
 * Background SDK threads post their answers to the main looper, so every wait runs that looper
 * between checks. The callback classes record what the SDK reports (codes, responses, progress and
 * device events) in fields that tests poll through await and done. Teardown clears the card
 * property, unplugs the reader, releases the SDK and stops the server, in that order.
 */
package com.alnolix.mpos.sdk;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the SDK tests: a StubServer per test, the seeded merchant's gateway
 * credentials, bounded waits that run the main looper while the SDK's background threads work.
 * The SDK needs no app, so a plain Application hosts it.
 */
@Config(application = Application.class)
public abstract class SdkTestSupport {
    // the swipe credential of the seeded merchant (stubs/data/seed.json)
    static final String USERNAME = "cornercoffee_pos", PASSWORD = "gw-Pa55word", API_KEY = "ak_5d21f0c8", CLIENT_VERSION = "4.2.3";

    /**
     * Tests that stop this server can assign a newly started one here, and teardown then stops
     * whichever is current.
     */
    StubServer server;
    Application app;
    /**
     * Each test class shares this one instance, so state the SDK holds is released after every
     * test.
     */
    final Ingenico ingenico = Ingenico.getInstance();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the server pick a free port, so tests never clash over a fixed one.
        server = StubServer.start(0);
    }

    @After
    public void stopAll() {
        System.clearProperty("stubs.card");
        // Unplugging before release lets the reader disconnect while the SDK is still initialized.
        plug(false);
        ingenico.release();
        // Runs the work the release posts before the server goes away.
        idle();
        server.stop();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    void await(Callable<Boolean> condition) throws Exception {
        // counted, not timed: Robolectric's clock stands still between idles
        for (int i = 0; i < 1000; i++) {
            // Idles before every check so answers posted from SDK threads are delivered first.
            idle();
            if (condition.call())
                return;
            // Gives background threads time to run; without it the loop could end before any
            // answer arrives.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    void login() throws Exception {
        // Initializes against the current server's gateway URL, so a login after restarting the
        // server reaches the new port.
        ingenico.initialize(app, server.gatewayUrl(), API_KEY, CLIENT_VERSION);
        Login login = new Login();
        ingenico.user().login(USERNAME, PASSWORD, login);
        await(() -> login.code != null);
        assertEquals(0, (int) login.code);
    }

    void plug(boolean plugged) {
        // The broadcast is sticky, so receivers registered later still get the latest plug state;
        // state is 1 for plugged and 0 for unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle();
    }

    /** Waits for the transaction's done and returns its code. */
    int done(Txn txn) throws Exception {
        await(() -> txn.code != null);
        return txn.code;
    }

    /**
     * Records what login reports; code stays null until done runs, which is what await polls for.
     */
    static class Login implements LoginCallback {
        Integer code;
        UserProfile profile;

        @Override
        public void done(Integer responseCode, UserProfile userProfile) {
            code = responseCode;
            profile = userProfile;
        }
    }

    /**
     * Records a transaction's progress steps in the order they arrive; code stays null until done,
     * and response can stay null on failures such as an unknown session.
     */
    static class Txn implements TransactionCallback {
        final List<Integer> progress = new ArrayList<>();
        Integer code;
        TransactionResponse response;

        @Override
        public void updateProgress(Integer p, String message) {
            progress.add(p);
        }

        @Override
        public void applicationSelection(List<ApplicationIdentifier> ids, ApplicationSelectionCallback callback) {
        }

        @Override
        public void done(Integer responseCode, TransactionResponse transactionResponse) {
            code = responseCode;
            response = transactionResponse;
        }
    }

    /**
     * Turns each device event into a word so tests can compare the sequence as a list.
     */
    static class Status implements DeviceStatusHandler {
        final List<String> events = new ArrayList<>();

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onError(String message) {
            events.add("error");
        }
    }
}
