package com.fenvirel.taylorlover;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and themes from the screen's theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the attribute holds in the context's theme; 0 when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The theme resource that the attribute names, e.g. R.attr.toolbar_theme; 0 when none. */
    public static int getToolbarThemeRes(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int res = values.getResourceId(0, 0);
        values.recycle();
        return res;
    }

    /** The context's theme with the given theme resource laid over it. */
    public static Resources.Theme getThemeFromRes(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour: what stands out on its background. */
    public static int getColorFromTheme(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The theme's secondary text colour, for controls at rest; the default when it has none. */
    public static int getTintFromTheme(Resources.Theme theme, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
