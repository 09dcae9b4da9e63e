package com.brisario.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Theme-aware resource lookups that work on every API level the app supports.
 */
public class ResourceUtil {

    /**
     * ContextCompat uses the theme-aware call on newer APIs and the older lookup otherwise.
     */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }
}
