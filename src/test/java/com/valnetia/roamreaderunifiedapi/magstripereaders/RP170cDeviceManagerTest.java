/*
 * Tests the RP170c manager through PaymentDevice and through its TransactionManager. It covers a
 * search, a battery query, a swipe read that the base class parses, and release. It also checks
 * sendCommand with commands the reader has and with one it lacks. The swipe comes from the
 * stubs.card system property, as in the RP100x tests.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.app.Application;

import com.valnetia.roamreaderunifiedapi.ReaderTestSupport;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The RP170c manager, reading through the base class's stripe read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RP170cDeviceManagerTest extends ReaderTestSupport {

    /**
     * This is the manager singleton, cast so the tests can call sendCommand and the read commands
     * directly.
     */
    private final TransactionManager reader = (TransactionManager) RP170cDeviceManager.getInstance();

    @Test
    public void paymentDeviceDrivesTheRP170cAndItReadsThroughTheBaseClass() throws Exception {
        connect(DeviceType.RP170c);
        List<Device> found = search();
        assertEquals(1, found.size());
        assertEquals(DeviceType.RP170c, found.get(0).getDeviceType());
        assertEquals(CommunicationType.AudioJack, found.get(0).getCommunicationType());

        // Unlike RP100x, this reader answers the battery query with code 0 and a level; only the
        // level's presence is checked, not its value.
        Integer[] battery = new Integer[2];
        device.getBatteryLevel((code, level) -> {
            battery[0] = code;
            battery[1] = level;
        });
        await(() -> battery[0] != null);
        assertEquals(0, (int) battery[0]);
        assertNotNull(battery[1]);

        // MMYY 0829 comes back as CardExpDate 2908, which is YYMM. The PAN is masked to its first
        // and last four digits, and the KSN only has to be present.
        System.setProperty("stubs.card", "5454545454545454|0829|JOHN Q PUBLIC");
        Map<Parameter, Object> card = answer(reader::waitForMagneticCardSwipe);
        assertEquals(ResponseCode.Completed, card.get(Parameter.ResponseCode));
        assertEquals(Command.WaitForMagneticCardSwipe, card.get(Parameter.Command));
        assertEquals("5454XXXXXXXX5454", card.get(Parameter.PAN));
        assertEquals("JOHN Q PUBLIC", card.get(Parameter.CardHolderName));
        assertEquals("2908", card.get(Parameter.CardExpDate));
        assertNotNull(card.get(Parameter.KSN));

        boolean[] released = {false};
        device.release(() -> released[0] = true);
        await(() -> released[0]);
        assertEquals(Arrays.asList("connected", "disconnected"), events);
    }

    @Test
    public void sendCommandRunsTheReadersCommandsAndRefusesOthers() throws Exception {
        connect(DeviceType.RP170c);
        // One request map is reused; each pass replaces its Command entry, and the answer must
        // echo that command with Completed.
        Map<Parameter, Object> request = new EnumMap<>(Parameter.class);
        // the reader's own commands run through sendCommand
        for (Command command : new Command[]{Command.GenerateBeep, Command.ResetDevice, Command.ReadCapabilities}) {
            request.put(Parameter.Command, command);
            Map<Parameter, Object> answer = answer(h -> reader.sendCommand(request, h));
            assertEquals(command, answer.get(Parameter.Command));
            assertEquals(ResponseCode.Completed, answer.get(Parameter.ResponseCode));
        }

        // A command the reader lacks is answered and not thrown: the map carries Error and
        // NOT_SUPPORTED_BY_READER.
        request.put(Parameter.Command, Command.ConfigureAmountDOLData);
        Map<Parameter, Object> answer = answer(h -> reader.sendCommand(request, h));
        assertEquals(ResponseCode.Error, answer.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, answer.get(Parameter.ErrorCode));

        // Through PaymentDevice the removal wait gives 6003, the same code RP100x gives for
        // requests it does not support; the direct manager call below shows the refusal behind it.
        Integer[] removal = new Integer[1];
        device.waitForCardRemoval(5, code -> removal[0] = code);
        await(() -> removal[0] != null);
        assertEquals(6003, (int) removal[0]);
        // the refusal names the command asked for
        assertEquals(Command.WaitForCardRemoval, answer(h -> reader.waitForCardRemoval(5, h)).get(Parameter.Command));
    }
}
