/*
 * Retrofit calls for the merchant's transaction data: monthly metrics, a page of transactions,
 * claiming swipe credentials and refunds. Each call takes its Authorization header value from the
 * caller, for example the Basic token that RestUtil.getBasicToken builds. The POST calls return
 * raw JSON, which the caller parses, as RestUtil.handleCredentialResponse does for the credential
 * claim.
 */
package com.brisario.rest;

import com.google.gson.JsonElement;
import com.brisario.model.MonthlyAmount;
import com.brisario.model.transaction.TransactionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TransactionService {

    @GET("metrics")
    Call<MonthlyAmount> getMonthlyTransactionSum(@Header("Authorization") String auth_header);

    /**
     * The offset becomes an offset query parameter; Retrofit leaves the parameter out when the
     * value is null.
     */
    @GET("transactions")
    Call<TransactionResponse> getTransactions(@Header("Authorization") String auth_header, @Query("offset") Integer offset);

    @POST("swipe-credentials/claim")
    Call<JsonElement> retrieveIngenicoCredentials(@Header("Authorization") String auth_header, @Body JsonElement body);

    @POST("refund")
    Call<JsonElement> refundTransaction(@Header("Authorization") String auth_header, @Body JsonElement body);
}
