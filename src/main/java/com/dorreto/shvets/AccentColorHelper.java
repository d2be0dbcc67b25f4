package com.dorreto.shvets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The theme's accent colour and a display name for a colour.
 */
public final class AccentColorHelper {

    private AccentColorHelper() {
    }

    /** The theme's android:colorAccent. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttributeColor(context, android.R.attr.colorAccent);
    }

    /**
     * The name of the colour in R.array.accent_color_names nearest to color (alpha ignored), or
     * its #RRGGBB form if no names are listed.
     */
    public static String getDisplayName(Context context, int color) {
        // The name and value arrays are matched by index, so the nth name belongs to the nth
        // colour.
        String[] names = context.getResources().getStringArray(R.array.accent_color_names);
        TypedArray values = context.getResources().obtainTypedArray(R.array.accent_color_values);
        try {
            String name = null;
            long bestDistance = Long.MAX_VALUE;
            // Only indexes present in both arrays are compared. If either array is empty, no name
            // is picked and the hex form is used.
            int count = Math.min(names.length, values.length());
            for (int i = 0; i < count; i++) {
                int named = values.getColor(i, 0);
                long dr = Color.red(named) - Color.red(color);
                long dg = Color.green(named) - Color.green(color);
                long db = Color.blue(named) - Color.blue(color);
                // This is the squared RGB distance. For example, 0xFF0000 against 0xFE0102 gives 1
                // + 1 + 4 = 6.
                long distance = dr * dr + dg * dg + db * db;
                // The comparison is strict, so on a tie the earlier name in the array wins.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    name = names[i];
                }
            }

            if (name == null) {
                // The mask drops alpha, so 0x80FF8800 gives "#FF8800".
                name = String.format("#%06X", color & 0xFFFFFF);
            }
            return name;
        } finally {
            // Recycling happens in finally, so the TypedArray is released even if reading a colour
            // throws.
            values.recycle();
        }
    }
}
