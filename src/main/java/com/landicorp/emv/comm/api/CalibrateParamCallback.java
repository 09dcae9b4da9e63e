package com.landicorp.emv.comm.api;

/**
 * Receives the outcome of calibrating a link's parameters.
 */
public interface CalibrateParamCallback {
}
