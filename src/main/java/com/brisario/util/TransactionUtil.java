/*
 * Converts card reader SDK transaction responses into the app's TransactionResult, supplies a
 * fixed placeholder result, and maps numeric response codes to text for display.
 */
package com.brisario.util;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.brisario.model.receipts.TransactionResult;

public class TransactionUtil {

    /**
     * Copies nine fields in the constructor's argument order. Several arguments are strings, so a
     * swapped pair would still compile but store values in the wrong fields. A null response
     * throws a NullPointerException.
     */
    public static TransactionResult setResponseToObject(TransactionResponse transactionResponse) {

        return new TransactionResult(
                transactionResponse.getAuthorizedAmount(),
                transactionResponse.getAuthCode(),
                transactionResponse.getTransactionId(),
                transactionResponse.getInvoiceId(),
                transactionResponse.getTransactionGroupId(),
                transactionResponse.getClientTransactionId(),
                transactionResponse.getClerkDisplay(),
                transactionResponse.getSequenceNumber(),
                transactionResponse.getAvailableBalance()
                );
    }

    /**
     * Fixed placeholder values in the same nine-argument order, built without any SDK response.
     */
    public static TransactionResult buildMockTransactionResult() {
        return new TransactionResult(123, "abc", "abc", "abc", "abc", "abc", "abc", "abc", 123);
    }


    /**
     * Maps each listed code to its message, with 0 meaning "Success". Codes 2012 and 4995 both
     * report an invalid session but with different text.
     */
    public static String getResponseCodeString(int responseCode) {
        String stringCode = "";
        switch (responseCode) {
            case 0:
                stringCode = "Success";
                break;

            case 1003:
                stringCode = "Database Error";

                break;

            case 2012:
                stringCode = "Invalid Session. Please login again.";

                break;

            case 4926:
                stringCode = "Transaction Refused Because Of Transaction With Pending Signature";

                break;

            case 4932:
                stringCode = "Transaction Reversal Card Removed Failed";
                break;

            case 4933:
                stringCode = "Transaction Reversal Card Removed Success";
                break;

            case 4934:
                stringCode = "Network Not Available";
                break;

            case 4936:
                stringCode = "Transaction Reversal Chip Decline  Failed";
                break;

            case 4937:
                stringCode = "Transaction Reversal Chip Decline Success";
                break;

            case 4940:
                stringCode = "Transaction Declined";
                break;

            case 4945:
                stringCode = "Transaction Cancelled";
                break;

            case 4983:
                stringCode = "Invalid Card Application";
                break;

            case 4991:
                stringCode = "Invalid Card";
                break;

            case 4995:
                stringCode = "Invalid Session.";
                break;

            case 5100:
                stringCode = "Decryption Error";
                break;

            case 6001:
                stringCode = "Payment Device Not Available";
                break;

            case 6002:
                stringCode = "Payment Device Timeouts";
                break;

            case 6003:
                stringCode = "Not Supported by Payment Device";
                break;

            case 6004:
                stringCode = "Payment Device Not Error";
                break;

            case 6005:
                stringCode = "Card Blocked";
                break;

            case 6006:
                stringCode = "Card Reader General Error";
                break;

            case 6007:
                stringCode = "Bad Card Swipe";
                break;

            case 6008:
                stringCode = "Application Blocked";
                break;

            case 6009:
                stringCode = "Card Not Accepted";
                break;

            case 6010:
                stringCode = "Battery Too Low";
                break;

            // Unlisted codes fall back to their decimal digits, for example 1234 gives "1234" and
            // -1 gives "-1", so the result is never empty.
            default:
                stringCode = String.valueOf(responseCode);
        }

        return stringCode;
    }
}
