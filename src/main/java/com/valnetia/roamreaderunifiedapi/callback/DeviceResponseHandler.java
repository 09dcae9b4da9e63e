package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/**
 * Receives the answer to a reader command as a map keyed by {@link Parameter}; it always holds
 * Parameter.Command and Parameter.ResponseCode, and Parameter.ErrorCode when the command failed.
 */
public interface DeviceResponseHandler {

    /**
     * Values are plain Objects; cast them by their key, e.g. the ResponseCode entry to
     * ResponseCode.
     */
    void onResponse(Map<Parameter, Object> data);
}
