package com.alnolix.mpos.sdk.utils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;

import java.util.HashMap;

/**
 * Carries the native layer's HTTP requests; each answer arrives through the callback.
 */
public interface MCMRequestDelegate {

    /**
     * Each method returns void; the answer arrives only through callback. delete and get send no
     * body, while post and put send body.
     */
    void delete(String url, HashMap<String, String> headers, MCMResponseCallback callback);

    void get(String url, HashMap<String, String> headers, MCMResponseCallback callback);

    void post(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback);

    void put(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback);
}
