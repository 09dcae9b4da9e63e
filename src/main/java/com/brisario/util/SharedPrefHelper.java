/*
 * Typed getters and setters over the app's default SharedPreferences, one pair per key in Const:
 * login flags, the API auth key, device id, email, merchant id and the card reader SDK
 * credentials. Setters use apply(), so the in-memory value changes at once and the disk write
 * happens in the background; a get right after a put therefore sees the new value. String getters
 * return "" for an absent key and boolean getters return false. clearAllIngenico and
 * containsIngenicoCredentials work on the same six credential values that
 * RestUtil.handleCredentialResponse saves.
 */
package com.brisario.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefHelper {
    /**
     * Stored under the is_ingenico_logged_in key; clearAllIngenico sets it back to false.
     */
    public static void putIsIngenLoggedIn(Context context, boolean isIngenicoLoggedIn) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Const.PREF_IS_INGEN_LOGGED_IN, isIngenicoLoggedIn);
        editor.apply();
    }

    public static boolean getIsIngenLoggedIn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(Const.PREF_IS_INGEN_LOGGED_IN, false);
    }


    /**
     * Returns false when the flag has never been written.
     */
    public static boolean getIsTestMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Const.PREF_IS_TEST_MODE, false);
    }

    public static void putIsTestMode(Context context, boolean isTestMode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Const.PREF_IS_TEST_MODE, isTestMode);
        editor.apply();
    }

    /**
     * RestUtil.getBasicToken uses this key as the username half of the Basic header.
     */
    public static void putAuthKey(Context context, String authKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_AUTH_KEY, authKey);
        editor.apply();
    }

    public static String getAuthKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_AUTH_KEY, "");
    }


    public static void putDeviceId(Context context, String deviceId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_DEVICE_ID, deviceId);
        editor.apply();
    }

    public static String getDeviceId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_DEVICE_ID, "");
    }

    public static void putEmailAddress(Context context, String email) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_EMAIL, email);
        editor.apply();
    }

    public static String getEmailAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_EMAIL, "");
    }


    /**
     * IngenicoUtil.initializeIngenicoUser reads this username, the password, API key, client
     * version and base URL to initialize the SDK and log in.
     */
    public static void putIngenicoUsername(Context context, String username) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_INGENICO_USERNAME, username);
        editor.apply();
    }

    public static String getIngenicoUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_INGENICO_USERNAME, "");
    }


    public static void putIngenicoPassword(Context context, String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_INGENICO_PASSWORD, password);
        editor.apply();
    }

    public static String getIngenicoPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_INGENICO_PASSWORD, "");
    }

    public static void putIngenicoApiKey(Context context, String apiKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_INGENICO_API_KEY, apiKey);
        editor.apply();
    }

    public static String getIngenicoApiKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_INGENICO_API_KEY, "");
    }


    public static void putIngenicoClientVersion(Context context, String clientVersion) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_INGENICO_CLIENT_VERSION, clientVersion);
        editor.apply();
    }

    public static String getIngenicoClientVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_INGENICO_CLIENT_VERSION, "");
    }

    public static void putIngenicoBaseUrl(Context context, String baseUrl) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_INGENICO_BASE_URL, baseUrl);
        editor.apply();
    }

    public static String getIngenicoBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_INGENICO_BASE_URL, "");
    }

    /**
     * Not used for the SDK login, but containsIngenicoCredentials requires it to be non-empty.
     */
    public static void putCredentialId(Context context, String credentials_id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_CRED_ID, credentials_id);
        editor.apply();
    }

    public static String getCredentialId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_CRED_ID, "");
    }

    /**
     * Passing null removes the key, so getMerchantId then returns "".
     */
    public static void putMerchantId(Context context, String merchant_id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Const.PREF_MERCHANT_ID, merchant_id);
        editor.apply();
    }

    public static String getMerchantId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Const.PREF_MERCHANT_ID, "");
    }

    /**
     * putString with null removes each key, so afterwards every credential getter returns "" and
     * containsIngenicoCredentials returns false. The logged-in flag is written as false rather
     * than removed. Each call is a separate edit, applied in order.
     */
    public static void clearAllIngenico(Context context) {
        SharedPrefHelper.putCredentialId(context, null);
        SharedPrefHelper.putIngenicoBaseUrl(context, null);
        SharedPrefHelper.putIngenicoUsername(context, null);
        SharedPrefHelper.putIngenicoPassword(context, null);
        SharedPrefHelper.putIngenicoClientVersion(context, null);
        SharedPrefHelper.putIngenicoApiKey(context, null);
        SharedPrefHelper.putIsIngenLoggedIn(context, false);
    }

    /**
     * True only when all six values are non-empty. An absent key reads as "", and a stored empty
     * string also fails the check; for example, saving everything but credential_id gives false.
     */
    public static boolean containsIngenicoCredentials(Context context) {
        if (!getIngenicoBaseUrl(context).equals("") && !getIngenicoPassword(context).equals("") && !getIngenicoUsername(context).equals("")
                && !getIngenicoApiKey(context).equals("") && !getIngenicoClientVersion(context).equals("") && !getCredentialId(context).equals("") ) {
            return true;
        }
        return false;
    }

}
