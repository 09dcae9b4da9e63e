package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Why a reader command failed, under Parameter.ErrorCode.
 */
public enum ErrorCode {
    /** The reader has no such function. */
    NOT_SUPPORTED_BY_READER,
    /** No reader is plugged in or the link could not be opened. */
    CARD_READER_NOT_CONNECTED,
    /** The reader gave no answer within the command time-out. */
    TIMEOUT_EXPIRED,
    /** The command was stopped before the reader answered. */
    COMMAND_CANCELLED,
    /** The reader answered something that could not be parsed. */
    INVALID_RESPONSE
}
