package com.example.rkmssrc;

import com.landicorp.emv.comm.api.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubserver.KeyServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RKMSInjectionTest {
    private KeyServer keyServer;
    private UsbManager usb;

    @Before
    public void setUp() throws IOException {
        keyServer = new KeyServer(0);
        keyServer.start();
        usb = UsbManager.getInstance(RuntimeEnvironment.getApplication());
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
        assertEquals(0, injection.InjectionJob(usb, "BRISARIO_POS"));
        assertEquals("127.0.0.1", injection.GetIP());
        assertEquals(keyServer.getPort(), injection.GetPort());
    }

    @Test
    public void refusedInjections() {
        assertEquals(ReturnCode.EM_RKMS_DGLenIsZero, new RKMSInjection().InjectionJob(usb, ""));
        // the key server holds no keys for this group and answers AN N
        assertEquals(ReturnCode.EM_RKMS_GetANVauleIsN, new RKMSInjection().InjectionJob(usb, "UNKNOWN_GROUP"));
        keyServer.stop();
        assertEquals(ReturnCode.EM_RKMS_CreateSocketErr, new RKMSInjection().InjectionJob(usb, "BRISARIO_POS"));
        usb.closeDevice();
        assertEquals(ReturnCode.EM_RETURN_ERROR, new RKMSInjection().InjectionJob(usb, "BRISARIO_POS"));
    }
}
