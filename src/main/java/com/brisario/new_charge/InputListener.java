/*
 * Callback through which ChargeInputLayout reports each pressed key as one Integer.
 */
package com.brisario.new_charge;

public interface InputListener {

    void onInputSelected(Integer value);
}
