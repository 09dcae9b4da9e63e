/*
 * Holds hand-typed card fields for the keyed request types. The constructor stores each value
 * exactly as passed, with no format, length or null checks, and no field can change after
 * construction.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;

/**
 * Card data entered by hand for keyed transactions.
 */
public class Card {
    private final String number;
    private final String expiration;
    private final String zip;
    private final String cvv;
    private final POSEntryMode posEntryMode;

    /**
     * @param expiration expiry date as MMYY
     */
    public Card(String number, String expiration, String zip, String cvv, POSEntryMode posEntryMode) {
        this.number = number;
        this.expiration = expiration;
        this.zip = zip;
        this.cvv = cvv;
        this.posEntryMode = posEntryMode;
    }

    public String getNumber() {
        return number;
    }

    /**
     * No MMYY format or length check runs here, so any string passed in comes back unchanged.
     */
    public String getExpiration() {
        return expiration;
    }

    public String getZip() {
        return zip;
    }

    public String getCvv() {
        return cvv;
    }

    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }
}
