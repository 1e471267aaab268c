package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and sizes from the app's themes.
 */
public class ThemeUtils {

    /**
     * Width of the screen the default column counts are made for, 360dp.
     */
    private static final float REFERENCE_WIDTH_DP = 360f;

    /**
     * The resource a theme attribute points at, or 0 when the theme doesn't set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = array.getColor(0, 0xFF000000);
        array.recycle();
        return color;
    }

    /**
     * The colour at the theme's alpha for secondary content.
     */
    public static int getTintedColor(Context themed, int color) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }

    /**
     * The app's grids fit their column count to the screen width.
     */
    public static boolean usesAdaptiveColumns(Context context) {
        return true;
    }

    public static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
