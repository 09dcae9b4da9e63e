package com.valnetia.roamreaderunifiedapi;

/**
 * Control of a reader's display; readers without one return null for it.
 */
public interface DisplayControl {
}
