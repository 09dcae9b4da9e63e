/*
 * Retrofit interface that posts a JSON body to the login path and turns the reply into an
 * AuthResponse.
 */
package com.brisario.rest;

import com.google.gson.JsonElement;
import com.brisario.model.user.AuthResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthService {

    @POST("login")
    Call<AuthResponse> signIn(@Body JsonElement body);
}
