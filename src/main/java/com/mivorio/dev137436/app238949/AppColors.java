package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's own colours and name.
 */
public class AppColors {

    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : -1;
    }

    /**
     * The app's name, which share texts use when no track can be named; the colour is not part of
     * it.
     */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
