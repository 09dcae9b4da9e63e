/*
 * Tests the RP100x swipe reader's manager in four ways. Through PaymentDevice it checks search,
 * battery, card removal and release. It runs a full credit sale against a local gateway server,
 * calls the manager's own TransactionManager read, and feeds the parser malformed bytes. The
 * swiped card comes from the system property stubs.card, which the shared tear-down clears after
 * each test; reads with no card set end in a timeout.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.app.Application;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.ReaderTestSupport;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.emvreaders.ByteFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The RP100x manager, driven through PaymentDevice and its TransactionManager read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RP100xDeviceManagerTest extends ReaderTestSupport {

    /**
     * This is the manager singleton, cast so the tests can issue read commands to it directly,
     * beside the PaymentDevice calls.
     */
    private final TransactionManager reader = (TransactionManager) RP100xDeviceManager.getInstance();

    @Test
    public void paymentDeviceDrivesTheRP100x() throws Exception {
        connect(DeviceType.RP100x);
        assertEquals(DeviceType.RP100x, device.getType());

        List<Device> found = search();
        assertEquals(1, found.size());
        assertEquals(DeviceType.RP100x, found.get(0).getDeviceType());
        assertEquals(CommunicationType.AudioJack, found.get(0).getCommunicationType());

        // no battery and no card removal on this reader
        Integer[] battery = new Integer[1];
        // Both requests are sent before either answer is awaited, so both are outstanding
        // together. Each must come back with the same code, 6003, because this reader offers
        // neither a battery level nor card removal.
        device.getBatteryLevel((code, level) -> battery[0] = code);
        Integer[] removal = new Integer[1];
        device.waitForCardRemoval(5, code -> removal[0] = code);
        await(() -> battery[0] != null && removal[0] != null);
        assertEquals(6003, (int) battery[0]);
        assertEquals(6003, (int) removal[0]);

        // Releasing ends the connection; the status handler must then have seen one connect and
        // one disconnect, in that order.
        boolean[] released = {false};
        device.release(() -> released[0] = true);
        await(() -> released[0]);
        assertEquals(Arrays.asList("connected", "disconnected"), events);
        assertFalse(device.connected());
    }

    @Test
    public void aCardReaderSaleReadsTheSwipeThroughTheRP100xAndIsApproved() throws Exception {
        // Everything after this runs inside try, so the finally block releases the SDK and stops
        // the server even when an assertion fails, and later tests start without this test's
        // session or server.
        StubServer server = StubServer.start(0);
        Ingenico ingenico = Ingenico.getInstance();
        try {
            // the seeded merchant's gateway credential (stubs/data/seed.json)
            ingenico.initialize(app, server.gatewayUrl(), "ak_5d21f0c8", "4.2.3");
            Integer[] login = new Integer[1];
            // The login answer is awaited and must be 0 before the reader is connected and the
            // sale begins.
            ingenico.user().login("cornercoffee_pos", "gw-Pa55word", (code, profile) -> login[0] = code);
            await(() -> login[0] != null);
            assertEquals(0, (int) login[0]);
            connect(DeviceType.RP100x);
            // The card is set after connecting and before the sale starts, so it is present when
            // the reader waits for the swipe.
            System.setProperty("stubs.card", "4111111111111111|1230|JANE DOE");

            TransactionResponse[] sale = new TransactionResponse[1];
            List<Integer> codes = new ArrayList<>();
            boolean[] done = {false};
            // The sale reads the card through the connected reader and then posts it. Progress
            // codes and the final done code are gathered in codes in the order they arrive on the
            // main looper.
            ingenico.payment().processCreditSaleTransactionWithCardReader(
                    new CreditSaleTransactionRequest(new Amount("USD", 1234), null, "0", "0", null), new TransactionCallback() {
                        @Override
                        public void updateProgress(Integer progress, String message) {
                            codes.add(progress);
                        }

                        // Left empty: this sale is not expected to ask for an application choice.
                        @Override
                        public void applicationSelection(List<ApplicationIdentifier> ids, ApplicationSelectionCallback callback) {
                        }

                        @Override
                        public void done(Integer code, TransactionResponse response) {
                            codes.add(code);
                            sale[0] = response;
                            done[0] = true;
                        }
                    });
            await(() -> done[0]);
            // a masked number would fail the gateway's check digit: the full one came from the reader
            assertEquals(Arrays.asList(1100, 1001, 0), codes);
            assertEquals(1234, (int) sale[0].getAuthorizedAmount());
        } finally {
            // the app records the signature of an approved sale elsewhere (IngenicoHandler)
            String unsigned = ingenico.payment().getReferenceForTransactionWithPendingSignature();
            if (unsigned != null)
                ingenico.payment().signatureCapturedElseWhere(unsigned);
            ingenico.release();
            server.stop();
        }
    }

    @Test
    public void aSwipeIsReadThroughTheRP100xParser() throws Exception {
        connect(DeviceType.RP100x);
        System.setProperty("stubs.card", "4111111111111111|1230|JANE DOE");

        // The read returns the PAN masked to its first and last four digits. The expiry comes back
        // as YYMM, so 3012 from the 1230 set above. The clear track 2 arrives hex-encoded in
        // EncryptedTrack.
        Map<Parameter, Object> card = answer(reader::waitForMagneticCardSwipe);
        assertEquals(ResponseCode.Completed, card.get(Parameter.ResponseCode));
        assertEquals("4111XXXXXXXX1111", card.get(Parameter.PAN));
        assertEquals("JANE DOE", card.get(Parameter.CardHolderName));
        assertEquals("3012", card.get(Parameter.CardExpDate));
        assertEquals("99", card.get(Parameter.FormatID));
        assertEquals(CardType.MagneticStripe, card.get(Parameter.CardType));
        assertEquals(";4111111111111111=3012?", new String(
                ByteFormatter.hexStringToByteArray((String) card.get(Parameter.EncryptedTrack))));
    }

    @Test
    public void readsWithoutACardEndInTheirErrorCodes() throws Exception {
        connect(DeviceType.RP100x);
        // A short command timeout makes the read with no card set expire quickly. The value goes
        // back to 10 before the unplug case, so that case ends through disconnection and not
        // through a timeout.
        reader.setCommandTimeout(1);
        assertEquals(ErrorCode.TIMEOUT_EXPIRED, answer(reader::waitForMagneticCardSwipe).get(Parameter.ErrorCode));

        // Stopping right after starting the wait must answer the pending handler with
        // COMMAND_CANCELLED, not leave it waiting.
        Map<Parameter, Object> stopped = answer(h -> {
            reader.waitForMagneticCardSwipe(h);
            reader.stopWaitingForMagneticCardSwipe();
        });
        assertEquals(ErrorCode.COMMAND_CANCELLED, stopped.get(Parameter.ErrorCode));

        reader.setCommandTimeout(10);
        // Unplugging during a wait answers that wait with an error, and the status handler then
        // records the disconnect.
        Map<Parameter, Object> unplugged = answer(h -> {
            reader.waitForMagneticCardSwipe(h);
            plug(false);
        });
        assertEquals(ResponseCode.Error, unplugged.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.CARD_READER_NOT_CONNECTED, unplugged.get(Parameter.ErrorCode));
        await(() -> events.contains("disconnected"));
        // the link stays closed until the reader is plugged in again
        assertEquals(ErrorCode.CARD_READER_NOT_CONNECTED, answer(reader::waitForMagneticCardSwipe).get(Parameter.ErrorCode));
    }

    @Test
    public void malformedStripeAnswersAreErrors() {
        // The parser is called directly on the singleton, so these checks need no connection.
        RP100xDeviceManager manager = (RP100xDeviceManager) RP100xDeviceManager.getInstance();
        // a name length above 127 is negative, and a buffer shorter than its lengths
        assertEquals(ResponseCode.Error, manager.parseReadMagneticCardDataCommandResponse(
                new byte[]{0, 0, 0, (byte) 0x80}).get(Parameter.ResponseCode));
        assertEquals(ResponseCode.Error, manager.parseReadMagneticCardDataCommandResponse(
                new byte[]{0, 0, 0, 2, 'A', 'B', '1', '2'}).get(Parameter.ResponseCode));
    }
}
