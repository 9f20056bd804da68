package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the toolbar theme overlay of the screens: the overlay's id, a context themed with it and
 * the colours the music controls are tinted with.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of active icons and text on the toolbar. */
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of inactive icons; the active colour when the theme has no secondary text colour. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true))
            return activeColor;
        return resolveColor(themed, android.R.attr.textColorSecondary);
    }

    /** The colour the attribute holds, or the default colour of the colour list it points at. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.resourceId != 0)
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        return value.data;
    }
}
