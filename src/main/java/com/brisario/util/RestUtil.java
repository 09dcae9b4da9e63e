/*
 * Helpers around the mobile REST API. They build the Retrofit client for the fixed base URL and
 * the Basic Authorization header from the stored auth key, assemble JSON request bodies, and turn
 * error bodies into messages or a merchant id. handleCredentialResponse takes the swipe credential
 * claim reply and stores its fields through SharedPrefHelper, where IngenicoUtil later reads them
 * to log in to the card reader SDK.
 */
package com.brisario.util;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.model.transaction.TransactionResponse;
import com.brisario.model.user.AuthResponse;

import java.util.List;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestUtil {

    /**
     * The trailing slash is required: Retrofit rejects a base URL without one, and it resolves the
     * relative paths in the service interfaces against this value.
     */
    public static String BASE_URL = "https://api.brisario.com/api/v1/mobile/";

    /**
     * Builds a new Retrofit instance on every call; Gson converts request and response bodies,
     * including the JsonElement bodies the services use.
     */
    public static Retrofit buildRetroFit() {
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BASE_URL)
                .build();
    }

    /**
     * Joins username and password with a colon and Base64-encodes the result, as HTTP Basic
     * authentication expects. For example, username "k" with an empty password gives "Basic azo=".
     */
    private static String createBasicAuthToken(String username,
                                               String password) {
        String credentials = username + ":" + password;
        // NO_WRAP keeps line breaks out of the encoded value, because a line break would corrupt
        // the header for long credentials.
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        return "Basic " + base64EncodedCredentials;
    }

    /**
     * The stored auth key is the Basic username and the password is always empty, so the header
     * carries "key:" encoded.
     */
    public static String getBasicToken(Context context) {
        String api_key = SharedPrefHelper.getAuthKey(context);
        String password = "";

        return createBasicAuthToken(api_key, password);
    }

    /**
     * Parses the error body as a TransactionResponse and returns the first error's message only
     * when that error's code is 37003. In every other case it returns null: a different code, an
     * empty list, no error body, or any parse failure.
     */
    public static String getAuthorizationMessage(Response response) {
        String message = null;
        if (response.errorBody() != null) {
            try {
                Gson gson = new Gson();
                // A null error list or a null code throws here; the catch below swallows it and
                // leaves message null.
                TransactionResponse transactionResponse = gson.fromJson(response.errorBody().string(), TransactionResponse.class);
                if (transactionResponse.getErrors().size() > 0) {
                    Integer code = transactionResponse.getErrors().get(0).getCode();
                    if (code.intValue() == 37003) {
                        message = transactionResponse.getErrors().get(0).getMessage();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }

    /**
     * Each argument becomes a string property of the device body; a null argument is stored as a
     * JSON null.
     */
    public static JsonObject buildDeviceJson(String password, String email_address, String device_id) {
        JsonObject device = new JsonObject();
        device.addProperty("password", password);
        device.addProperty("email_address", email_address);
        device.addProperty("device_id", device_id);
        return device;
    }

    /**
     * The amount is added as a JSON number and the transaction id as a string.
     */
    public static JsonObject buildRefundJson(int amount, String transactionId) {
        JsonObject refund = new JsonObject();
        refund.addProperty("amount", amount);
        refund.addProperty("transaction_id", transactionId);
        return refund;
    }

    public static JsonObject buildCredentialRequestBody(String device_id) {
        JsonObject device = new JsonObject();
        device.addProperty("device_id", device_id);
        return device;
    }

    /**
     * Flattens a TransactionResult into a receipt body alongside the receipt type, its data, the
     * credential id and a description. The method and entry_mode fields are always empty strings.
     */
    public static JsonObject buildReceiptJson(String receiptType, String receiptData, TransactionResult transactionResult,
                                              String credentialId, String description) {
        JsonObject receiptJson = new JsonObject();
        receiptJson.addProperty("receipt_type", receiptType);
        receiptJson.addProperty("description", description);
        receiptJson.addProperty("receipt_data", receiptData);
        receiptJson.addProperty("credential_id", credentialId);

        JsonObject transaction = new JsonObject();
        transaction.addProperty("authorized_amount", transactionResult.getAuthorizedAmount());
        transaction.addProperty("auth_code", transactionResult.getAuthCode());
        transaction.addProperty("transaction_id", transactionResult.getTransactionId());
        transaction.addProperty("invoice_id", transactionResult.getInvoiceId());
        transaction.addProperty("transaction_group_id", transactionResult.getTransactionGroupId());
        transaction.addProperty("client_transaction_id", transactionResult.getClientTransactionId());
        transaction.addProperty("available_balance", transactionResult.getAvailableBalance());
        transaction.addProperty("method", "");
        transaction.addProperty("entry_mode", "");

        // toString() serializes the nested object, so the transaction field holds JSON text rather
        // than a nested object; the server receives a quoted string.
        receiptJson.addProperty("transaction", transaction.toString());

        return receiptJson;
    }

    /**
     * Builds a fixed SMS receipt with placeholder data; the returned object holds only
     * receipt_type and receipt_data.
     */
    public static JsonObject buildMockTextReceiptJson() {
        JsonObject receiptJson = new JsonObject();
        receiptJson.addProperty("receipt_type", Const.RECEIPT_SMS);
        receiptJson.addProperty("receipt_data", "5550100000");

        JsonObject transaction = new JsonObject();
        transaction.addProperty("authorized_amount", "100");
        transaction.addProperty("auth_code", "");
        transaction.addProperty("transaction_id", "");
        transaction.addProperty("invoice_id", "");
        transaction.addProperty("transaction_group_id", "");
        transaction.addProperty("client_transaction_id", "");
        transaction.addProperty("available_balance", "");
        transaction.addProperty("method", "");
        transaction.addProperty("entry_mode", "");

        return receiptJson;
    }

    /**
     * Expects a successful claim response. It follows the path merchant, then swipe_credentials,
     * then swipe_credential, and saves six values: api_key, base_url, client_version, password,
     * username and credential_id. These are the six that
     * SharedPrefHelper.containsIngenicoCredentials checks.
     */
    public static void handleCredentialResponse(Context context, Response<JsonElement> response) {
        // A null body, a missing object or a missing field throws here or below, and nothing is
        // caught. Because each value is saved as soon as it is read, a failure partway leaves the
        // earlier fields already stored.
        final JsonObject jsonObject = response.body().getAsJsonObject().getAsJsonObject("merchant").getAsJsonObject("swipe_credentials").getAsJsonObject("swipe_credential");

        String api_key = jsonObject.getAsJsonPrimitive("api_key").getAsString();
        SharedPrefHelper.putIngenicoApiKey(context, api_key);

        String base_url = jsonObject.getAsJsonPrimitive("base_url").getAsString();
        SharedPrefHelper.putIngenicoBaseUrl(context, base_url);

        String client_version = jsonObject.getAsJsonPrimitive("client_version").getAsString();
        SharedPrefHelper.putIngenicoClientVersion(context, client_version);

        String inGenPassword = jsonObject.getAsJsonPrimitive("password").getAsString();
        SharedPrefHelper.putIngenicoPassword(context, inGenPassword);

        String inGenUsername = jsonObject.getAsJsonPrimitive("username").getAsString();
        SharedPrefHelper.putIngenicoUsername(context, inGenUsername);

        String credential_id = jsonObject.getAsJsonPrimitive("credential_id").getAsString();
        SharedPrefHelper.putCredentialId(context, credential_id);
    }

    /**
     * Joins every error message from the error body, parsed as an AuthResponse, with a space after
     * each. For example, errors "Bad email" and "Locked" give "Bad email Locked ".
     */
    public static String handleErrorResponse(Response response) {
        String message = "There was an error please try again.";
        if (response.errorBody() != null) {
            try {
                String errorJson = response.errorBody().string();
                Gson gson = new Gson();
                AuthResponse authResponse = gson.fromJson(errorJson, AuthResponse.class);
                List<com.brisario.model.user.Error> errors = authResponse.getErrors();
                // The generic text survives when there is no error body, the list is empty, the
                // list is missing or parsing throws; exceptions are swallowed.
                if (errors.size() > 0) {
                    message = "";
                    for (int i = 0; i < errors.size(); i++) {
                        message += errors.get(i).getMessage() + " ";
                    }
                }
            } catch (Exception e) {
            }
        }
        return message;
    }

    /**
     * Reads merchant_id from the errors in the error body.
     */
    public static String getMerchantIdFromResponse(Response response) {
        String merchantId = Const.MERCHANT_DEFAULT;
        if (response.errorBody() != null) {
            try {
                String errorJson = response.errorBody().string();
                Gson gson = new Gson();
                AuthResponse authResponse = gson.fromJson(errorJson, AuthResponse.class);
                List<com.brisario.model.user.Error> errors = authResponse.getErrors();
                if (errors.size() > 0) {
                    merchantId = "";
                    for (int i = 0; i < errors.size(); i++) {
                        // Each pass overwrites the previous value, so the last error's merchant_id
                        // wins, and it may be null. Without an error body, with an empty list, or
                        // on a parse failure, the Const default comes back.
                        merchantId = errors.get(i).getMerchant_id();
                    }
                }
            } catch (Exception e) {
            }
        }
        return merchantId;
    }

    /**
     * Same parsing as handleErrorResponse, but it returns null instead of a generic message when
     * there is no body, no errors, or parsing fails.
     */
    public static String handleReceiptErrorResponse(Response response) {
        String message = null;
        try {
            if (response.errorBody() != null) {
                String errorJson = response.errorBody().string();
                Gson gson = new Gson();
                AuthResponse authResponse = gson.fromJson(errorJson, AuthResponse.class);
                List<com.brisario.model.user.Error> errors = authResponse.getErrors();
                if (errors.size() > 0) {
                    message = "";
                    for (int i = 0; i < errors.size(); i++) {
                        message += errors.get(i).getMessage() + " ";
                    }
                }

            }
        } catch (Exception e) {
        }
        return message;
    }
}
