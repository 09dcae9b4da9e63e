package com.alnolix.mpos.sdk;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;

/**
 * User object represents user-centric use cases such as logging in to the payment gateway.
 */
public class User {

    /**
     * Logs the user in; the session it opens is used by every following transaction.
     *
     * @param username user name handed out with the API key
     * @param password password of that user
     * @param callback LoginCallback which receives the response code and the user profile
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void login(@NonNull String username, @NonNull String password, @NonNull LoginCallback callback) {
        // The arguments go to the native layer as they are; nothing here enforces the NonNull
        // annotations, so a null reaches NativeHelper unchanged.
        NativeHelper.login(username, password, callback);
    }
}
