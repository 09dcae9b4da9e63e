/*
 * Single callback through which a back press is handed to the screen that implements it.
 */
package com.brisario;

public interface BackPressListener {
    void backPressed();
}
