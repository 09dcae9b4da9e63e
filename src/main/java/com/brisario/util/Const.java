/*
 * String constants shared by the utilities. They are the keys of the default SharedPreferences
 * values that SharedPrefHelper reads and writes, the receipt type values placed in receipt_type,
 * the fallback merchant id, a currency code and two chip card error codes.
 */
package com.brisario.util;

public class Const {
    public static final String PREF_IS_TEST_MODE = "is_test_mode";
    public static final String PREF_AUTH_KEY = "pref_auth_key";
    public static final String PREF_DEVICE_ID = "pref_device_id";
    public static final String PREF_EMAIL = "pref_email";

    public static final String PREF_INGENICO_USERNAME = "pref_username";
    public static final String PREF_INGENICO_PASSWORD = "pref_password";
    public static final String PREF_INGENICO_API_KEY = "pref_api_key";
    public static final String PREF_INGENICO_BASE_URL = "pref_base_url";
    public static final String PREF_INGENICO_CLIENT_VERSION = "pref_client_version";
    public static final String PREF_CRED_ID = "pref_cred_id";

    public static final String PAYMENT_SPRING_WEBSITE = "https://www.brisario.com";

    public static final String CHIP_CARD_ERROR_1 = "C00C";
    public static final String CHIP_CARD_ERROR_2 = "C00B";

    public static final String US_CURRENCY_CODE = "USD";

    /**
     * Returned by RestUtil.getMerchantIdFromResponse when there is no error body, the error list
     * is empty or parsing fails.
     */
    public static final String MERCHANT_DEFAULT = "abc";
    public static final String PREF_IS_INGEN_LOGGED_IN = "is_ingenico_logged_in";

    /**
     * Values for the receipt_type field of receipt JSON; RestUtil.buildMockTextReceiptJson uses
     * the SMS one.
     */
    public static final String RECEIPT_SMS = "sms";
    public static final String RECEIPT_EMAIL = "email";

    public static final String PREF_MERCHANT_ID = "pref_merchant_id";
}
