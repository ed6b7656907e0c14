package com.E.L.I.lab.dev3939.andapps079;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from themes. */
public class ThemeUtils {

    /** The theme resource an attribute of the context's theme points at, or 0. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme built from a theme resource. */
    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's colorPrimary. */
    public static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, android.support.v7.appcompat.R.attr.colorPrimary, 0);
    }

    /** The theme's colorAccent, or the fallback. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return color(theme, android.support.v7.appcompat.R.attr.colorAccent, fallback);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
