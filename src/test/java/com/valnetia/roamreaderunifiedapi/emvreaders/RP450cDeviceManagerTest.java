/*
 * Drives Bluetooth pairing of an RP450c through the shared PaymentDevice and checks three
 * outcomes. A matching passkey bonds the reader: a later search lists it, and later requests
 * succeed at once. A refused passkey fails exactly once and bonds nothing. A reader type without
 * Bluetooth fails at once and never shows a passkey. Results arrive through listener callbacks
 * that write this class's fields, and the tests poll those fields with await.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.app.Application;

import com.valnetia.roamreaderunifiedapi.ReaderTestSupport;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** RP450c Bluetooth pairing with help of the audio jack, through PaymentDevice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RP450cDeviceManagerTest extends ReaderTestSupport {

    /**
     * Pairing results in arrival order; the tests count entries so that a repeated callback shows
     * up as an extra entry.
     */
    private final List<String> pairing = new ArrayList<>();
    /**
     * Both are set by onPairConfirmation; passkey turning non-null is the sign that the reader
     * asked for confirmation.
     */
    private String passkeyText, passkey;
    private Device confirmedDevice, pairedDevice;

    /** Notes the passkey shown and each result. */
    private final AudioJackPairingListener recorder = new AudioJackPairingListener() {
        @Override
        public void onPairConfirmation(String text, String key) {
            passkeyText = text;
            passkey = key;
        }

        @Override
        public void onPairSucceeded() {
            pairing.add("succeeded");
        }

        @Override
        public void onPairFailed() {
            pairing.add("failed");
        }
    };

    /**
     * Filters a full search down to its Bluetooth entries, so the counts below depend only on
     * bonded readers and not on other entries the search reports.
     */
    private List<Device> bluetoothDevices() throws Exception {
        List<Device> bluetooth = new ArrayList<>();
        for (Device d : search())
            if (d.getCommunicationType() == CommunicationType.Bluetooth)
                bluetooth.add(d);
        return bluetooth;
    }

    @Test
    public void matchingPasskeysPairTheReader() throws Exception {
        connect(DeviceType.RP450c);
        device.requestPairing(new AudioJackPairingListenerWithDevice() {
            @Override
            public void onPairConfirmation(String text, String key, Device d) {
                passkeyText = text;
                passkey = key;
                confirmedDevice = d;
            }

            @Override
            public void onPairSucceeded(Device d) {
                pairedDevice = d;
            }

            @Override
            public void onPairFailed() {
                pairing.add("failed");
            }
        });
        // requestPairing returns before the reader asks for confirmation; that callback comes
        // later on the main looper, which await keeps running.
        await(() -> passkey != null);
        assertEquals(6, passkeyText.length());
        assertEquals(passkeyText, passkey);
        assertEquals(0, bluetoothDevices().size());

        // Accepting the passkey completes the bond. The success callback must carry the same
        // device as the confirmation, and pairing stays empty because this listener's success
        // callback does not record there.
        device.confirmPairing(true);
        await(() -> pairedDevice != null);
        assertEquals(DeviceType.RP450c, pairedDevice.getDeviceType());
        assertEquals(CommunicationType.Bluetooth, pairedDevice.getCommunicationType());
        assertEquals(confirmedDevice.getIdentifier(), pairedDevice.getIdentifier());
        assertEquals("00:1D:FA", pairedDevice.getIdentifier().substring(0, 8));
        assertEquals(0, pairing.size());

        // the bonded reader is now found by a search
        List<Device> bonded = bluetoothDevices();
        assertEquals(1, bonded.size());
        assertEquals(pairedDevice.getIdentifier(), bonded.get(0).getIdentifier());
        assertEquals(pairedDevice.getName(), bonded.get(0).getName());

        // the reader is already paired: each later request succeeds too
        device.requestPairing(recorder);
        // Each await waits for one more entry, so the second request starts only after the first
        // has answered.
        await(() -> pairing.size() == 1);
        device.requestPairing(recorder);
        await(() -> pairing.size() == 2);
        assertEquals(Arrays.asList("succeeded", "succeeded"), pairing);
    }

    @Test
    public void passkeysThatDoNotMatchFailThePairing() throws Exception {
        connect(DeviceType.RP450c);
        device.requestPairing(recorder);
        await(() -> passkey != null);
        assertEquals(passkeyText, passkey);

        // Refusing the passkey must end in a single failure and leave no bonded reader behind.
        device.confirmPairing(false);
        await(() -> !pairing.isEmpty());
        // After the first failure, sleeping 300 ms and running the looper again gives any late
        // second callback time to arrive, so the size check can catch a duplicate.
        Thread.sleep(300);
        idle();
        assertEquals(1, pairing.size());
        assertEquals("failed", pairing.get(0));
        assertEquals(0, bluetoothDevices().size());
    }

    @Test
    public void readersWithoutBluetoothFailPairingAtOnce() throws Exception {
        // RP100x has no Bluetooth, so the request must fail without first asking for confirmation;
        // assertNull(passkey) checks that no confirmation was asked for.
        connect(DeviceType.RP100x);
        device.requestPairing(recorder);
        await(() -> !pairing.isEmpty());
        assertEquals("failed", pairing.get(0));
        assertNull(passkey);
    }
}
