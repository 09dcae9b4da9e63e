/*
 * Money helpers. One turns a string of cents into a dollar display string with thousands
 * separators; the other rounds a double to a given number of decimal places.
 */
package com.brisario.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class MoneyUtil {
    public static String buildDisplayableAmount(String currentAmount) {
        String displayAmount = currentAmount;
        // Left-pads to at least three digits so that one whole-dollar digit always comes before
        // the two cent digits. For example "5" becomes "005" and then "$0.05", and "123456"
        // becomes "1234.56" and then "$1,234.56".
        if (currentAmount.length() < 3) {
            int zerosNeeded = 3 - currentAmount.length();
            for (int i = 0; i < zerosNeeded; i++) {
                displayAmount = "0" + displayAmount;
            }
        }

        int displayAmountLength = displayAmount.length();
        String amount = displayAmount.substring(0, displayAmountLength - 2) + "." + displayAmount.substring(displayAmountLength - 2, displayAmountLength);
        // An empty input pads to "000" and returns "$0.00"; input with non-digits makes
        // parseDouble throw a NumberFormatException.
        if (!displayAmount.equals("000")) {
            double doub = Double.parseDouble(amount);
            DecimalFormat formatter = new DecimalFormat("#,##0.00");
            amount = formatter.format(doub);
        }

        return "$" + amount;
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value and
        // not the decimal text. For example, round(1.005, 2) gives 1.0 because 1.005 is stored
        // slightly below itself. Negative places throw above.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
