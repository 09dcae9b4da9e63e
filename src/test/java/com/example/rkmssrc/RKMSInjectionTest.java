/*
 * Runs RKMSInjection against a KeyServer started for each test and the UsbManager singleton opened
 * as the "usb" device, checking InjectionJob's return codes and the key server address it learned.
 * SlowLink subclasses UsbManager so that received frames and download completions arrive later on
 * its own single thread; this tests that the injection and DataTransfer wait for whole frames and
 * for each download's own completion. Each test that makes a SlowLink shuts its executor down at
 * the end.
 */
package com.example.rkmssrc;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.emv.comm.api.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.KeyServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RKMSInjectionTest {
    private KeyServer keyServer;
    private UsbManager usb;

    /**
     * The USB link to a slow reader: each frame arrives in two pieces, the second a moment later,
     * and a download completes a moment after it starts.
     */
    private static class SlowLink extends UsbManager {
        /**
         * A single thread keeps the two halves of a frame, and the completions, in the order they
         * were submitted.
         */
        private final ExecutorService reader = Executors.newSingleThreadExecutor();

        SlowLink() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onReceive(byte type, int len, byte[] data) {
            reader.execute(() -> super.onReceive(type, 3, data));
            reader.execute(() -> {
                pause();
                // len - 3 bytes copied from offset 3 are the rest of the same frame, delivered
                // after the pause.
                super.onReceive(type, len - 3, Arrays.copyOfRange(data, 3, len));
            });
        }

        @Override
        public void downLoad(String mode, DownloadCallback callback) {
            reader.execute(() -> {
                pause();
                // The callback fires only after the pause, so a caller has to wait for it to learn
                // the result.
                callback.onDownloadComplete();
            });
        }

        private static void pause() {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the task instead of delivering early.
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        keyServer = new KeyServer(0);
        keyServer.start();
        usb = UsbManager.getInstance(RuntimeEnvironment.getApplication());
        // 0 from openDevice means the device opened.
        assertEquals(0, usb.openDevice("usb"));
    }

    @After
    public void tearDown() {
        usb.closeDevice();
        keyServer.stop();
    }

    @Test
    public void injectsKeysFromTheKeyServerTheReaderNames() {
        RKMSInjection injection = new RKMSInjection();
        // BRISARIO_POS is a group the key server holds keys for, and 0 is success.
        assertEquals(0, injection.InjectionJob(usb, "BRISARIO_POS"));
        // The address the injection reports is the one the reader named: loopback and the port of
        // this test's server.
        assertEquals("127.0.0.1", injection.GetIP());
        assertEquals(keyServer.getPort(), injection.GetPort());
    }

    @Test
    public void refusedInjections() {
        // An empty group name is refused before any exchange.
        assertEquals(ReturnCode.EM_RKMS_DGLenIsZero, new RKMSInjection().InjectionJob(usb, ""));
        // the key server holds no keys for this group and answers AN N
        assertEquals(ReturnCode.EM_RKMS_GetANVauleIsN, new RKMSInjection().InjectionJob(usb, "UNKNOWN_GROUP"));
        keyServer.stop();
        // With the server stopped, the socket to it cannot be created.
        assertEquals(ReturnCode.EM_RKMS_CreateSocketErr, new RKMSInjection().InjectionJob(usb, "BRISARIO_POS"));
        usb.closeDevice();
        // With the device closed, the job fails with the general error code.
        assertEquals(ReturnCode.EM_RETURN_ERROR, new RKMSInjection().InjectionJob(usb, "BRISARIO_POS"));
    }

    @Test
    public void injectsOverALinkThatSplitsEachFrame() {
        SlowLink link = new SlowLink();
        assertEquals(0, link.openDevice("usb"));
        assertEquals(0, new RKMSInjection().InjectionJob(link, "BRISARIO_POS"));
        // Ends the link's thread so it does not outlive the test.
        link.reader.shutdown();
    }

    @Test
    public void eachDownloadReportsItsOwnResult() {
        SlowLink link = new SlowLink();
        DataTransfer transfer = new DataTransfer();
        // mManager is reassigned between downloads to change the link each one uses.
        transfer.mManager = link;
        assertEquals(0, transfer.EA_UNSDownload("keys.uns"));
        // the Bluetooth link fails every download with -1; a success before does not hide it
        transfer.mManager = BluetoothManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(-1, transfer.EA_UNSDownload("keys.uns"));
        // nor does that failure answer for the next download, which waits for its own completion
        transfer.mManager = link;
        assertEquals(0, transfer.EA_UNSDownload("keys.uns"));
        link.reader.shutdown();
    }
}
