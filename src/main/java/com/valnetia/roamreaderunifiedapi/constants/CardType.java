package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How the card was read.
 */
public enum CardType {
    /**
     * Only magnetic stripe reads exist; the value sits under Parameter.CardType.
     */
    MagneticStripe
}
