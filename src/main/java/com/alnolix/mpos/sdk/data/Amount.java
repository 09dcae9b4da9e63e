package com.alnolix.mpos.sdk.data;

/**
 * An amount of money: a currency code and a total in the currency's minor unit (cents).
 */
public class Amount {
    private final String currency;
    private final Integer total;

    /**
     * total is in minor units, so 12.50 in a two-decimal currency is 1250.
     */
    public Amount(String currency, Integer total) {
        this.currency = currency;
        this.total = total;
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getTotal() {
        return total;
    }
}
