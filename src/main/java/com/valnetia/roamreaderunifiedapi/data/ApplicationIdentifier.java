package com.valnetia.roamreaderunifiedapi.data;

/**
 * An EMV application on a card, offered for selection during a transaction.
 */
public class ApplicationIdentifier {
}
