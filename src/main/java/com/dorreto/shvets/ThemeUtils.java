package com.dorreto.shvets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and style references from the context's theme and from a style of its own.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme attribute attr holds, or 0 (transparent) if it holds none. */
    public static int getAttributeColor(Context context, int attr) {
        // A one-element attribute array, so index 0 below is attr.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally, so the pooled array goes back even when getColor throws.
            a.recycle();
        }
    }

    /** The resource id that the theme attribute attr refers to, or 0 if it is not set. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** A theme holding only the style styleRes (and the styles it inherits from). */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets this style override values already in the theme; the theme is new, so it
        // holds nothing else.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The style's android:textColorPrimary, or black if the style sets none. */
    public static int getActiveColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The style's android:textColorSecondary, or fallback if the style sets none. */
    public static int getInactiveColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // Resolved against the given theme, not the context's, so only that style and its parents
        // decide.
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
