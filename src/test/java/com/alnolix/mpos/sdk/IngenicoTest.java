/*
 * Tests the SDK session against the test server's gateway URL, using helpers inherited from
 * SdkTestSupport. Each test initializes the SDK, logs in through a callback holder and waits for
 * its code before asserting. A keyed sale then serves as a probe, because its result code shows
 * whether the session is live, refused or released.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The SDK session (initialize, login, release, logging, version). */
@RunWith(RobolectricTestRunner.class)
public class IngenicoTest extends SdkTestSupport {

    /**
     * Runs one keyed sale of 500 in USD with fixed card data and returns the result code that
     * done(txn) gives once the transaction has finished.
     */
    private int keyedSale() throws Exception {
        Txn txn = new Txn();
        ingenico.payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(
                new Card("4111111111111111", "1299", "12345", "123", POSEntryMode.Keyed),
                new Amount("USD", 500), null, "0", "0", null), txn);
        return done(txn);
    }

    @Test
    public void initializeAndLoginOpenAGatewaySession() throws Exception {
        ingenico.setLogging(true);
        assertEquals("1.2.1.7", ingenico.getVersion());
        ingenico.initialize(app, server.gatewayUrl(), API_KEY, CLIENT_VERSION);
        Login login = new Login();
        ingenico.user().login(USERNAME, PASSWORD, login);
        // Login answers through a callback, so the test waits for a code before it reads the
        // profile.
        await(() -> login.code != null);

        assertEquals(0, (int) login.code);
        assertEquals(USERNAME, login.profile.getUsername());
        assertEquals("Corner Coffee", login.profile.getName());
        assertEquals("merchant@example.com", login.profile.getEmail());
        assertEquals(0, keyedSale());
    }

    @Test
    public void refusedLoginLeavesNoSession() throws Exception {
        ingenico.initialize(app, server.gatewayUrl(), API_KEY, CLIENT_VERSION);
        Login login = new Login();
        ingenico.user().login(USERNAME, "wrong password", login);
        await(() -> login.code != null);
        // A refused login gives code 2012 and no profile, and a sale afterwards gets the same
        // code.
        assertEquals(2012, (int) login.code);
        assertNull(login.profile);
        assertEquals(2012, keyedSale());
    }

    @Test
    public void releaseEndsTheSession() throws Exception {
        login();
        ingenico.release();
        // the engine no longer knows a gateway: nothing is sent
        assertEquals(1003, keyedSale());

        login();
        assertEquals(0, keyedSale());
        // no device was initialized: the handler is still called back
        boolean[] released = {false};
        // The handler is checked only after idle(), and a null handler must throw
        // IllegalArgumentException.
        ingenico.release(() -> released[0] = true);
        idle();
        assertTrue(released[0]);
        assertThrows(IllegalArgumentException.class, () -> ingenico.release(null));
    }
}
