/*
 * Tests UsbManager through UsbManagerAPI's plugIn and unplug switches and a CommunicationCallBack
 * that counts sends, collects received bytes and records errors as "code description" strings.
 * frame builds a well-formed packet, so tests can send valid, corrupted or non-packet data and
 * compare what comes back. The manager is a singleton, so tearDown closes it, plugs the device
 * back in and restores the stubs.keyserver.port property, leaving later tests the state they
 * expect.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.usb.manager.UsbManagerAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsbManagerTest {
    /**
     * Received chunks are appended, so a reply split over several callbacks is read back as one
     * byte array.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<String> errors = new ArrayList<>();
    private int sent;
    private final CommunicationCallBack callback = new CommunicationCallBack() {
        @Override public void onSendOK() { sent++; }
        @Override public void onProgress(byte[] data) { }
        @Override public void onReceive(byte[] data) { received.write(data, 0, data.length); }
        @Override public void onTimeout() { }
        @Override public void onError(int code, String description) { errors.add(code + " " + description); }
    };
    private UsbManager usb;
    private String keyServerPort;

    @Before
    public void setUp() {
        usb = UsbManager.getInstance(RuntimeEnvironment.getApplication());
        // Saved so that tearDown can put back any port that was set before this test.
        keyServerPort = System.getProperty("stubs.keyserver.port");
    }

    @After
    public void tearDown() {
        usb.closeDevice();
        UsbManagerAPI.plugIn();
        if (keyServerPort != null) {
            System.setProperty("stubs.keyserver.port", keyServerPort);
        } else {
            System.clearProperty("stubs.keyserver.port");
        }
    }

    /** A DataTransfer packet: STX, version, packet 1, length, data, check byte, ETX. */
    private static byte[] frame(int... data) {
        // Eight bytes of framing: STX, version, two packet-number bytes, two length bytes, the
        // check byte and ETX.
        byte[] f = new byte[data.length + 8];
        f[0] = 2;
        f[1] = 1;
        f[3] = 1;
        // Only the low length byte is set, so the data must fit in 255 bytes.
        f[5] = (byte) data.length;
        // The check byte starts from the length and XORs in each data byte; for 0x99, 0x30 it is
        // 0x02 ^ 0x99 ^ 0x30 = 0xAB.
        byte check = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            f[6 + i] = (byte) data[i];
            check ^= (byte) data[i];
        }
        f[6 + data.length] = check;
        f[7 + data.length] = 3;
        return f;
    }

    private static List<Byte> list(byte[] bytes) {
        List<Byte> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    @Test
    public void discoverOpenExchangeUnplugAndClose() {
        // Discovery finds exactly one device.
        assertEquals(1, usb.startDiscovery(RuntimeEnvironment.getApplication()).size());
        assertEquals(0, usb.openDevice("usb", callback));
        assertTrue(usb.isConnected());

        // the hand-shake: the reader acknowledges the packet (0x90 0x06), then answers with the key server's address
        System.setProperty("stubs.keyserver.port", "4321");
        assertEquals(0, usb.exchangeData(list(frame(0x99, 0x30)), 3000));
        assertEquals(1, sent);
        byte[] r = received.toByteArray();
        // The first 10 bytes are one complete frame with two data bytes, the acknowledgement.
        assertArrayEquals(frame(0x90, 0x06), Arrays.copyOf(r, 10));
        // The second frame starts at byte 10, so its data begins at 16 and byte 17 is its second
        // data byte.
        assertEquals(0, r[17]);
        // Reads from byte 18 up to, but not including, the last two bytes, leaving out the
        // trailing check byte and ETX.
        assertEquals("127.0.0.1;4321", new String(r, 18, r.length - 20, StandardCharsets.US_ASCII));

        UsbManagerAPI.unplug();
        // Unplugging reports -10 through onError once and clears isConnected.
        assertEquals(Collections.singletonList("-10 usb device unpluged"), errors);
        assertFalse(usb.isConnected());
        usb.closeDevice();
        // After closeDevice an exchange returns -1, as it does before any open.
        assertEquals(-1, usb.exchangeData(list(frame(0x99, 0x30)), 3000));
    }

    @Test
    public void openAndExchangeRules() {
        assertEquals(-1, usb.exchangeData(list(frame(0x99, 0x30)), 3000));
        // Master-slave mode is refused with -5.
        assertEquals(-5, usb.openDevice("usb", callback, CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE));
        UsbManagerAPI.unplug();
        // While the device is unplugged, opening fails with a non-zero code.
        assertTrue(usb.openDevice("usb", callback) != 0);
        assertFalse(usb.isConnected());
        UsbManagerAPI.plugIn();

        // opened without a callback: an exchange needs one, and an unplug still clears isConnected
        assertEquals(0, usb.openDevice("usb"));
        // -2: there is no callback to deliver a reply to.
        assertEquals(-2, usb.exchangeData(list(frame(0x99, 0x30)), 3000));
        UsbManagerAPI.unplug();
        assertFalse(usb.isConnected());
        usb.closeDevice();
        UsbManagerAPI.plugIn();

        // 5000 bytes go out as 2048 + 2048 + 904; a write that is no packet comes back as a protocol error
        assertEquals(0, usb.openDevice("usb", callback));
        byte[] junk = new byte[5000];
        Arrays.fill(junk, (byte) 0x55);
        assertEquals(0, usb.exchangeData(list(junk), 3000));
        // onSendOK counts each of the three chunks, and each one, not starting with the STX byte
        // 2, gets its own protocol error.
        assertEquals(3, sent);
        assertEquals(Collections.nCopies(3, "-1 protocol stx error"), errors);
        byte[] badCheck = frame(0x99, 0x30);
        // Flipping the low bit of byte 8, the last data byte, breaks the check byte, so the packet
        // is rejected with an lrc error.
        badCheck[8] ^= 1;
        errors.clear();
        assertEquals(0, usb.exchangeData(list(badCheck), 3000));
        assertEquals(Collections.singletonList("-4 protocol lrc error"), errors);
        // Neither bad write delivers any bytes to onReceive.
        assertEquals(0, received.size());
    }
}
