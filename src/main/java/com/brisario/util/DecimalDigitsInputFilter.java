package com.brisario.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps an amount field to digits with at most one '.' and the given number of digits after it,
 * e.g. with 2, "12.34" is accepted and typing a third decimal is dropped.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsAfterPoint) {
        // Both parts are optional, so "", "." and "5." all match. With 0 digits allowed, "12." is
        // still accepted.
        mPattern = Pattern.compile("[0-9]*(\\.[0-9]{0," + digitsAfterPoint + "})?");
    }

    /**
     * Checks the text the edit would produce; null keeps the edit, "" drops it.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the whole field after the edit. For example, typing "3" at the end of "1.2"
        // gives "1.23".
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return mPattern.matcher(result).matches() ? null : "";
    }
}
