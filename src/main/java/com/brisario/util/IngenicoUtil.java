/*
 * Starts the card reader SDK session from stored values. It first initializes the SDK singleton
 * with the saved base URL, API key and client version, then logs in with the saved username and
 * password and reports the result to the given callback. When nothing is stored, every value
 * passed is an empty string.
 */
package com.brisario.util;

import android.content.Context;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;

public class IngenicoUtil {
    public static void initializeIngenicoUser(Context context, LoginCallback loginCallback) {
        Ingenico.getInstance().initialize(context, SharedPrefHelper.getIngenicoBaseUrl(context),
                SharedPrefHelper.getIngenicoApiKey(context), SharedPrefHelper.getIngenicoClientVersion(context));


        Ingenico.getInstance().user().login(SharedPrefHelper.getIngenicoUsername(context),
                SharedPrefHelper.getIngenicoPassword(context), loginCallback);
    }
}
