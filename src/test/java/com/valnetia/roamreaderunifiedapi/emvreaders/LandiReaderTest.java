/*
 * Checks that the stripe-answer parser used by RP170c's manager returns a ResponseCode.Error map,
 * not a card, for three malformed byte answers. It calls the parser directly on the manager's
 * singleton, so no connection, search or looper work is needed.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.app.Application;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The base class's stripe parser (RP170c's read) refuses malformed answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiReaderTest {

    @Test
    public void malformedTrackAnswersAreErrors() {
        // The RP170c singleton is cast to LandiReader so the parser is reached through that type;
        // the cast throws ClassCastException if the manager is not a LandiReader.
        LandiReader reader = (LandiReader) RP170cDeviceManager.getInstance();
        // no track 1 start sentinel; a track longer than the answer; an encrypted block shorter than its length
        assertEquals(ResponseCode.Error, reader.parseReadMagneticCardDataCommandResponse(
                new byte[]{0, 0, 0, 3, ';', '4', '1'}).get(Parameter.ResponseCode));
        assertEquals(ResponseCode.Error, reader.parseReadMagneticCardDataCommandResponse(
                new byte[]{0, 0, 0, 40, '%', 'B'}).get(Parameter.ResponseCode));
        byte[] shortBlock = {0, 0, 0, 12, '%', 'B', '1', '^', 'A', '/', 'B', '^', '3', '0', '1', '2',
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 30, ';'};
        assertEquals(ResponseCode.Error, reader.parseReadMagneticCardDataCommandResponse(shortBlock).get(Parameter.ResponseCode));
    }
}
