package com.alnolix.mpos.sdk.utils;

import java.util.Collection;

/**
 * Argument checks for the public API; each one throws IllegalArgumentException when it fails.
 */
public class InputParameterValidation {

    /**
     * Private, so the class is used only through its static checks.
     */
    private InputParameterValidation() {
    }

    public static void requiresNonNull(Object parameter, String message) throws IllegalArgumentException {
        if (parameter == null)
            throw new IllegalArgumentException(message);
    }

    /**
     * null counts as empty, so a single call rejects both.
     */
    public static void requiresNonEmpty(Collection<?> parameter) throws IllegalArgumentException {
        if (parameter == null || parameter.isEmpty())
            throw new IllegalArgumentException("collection cannot be empty");
    }
}
