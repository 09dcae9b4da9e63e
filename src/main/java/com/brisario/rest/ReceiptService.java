/*
 * Retrofit interface that posts a receipt JSON body to the transaction-confirmation path, sends
 * the caller's Authorization header value, and returns the raw JSON reply.
 */
package com.brisario.rest;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ReceiptService {

    @POST("transaction-confirmation")
    Call<JsonElement> postReceipt(@Header("Authorization") String auth_header, @Body JsonElement body);
}
