/*
 * Tests PaymentDevice against the card-reader engine while it plays a G4x reader on the audio
 * jack, driven by plugging and unplugging the headset through SdkTestSupport. The g4x helper
 * registers the shared Status handler, picks the G4x type, initializes on the test Application and
 * idles the main looper. Each test then plugs the jack, so connection events land in Status.events
 * in the order they occurred. Together the tests check setup, search and the reader queries, how a
 * card read ends, and which calls are refused when made too early or with missing arguments.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** PaymentDevice against the engine, which plays the app's G4x audio-jack reader. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDeviceTest extends SdkTestSupport {

    /**
     * Collects connected and disconnected events across every g4x call in a test; each test
     * unregisters it at its end.
     */
    private final Status status = new Status();

    /**
     * Builds the device in the order PaymentDevice requires: the status handler and the device
     * type both come before initialize.
     */
    private PaymentDevice g4x() {
        PaymentDevice device = ingenico.device();
        device.registerConnectionStatusUpdates(status);
        device.setDeviceTypes(Collections.singletonList(DeviceType.G4x));
        device.initialize(app);
        // Runs work that initialize posts to the main looper, so the device is ready before a test
        // plugs the jack.
        idle();
        return device;
    }

    /**
     * Starts a reader sale for 1234 USD without waiting for it; the caller reads progress and the
     * final code from the returned Txn.
     */
    private Txn sale() {
        Txn txn = new Txn();
        ingenico.payment().processCreditSaleTransactionWithCardReader(
                new CreditSaleTransactionRequest(new Amount("USD", 1234), null, "0", "0", null), txn);
        return txn;
    }

    @Test
    public void g4xConnectsWhilePluggedAndNeedsSetupOnce() throws Exception {
        PaymentDevice device = g4x();
        // Before the jack is plugged the device exists but reports no connection.
        assertFalse(device.connected());
        // Plugging is what connects, and the registered handler hears exactly one connected event.
        plug(true);
        assertEquals(Collections.singletonList("connected"), status.events);
        assertTrue(device.connected());
        assertEquals(DeviceType.G4x, device.getType());

        assertTrue(device.isSetupRequired());
        // A one-element array lets the lambda store the code, since a lambda can only capture
        // effectively final locals.
        Integer[] setup = {null};
        device.setup(code -> setup[0] = code);
        // setup answers from a background thread, so the test polls until the code is set.
        await(() -> setup[0] != null);
        assertEquals(0, (int) setup[0]);
        assertFalse(device.isSetupRequired());

        List<Device> found = new ArrayList<>();
        device.search(app, new SearchListener() {
            @Override
            public void onDeviceDiscovered(Device d) {
                found.add(d);
            }

            @Override
            public void onDiscoveryComplete() {
                // A null entry marks onDiscoveryComplete, so a size of 2 means one discovered
                // reader followed by the completion marker.
                found.add(null);
            }
        });
        // No await comes before this check, so the listener must have been called before search
        // returned.
        assertEquals(2, found.size());
        assertEquals(DeviceType.G4x, found.get(0).getDeviceType());
        assertEquals(CommunicationType.AudioJack, found.get(0).getCommunicationType());

        plug(false);
        assertEquals(Arrays.asList("connected", "disconnected"), status.events);
        // Once unplugged, asking about setup throws IllegalStateException rather than returning
        // false.
        assertThrows(IllegalStateException.class, device::isSetupRequired);
        // a plug after re-initializing needs no second setup
        device.release();
        // Re-initializes through the helper, which registers the status handler again; the
        // returned device is not used.
        g4x();
        plug(true);
        assertFalse(device.isSetupRequired());
        device.unregisterConnectionStatusUpdates(status);
    }

    @Test
    public void g4xAnswersWhatAnAudioJackSwipeReaderCan() throws Exception {
        PaymentDevice device = g4x();
        plug(true);
        // The engine reports this value as the reader's serial; it is cleared after idle so it
        // cannot leak into other tests.
        System.setProperty("stubs.reader.serial", "G4X-0042");
        List<Object> answers = new ArrayList<>();
        device.getDeviceSerialNumber((code, serial) -> answers.add(code + " " + serial));
        device.getBatteryLevel((code, level) -> answers.add(code + " " + level));
        device.waitForCardRemoval(5, code -> answers.add(code));
        device.requestPairing(new AudioJackPairingListener() {
            @Override
            public void onPairConfirmation(String passkeyText, String passkey) {
                answers.add("confirm");
            }

            @Override
            public void onPairSucceeded() {
                answers.add("paired");
            }

            @Override
            public void onPairFailed() {
                answers.add("pair failed");
            }
        });
        idle();
        System.clearProperty("stubs.reader.serial");
        // Expected in call order: serial succeeds with code 0, battery answers 6003 with no level,
        // card removal answers the Integer 0 (it is added as a code, not as a string), and pairing
        // fails.
        assertEquals(Arrays.asList("0 G4X-0042", "6003 null", 0, "pair failed"), answers);
        // The reader allows only swipe and keyed entry.
        assertEquals(Arrays.asList(POSEntryMode.Swipe, POSEntryMode.Keyed), device.allowedPOSEntryModes());

        boolean[] released = {false};
        // Release with a callback finishes later on the looper, so initializing again before idle
        // throws IllegalStateException.
        device.release(() -> released[0] = true);
        assertThrows(IllegalStateException.class, () -> device.initialize(app));
        idle();
        // Only after idle has the release callback run, and the device is then neither initialized
        // nor connected.
        assertTrue(released[0]);
        assertFalse(device.initialized());
        assertFalse(device.connected());
        device.unregisterConnectionStatusUpdates(status);
    }

    @Test
    public void cardReadEndsOnTimeoutAbortAndUnplug() throws Exception {
        g4x();
        plug(true);
        // No card is configured, so the read is left alone and ends with 6002 after reporting only
        // progress 1100.
        Txn timedOut = sale();
        assertEquals(6002, done(timedOut));
        assertEquals(Collections.singletonList(1100), timedOut.progress);

        Txn aborted = sale();
        // The test waits for the first progress update so the abort reaches a read that has
        // already started; the abort then ends the read with 4945.
        await(() -> !aborted.progress.isEmpty());
        ingenico.payment().abortTransaction();
        assertEquals(4945, done(aborted));

        Txn unplugged = sale();
        await(() -> !unplugged.progress.isEmpty());
        // Unplugging during a read ends it with 6001.
        plug(false);
        assertEquals(6001, done(unplugged));
        // With no reader attached, a new sale also ends with 6001 and reports no progress at all.
        Txn noReader = sale();
        assertEquals(6001, done(noReader));
        assertTrue(noReader.progress.isEmpty());
        ingenico.device().unregisterConnectionStatusUpdates(status);
    }

    @Test
    public void callsOutOfOrderOrWithoutArgumentsAreRefused() {
        // A fresh PaymentDevice is used, so no earlier test state affects which calls are refused.
        PaymentDevice device = new PaymentDevice();
        IllegalArgumentException noTypes = assertThrows(IllegalArgumentException.class, () -> device.setDeviceTypes(null));
        assertEquals("deviceTypes cannot be null", noTypes.getMessage());
        assertThrows(IllegalArgumentException.class, () -> device.setDeviceTypes(new ArrayList<>()));
        // A list with more than one type is refused, just like null or an empty list.
        assertThrows(IllegalArgumentException.class, () -> device.setDeviceTypes(Arrays.asList(DeviceType.G4x, DeviceType.MOBY3000)));
        // Both initialize and getType need a device type set first.
        assertThrows(IllegalStateException.class, () -> device.initialize(app));
        assertThrows(IllegalStateException.class, device::getType);

        device.setDeviceType(DeviceType.G4x);
        // Setup and release are refused until the device is initialized.
        assertThrows(IllegalStateException.class, () -> device.setup(code -> { }));
        assertThrows(IllegalStateException.class, device::release);
        assertThrows(IllegalArgumentException.class, () -> device.initialize(null));
        device.initialize(app);
        // Once initialized but not connected, asking for the allowed entry modes still throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, device::allowedPOSEntryModes);
        assertThrows(IllegalArgumentException.class, () -> device.registerConnectionStatusUpdates(null));
        assertThrows(IllegalArgumentException.class, () -> device.waitForCardRemoval(null, code -> { }));
        // The release without a callback leaves the device uninitialized by the time it returns,
        // with no idle needed.
        device.release();
        assertFalse(device.initialized());
    }
}
