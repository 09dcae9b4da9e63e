package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a reader command, under Parameter.ResponseCode.
 */
public enum ResponseCode {
    /**
     * Error comes with Parameter.ErrorCode giving the reason.
     */
    Completed, Error
}
