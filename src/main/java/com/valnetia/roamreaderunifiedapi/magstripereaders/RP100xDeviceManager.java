/*
 * Adapts the shared Landi reader base to an audio-jack magnetic stripe reader that reports masked
 * card data. A single lazily created instance is set up by initialize, which binds an audio-jack
 * communication manager and a headset plug listener to the application context, and release undoes
 * both. The boolean registration flag shared by the two keeps the listener from being registered
 * or removed twice. getReadMagStripeCommand and parseReadMagneticCardDataCommandResponse supply
 * the base class with the read command and the parser for its reply. Most configuration and
 * EMV-related requests are answered at once, on the caller's thread, with an Error map carrying
 * NOT_SUPPORTED_BY_READER.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.rp150x.comm.api.AudioJackManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages device operation for Roam device RP100x
 */
public final class RP100xDeviceManager extends LandiReader implements
        ConfigurationManager, TransactionManager {

    /**
     * Instance of the device manager to enforce singleton
     */
    private static DeviceManager instance;

    /**
     * Tag for every LogUtils entry written by this class.
     */
    private static final String logTag = RP100xDeviceManager.class
            .getSimpleName();

    /**
     * Private so that instances come only from getInstance; the Landi communication library
     * version is logged once, when the single instance is built.
     */
    private RP100xDeviceManager() {
        LogUtils.write(logTag,
                "RP100x API version::" + CommunicationManagerBase.getLibVersion());

    }

    /**
     * Builds the instance on the first call, and later calls return the same object, so state set
     * by initialize carries over to every caller.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP100xDeviceManager();
        }
        return instance;
    }


    /**
     * Capability flags read by the base class: this reader is reached through the audio jack only,
     * with no USB, NFC or RKI support.
     */
    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    public boolean initialize(Context context,
                              DeviceStatusHandler deviceStatusHandler) {

        // On re-initialization the receiver registered against the previous context is removed
        // first, so a second call does not leave the same receiver registered twice.
        if (this.context != null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        // Only the application context is kept, so the reader does not hold on to a short-lived
        // context passed in; super.initialize still receives the original argument.
        this.context = context.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;
        LogUtils.write(logTag, "initialize");
        // Binds the RP100x audio-jack manager from the rp150x package to the application context,
        // and it is assigned before super.initialize runs.
        mCommManager = AudioJackManager.getInstance_2(this.context);
        raiseVolume();
        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        // Recorded so that release and any later initialize know whether an unregister is needed.
        isRegisteredForHeadsetPlugStateUpdates = true;
        // The result of the base initialization becomes the result of this call.
        return super.initialize(context, deviceStatusHandler);

    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP100x;
    }

    @Override
    public boolean release() {
        LogUtils.write(logTag, "release");
        // Closing is started with a null callback, so its outcome is reported to no one; the flag
        // is cleared in every case, so a repeated release does not unregister again.
        startCloseDeviceTask(null);
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        return super.release();
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices,
                              SearchListener searchListener) {
        // Discovery does no scan: it synchronously reports one fixed audio-jack device entry and
        // then completes. The context and includeBondedDevices arguments are ignored.
        searchListener.onDeviceDiscovered(new Device(getType(),
                CommunicationType.AudioJack, "rp100x", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // Delegates with bonded devices included, which has no effect on the fixed result.
        searchDevices(context, Boolean.TRUE, searchListener);
    }

    /**
     * Neither a display nor a keypad control is offered; callers get null and must check for it
     * before use.
     */
    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    @Override
    protected String getReadMagStripeCommand() {
        // Fixed command string that this reader type supplies to the base class to start a
        // magnetic stripe read.
        return "FF0302000300000000";
    }

    @Override
    public void waitForCardRemoval(Integer timeout, DeviceResponseHandler responseHandler) {
        // Rejected through the base helper instead of a map built here.
        notifyHandlerOfError(Command.WaitForCardRemoval, ErrorCode.NOT_SUPPORTED_BY_READER, responseHandler);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler responseHandler) {
        // The reply is built and delivered immediately on the caller's thread, and no request
        // reaches the reader. The map holds exactly three entries: the command, ResponseCode.Error
        // and NOT_SUPPORTED_BY_READER. The other unsupported operations below use the same shape.
        EnumMap<Parameter, Object> unsuccessfulGetBattStatusResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulGetBattStatusResponseMap.put(Parameter.Command,
                Command.BatteryInfo);
        unsuccessfulGetBattStatusResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulGetBattStatusResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulGetBattStatusResponseMap);
    }

    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        // The same immediate unsupported reply, tagged with GenerateBeep so the handler can tell
        // which request failed.
        EnumMap<Parameter, Object> unsuccessfulGenBeepResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulGenBeepResponseMap.put(Parameter.Command,
                Command.GenerateBeep);
        unsuccessfulGenBeepResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulGenBeepResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulGenBeepResponseMap);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulGetReaderCapResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulGetReaderCapResponseMap.put(Parameter.Command,
                Command.ReadCapabilities);
        unsuccessfulGetReaderCapResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulGetReaderCapResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulGetReaderCapResponseMap);
    }

    @Override
    public void resetDevice(DeviceResponseHandler responseHandler) {
        // The reader is not reset; the caller only learns that reset is unsupported.
        EnumMap<Parameter, Object> unsuccessfulResetDeviceResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulResetDeviceResponseMap.put(Parameter.Command,
                Command.ResetDevice);
        unsuccessfulResetDeviceResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulResetDeviceResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulResetDeviceResponseMap);
    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        // The key argument is neither checked nor stored.
        EnumMap<Parameter, Object> unsuccessfulSubmitPublicKeyResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulSubmitPublicKeyResponseMap.put(Parameter.Command,
                Command.SubmitPublicKey);
        unsuccessfulSubmitPublicKeyResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulSubmitPublicKeyResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulSubmitPublicKeyResponseMap);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> applicationIdentifiers,
                              DeviceResponseHandler responseHandler) {
        // The AID set is never read, so an empty or null set gets the same error reply.
        EnumMap<Parameter, Object> unsuccessfulSubmitAIDsResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulSubmitAIDsResponseMap.put(Parameter.Command,
                Command.SubmitAIDsList);
        unsuccessfulSubmitAIDsResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulSubmitAIDsResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulSubmitAIDsResponseMap);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulClearAidsResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulClearAidsResponseMap.put(Parameter.Command,
                Command.ClearAIDsList);
        unsuccessfulClearAidsResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulClearAidsResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulClearAidsResponseMap);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulClearPubKeysResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulClearPubKeysResponseMap.put(Parameter.Command,
                Command.ClearPublicKeys);
        unsuccessfulClearPubKeysResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulClearPubKeysResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulClearPubKeysResponseMap);
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulRevokePubKeyResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        // Reported under the RevokePulicKey constant, spelled as it is in Command.
        unsuccessfulRevokePubKeyResponseMap.put(Parameter.Command,
                Command.RevokePulicKey);
        unsuccessfulRevokePubKeyResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulRevokePubKeyResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulRevokePubKeyResponseMap);
    }

    @Override
    public void setAmountDOL(List<Parameter> list, DeviceResponseHandler responseHandler) {
        // The DOL setters reject the list without reading it, so a null list gives the same reply.
        EnumMap<Parameter, Object> unsuccessfulSetAmountDOLResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulSetAmountDOLResponseMap.put(Parameter.Command,
                Command.ConfigureAmountDOLData);
        unsuccessfulSetAmountDOLResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulSetAmountDOLResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulSetAmountDOLResponseMap);
    }

    @Override
    public void setCommandTimeout(Integer timeout) {
        // Stored in the base field mTimeout with no range or null check. Unlike the operations
        // around it, this setting is accepted.
        mTimeout = timeout;
    }

    @Override
    public void setOnlineDOL(List<Parameter> list, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulSetOnlineDOLResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulSetOnlineDOLResponseMap.put(Parameter.Command,
                Command.ConfigureOnlineDOLData);
        unsuccessfulSetOnlineDOLResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulSetOnlineDOLResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulSetOnlineDOLResponseMap);
    }

    @Override
    public void setResponseDOL(List<Parameter> list, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulSetResponseDOLResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulSetResponseDOLResponseMap.put(Parameter.Command,
                Command.ConfigureResponseDOLData);
        unsuccessfulSetResponseDOLResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulSetResponseDOLResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulSetResponseDOLResponseMap);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulSetUIOptionsResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulSetUIOptionsResponseMap.put(Parameter.Command,
                Command.ConfigureUserInterfaceOptions);
        unsuccessfulSetUIOptionsResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulSetUIOptionsResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulSetUIOptionsResponseMap);
    }

    // DOL configuration is not supported by this reader, so the expected DOLs are ignored
    @Override
    public void setExpectedAmountDOL(List<Parameter> list) {
    }

    /**
     * Also a no-op, and nothing is kept for later use.
     */
    @Override
    public void setExpectedOnlineDOL(List<Parameter> list) {
    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> list) {
    }

    /**
     * None of the key material is read or logged, and the request fails at once.
     */
    @Override
    public void loadSessionKey(Integer keyLength, String sessionKeyLocator,
                               String masterKeyLocator, String encryptedKey,
                               String checkValue, String id,
                               DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulLoadSessionKeyResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        unsuccessfulLoadSessionKeyResponseMap.put(Parameter.Command,
                Command.LoadSessionKey);
        unsuccessfulLoadSessionKeyResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulLoadSessionKeyResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulLoadSessionKeyResponseMap);
    }


    @Override
    public void registerDeviceStatusHandler(
            DeviceStatusHandler deviceStatusHandler) {
        // Replaces the handler set by initialize without touching the communication manager or the
        // plug listener.
        this.currentDeviceStatusHandler = deviceStatusHandler;
    }

    @Override
    public void sendCommand(Map<Parameter, Object> commandParameters,
                            DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> unsuccessfulSendCommandResponseMap = new EnumMap<Parameter, Object>(
                Parameter.class);
        // Echoes whatever Command value the caller supplied. If commandParameters has no Command
        // entry the value is null, which EnumMap accepts, so the reply is still sent.
        unsuccessfulSendCommandResponseMap.put(Parameter.Command,
                commandParameters.get(Parameter.Command));
        unsuccessfulSendCommandResponseMap.put(Parameter.ResponseCode,
                ResponseCode.Error);
        unsuccessfulSendCommandResponseMap.put(Parameter.ErrorCode,
                ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(unsuccessfulSendCommandResponseMap);
    }


    @Override
    protected EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] buffer) {

        // Fields are read in this order: three status bytes, a length byte n, n cardholder name
        // bytes, four expiry bytes, four leading PAN bytes, four trailing PAN bytes, then the
        // encrypted remainder. For example, with n = 3 the name takes bytes 4 to 6, the expiry 7
        // to 10, and the PAN parts 11 to 14 and 15 to 18. The encrypted part then runs from byte
        // 19 to the end.
        EnumMap<Parameter, Object> resultMap = new EnumMap<Parameter, Object>(
                Parameter.class);

        try {
            byte sredTrack1Status = buffer[0];
            byte sredTrack2Status = buffer[1];
            byte sredTrack3Status = buffer[2];

            // The length is a signed byte, so a value above 127 is negative and the allocation
            // throws. Like a buffer too short for any copy, this ends in the catch below.
            byte cardHolderNameLength = buffer[3];
            byte[] cardHolderNameBuffer = new byte[cardHolderNameLength];
            int srcPos = 4;
            System.arraycopy(buffer, srcPos, cardHolderNameBuffer, 0,
                    cardHolderNameLength);
            srcPos += cardHolderNameLength;

            // Bytes become text using the platform default charset.
            resultMap.put(Parameter.CardHolderName, new String(
                    cardHolderNameBuffer));

            byte[] expirationDateBuffer = new byte[4];
            System.arraycopy(buffer, srcPos, expirationDateBuffer, 0, 4);
            srcPos += 4;

            resultMap.put(Parameter.CardExpDate,
                    new String(expirationDateBuffer));

            byte[] firstFourPanBuffer = new byte[4];
            byte[] lastFourPanBuffer = new byte[4];

            System.arraycopy(buffer, srcPos, firstFourPanBuffer, 0, 4);
            srcPos += 4;
            System.arraycopy(buffer, srcPos, lastFourPanBuffer, 0, 4);
            srcPos += 4;

            // Only the first and last four PAN characters arrive, so eight X characters fill the
            // middle; for example, 4111 and 1111 give 4111XXXXXXXX1111.
            resultMap.put(Parameter.PAN,
                    String.format("%1sXXXXXXXX%2s",
                            new String(firstFourPanBuffer),
                            new String(lastFourPanBuffer)));

            // Everything after the fixed fields is passed on. If nothing remains, an empty array
            // is still handed to the parser.
            byte[] encryptedDataBuffer = new byte[buffer.length - srcPos];
            System.arraycopy(buffer, srcPos, encryptedDataBuffer, 0,
                    encryptedDataBuffer.length);

            // The encrypted-data entries are merged first, so the track statuses, format and card
            // type put afterwards overwrite any matching keys from that parser.
            resultMap.putAll(parseEncryptedDataStatusCommandResponse(encryptedDataBuffer));

            // The cast keeps the sign, so a status byte of 0xFF is reported as -1.
            resultMap.put(Parameter.Track1Status, (int) sredTrack1Status);
            resultMap.put(Parameter.Track2Status, (int) sredTrack2Status);
            resultMap.put(Parameter.Track3Status, (int) sredTrack3Status);

            // only support one data format...
            resultMap.put(Parameter.FormatID, "99");

            resultMap.put(Parameter.CardType, CardType.MagneticStripe);
        } catch (Exception ex) {
            LogUtils.write(logTag, ex);
            // A successful parse sets no ResponseCode here. On failure, the map keeps any fields
            // already parsed and gains ResponseCode.Error, so callers must check ResponseCode
            // before trusting the other fields.
            resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return resultMap;
    }

}
