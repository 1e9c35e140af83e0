package app.download;

import android.graphics.Color;

import kotlin.jvm.internal.Intrinsics;

public final class ColorParser {
    public static final ColorParser INSTANCE = new ColorParser();

    private ColorParser() {
    }

    /**
     * Takes "#RRGGBBAA" and moves alpha to the front, because Color.parseColor expects
     * "#AARRGGBB". Example: "#11223344" becomes "#44112233". Any other length goes through
     * unchanged.
     */
    public final int parseColor(String rgbaString) {
        Intrinsics.checkNotNullParameter(rgbaString, "rgbaString");
        if (rgbaString.length() == 9) {
            String substring = rgbaString.substring(7, 9);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
            String substring2 = rgbaString.substring(1, 7);
            Intrinsics.checkNotNullExpressionValue(substring2, "this as java.lang.String…ing(startIndex, endIndex)");
            rgbaString = '#' + substring + substring2;
        }
        return Color.parseColor(rgbaString);
    }
}
