package com.alnolix.mpos.sdk.utils;

/**
 * An HTTP answer: the status code (or a 999x error code) and the body, null when none was read.
 */
public class MCMResponse {
    private final int responseCode;
    private final String response;

    /**
     * Package-private, so code outside this package builds a response through MCMResponseBuilder.
     */
    MCMResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }
}
