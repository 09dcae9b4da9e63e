package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.data.Amount;

import java.util.List;

/**
 * Request for a cash sale.
 */
public class CashSaleTransactionRequest {
    private final Amount amount;
    private final List<String> products;
    private final String longitude;
    private final String latitude;
    private final String clientTransactionId;

    /**
     * @param products            names of the products sold, sent as the transaction description; may be null or empty
     * @param clientTransactionId the caller's own reference; null lets the SDK choose one
     */
    public CashSaleTransactionRequest(Amount amount, List<String> products, String longitude, String latitude, String clientTransactionId) {
        // Fields are stored as given, and nothing here checks for null. products is not copied, so
        // later changes to the caller's list show through getProducts.
        this.amount = amount;
        this.products = products;
        this.longitude = longitude;
        this.latitude = latitude;
        this.clientTransactionId = clientTransactionId;
    }

    public Amount getAmount() {
        return amount;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getClientTransactionId() {
        return clientTransactionId;
    }
}
