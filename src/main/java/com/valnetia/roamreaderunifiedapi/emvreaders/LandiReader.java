package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Magnetic stripe reading shared by the audio jack readers: the read command a model sends
 * (getReadMagStripeCommand) and the parser of its answer (parseReadMagneticCardDataCommandResponse).
 */
public abstract class LandiReader extends BaseDeviceManager implements TransactionManager {

    private static final String logTag = LandiReader.class.getSimpleName();

    /**
     * Command reading the stripe, answered in the layout
     * {@link #parseReadMagneticCardDataCommandResponse} takes.
     */
    protected String getReadMagStripeCommand() {
        return "FF0301000300000000";
    }

    /**
     * Layout: three track status bytes, a length n, n bytes of masked track 1
     * ("%B" PAN masked but for its first and last four digits "^" SURNAME/FIRST NAME "^" YYMM ... "?"),
     * then the encrypted block (see parseEncryptedDataStatusCommandResponse). A malformed answer
     * gives ResponseCode.Error.
     */
    protected EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] buffer) {
        EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            // An answer shorter than 4 bytes throws here. The catch below turns that into Error.
            // Masking with 0xFF reads the length as 0 to 255.
            int trackLength = buffer[3] & 0xFF;
            if (4 + trackLength > buffer.length) {
                throw new IllegalArgumentException("answer shorter than its track");
            }
            String track1 = new String(Arrays.copyOfRange(buffer, 4, 4 + trackLength), "US-ASCII");
            if (!track1.startsWith("%B")) {
                throw new IllegalArgumentException("no track 1 in answer");
            }
            // The first two characters are dropped and the rest is split on '^', which is escaped
            // because split takes a regex. A track with fewer than three fields throws and gives
            // Error.
            String[] fields = track1.substring(2).split("\\^");
            String[] names = fields[1].trim().split("/");
            resultMap.put(Parameter.PAN, fields[0]);
            resultMap.put(Parameter.CardHolderName,
                    names.length == 2 ? names[1].trim() + " " + names[0].trim() : fields[1].trim());
            // The first four characters of the third field, in YYMM form.
            resultMap.put(Parameter.CardExpDate, fields[2].substring(0, 4));
            // Everything after the track is the encrypted block. An empty block adds no KSN or
            // EncryptedTrack, and a malformed one gives Error. PAN, name and expiry date stay in
            // the map alongside the Error.
            resultMap.putAll(parseEncryptedDataStatusCommandResponse(
                    Arrays.copyOfRange(buffer, 4 + trackLength, buffer.length)));
            // The status bytes are cast without masking, so values from 0x80 up come out negative.
            // They are set only when the whole parse succeeds.
            resultMap.put(Parameter.Track1Status, (int) buffer[0]);
            resultMap.put(Parameter.Track2Status, (int) buffer[1]);
            resultMap.put(Parameter.Track3Status, (int) buffer[2]);
            resultMap.put(Parameter.CardType, CardType.MagneticStripe);
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return resultMap;
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler) {
        runCommand(Command.WaitForMagneticCardSwipe, getReadMagStripeCommand(), new AnswerParser() {
            @Override
            public EnumMap<Parameter, Object> parse(byte[] answer) {
                return parseReadMagneticCardDataCommandResponse(answer);
            }
        }, responseHandler);
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // This also cancels every command queued before this call, not only the swipe.
        cancelPendingCommand();
    }

    /**
     * Runs the commands these readers have; any other is answered NOT_SUPPORTED_BY_READER.
     */
    @Override
    public void sendCommand(Map<Parameter, Object> commandParameters, DeviceResponseHandler responseHandler) {
        Object command = commandParameters.get(Parameter.Command);
        if (command == Command.WaitForMagneticCardSwipe) {
            waitForMagneticCardSwipe(responseHandler);
        } else if (command == Command.BatteryInfo) {
            getBatteryStatus(responseHandler);
        } else if (command == Command.GenerateBeep) {
            generateBeep(responseHandler);
        } else if (command == Command.ResetDevice) {
            resetDevice(responseHandler);
        } else if (command == Command.ReadCapabilities) {
            getDeviceCapabilities(responseHandler);
        } else {
            // A null Command is answered too, with Command set to null in the map.
            notifyHandlerOfError((Command) command, ErrorCode.NOT_SUPPORTED_BY_READER, responseHandler);
        }
    }

    @Override
    public void setCommandTimeout(Integer timeout) {
        // null restores the 30-second default. The change applies to commands whose exchange
        // starts after this call.
        mTimeout = timeout;
    }

    // Stripe reads carry no EMV data, so the expected data object lists are not used.
    @Override
    public void setExpectedAmountDOL(List<Parameter> list) {
    }

    @Override
    public void setExpectedOnlineDOL(List<Parameter> list) {
    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> list) {
    }
}
