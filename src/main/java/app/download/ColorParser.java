/*
 * Converts a color string to an Android color int, accepting #RRGGBBAA by moving the alpha pair to
 * the front before parsing.
 */
package app.download;

import android.graphics.Color;

import kotlin.jvm.internal.Intrinsics;

public final class ColorParser {
    public static final ColorParser INSTANCE = new ColorParser();

    private ColorParser() {
    }

    public final int parseColor(String rgbaString) {
        Intrinsics.checkNotNullParameter(rgbaString, "rgbaString");
        // Example: "#11223380" becomes "#80112233". Strings of any other length go to
        // Color.parseColor unchanged.
        if (rgbaString.length() == 9) {
            String alpha = rgbaString.substring(7, 9);
            String rgb = rgbaString.substring(1, 7);
            rgbaString = '#' + alpha + rgb;
        }
        return Color.parseColor(rgbaString);
    }
}
