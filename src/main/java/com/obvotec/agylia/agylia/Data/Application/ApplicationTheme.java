/*
 * The app's theme colour as text. hasPrimaryColor treats null and empty text alike as no colour,
 * and getPrimaryColorInt then returns null instead of parsing.
 */
package com.obvotec.agylia.agylia.Data.Application;

import app.download.ColorParser;

public class ApplicationTheme {
    private String primaryColor;

    public String getPrimaryColor() {
        return primaryColor;
    }

    public boolean hasPrimaryColor() {
        return primaryColor != null && !primaryColor.isEmpty();
    }

    public Integer getPrimaryColorInt() {
        return hasPrimaryColor() ? ColorParser.INSTANCE.parseColor(primaryColor) : null;
    }
}
