package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;

import java.util.List;

/**
 * Request for a credit sale with card data entered by hand.
 */
public class KeyedCardSaleTransactionRequest {
    private final Card card;
    private final Amount amount;
    private final List<String> products;
    private final String longitude;
    private final String latitude;
    private final String clientTransactionId;

    /**
     * @param products            names of the products sold, sent as the transaction description; may be null or empty
     * @param clientTransactionId the caller's own reference; null lets the SDK choose one
     */
    public KeyedCardSaleTransactionRequest(Card card, Amount amount, List<String> products, String longitude, String latitude, String clientTransactionId) {
        // Fields are stored as given, with no null checks, and card is not checked to be Keyed.
        // products is not copied, so later changes to the caller's list show through getProducts.
        this.card = card;
        this.amount = amount;
        this.products = products;
        this.longitude = longitude;
        this.latitude = latitude;
        this.clientTransactionId = clientTransactionId;
    }

    public Card getCard() {
        return card;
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
