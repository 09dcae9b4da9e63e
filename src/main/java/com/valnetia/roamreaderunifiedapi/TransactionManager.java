package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.List;
import java.util.Map;

/**
 * Card reading on a reader.
 */
public interface TransactionManager {

    /**
     * Waits for a card swipe; the response carries the card data (Parameter.PAN, CardHolderName,
     * CardExpDate, KSN, EncryptedTrack) or ErrorCode.TIMEOUT_EXPIRED when no card came in time.
     */
    void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler);

    /**
     * Stops a pending {@link #waitForMagneticCardSwipe}; its handler hears
     * ErrorCode.COMMAND_CANCELLED.
     */
    void stopWaitingForMagneticCardSwipe();

    void waitForCardRemoval(Integer timeout, DeviceResponseHandler responseHandler);

    void sendCommand(Map<Parameter, Object> commandParameters, DeviceResponseHandler responseHandler);

    /**
     * @param timeout seconds a command waits for the reader's answer
     */
    void setCommandTimeout(Integer timeout);

    /**
     * These take no handler, so they report nothing back.
     */
    void setExpectedAmountDOL(List<Parameter> list);

    void setExpectedOnlineDOL(List<Parameter> list);

    void setExpectedResponseDOL(List<Parameter> list);
}
