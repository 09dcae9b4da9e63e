package com.alnolix.mpos.sdk.constants;

/**
 * How the card data entered the point of sale.
 */
public enum POSEntryMode {
    /**
     * Keyed means card data typed in by hand, as Card holds; Swipe means read from the stripe.
     */
    Keyed,
    Swipe
}
