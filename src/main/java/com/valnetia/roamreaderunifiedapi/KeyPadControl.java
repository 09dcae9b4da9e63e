package com.valnetia.roamreaderunifiedapi;

/**
 * Control of a reader's keypad; readers without one return null for it.
 */
public interface KeyPadControl {
}
