/*
 * Collects a status code and a body through setters, then createServerResponse builds the
 * MCMResponse; unset fields default to 0 and null.
 */
package com.alnolix.mpos.sdk.utils;

public class MCMResponseBuilder {
    private int responseCode;
    private String response;

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public MCMResponse createServerResponse() {
        return new MCMResponse(responseCode, response);
    }
}
