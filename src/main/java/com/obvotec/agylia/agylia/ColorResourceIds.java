/*
 * Holds one public int constant, COLOR_PRIMARY, for other code to reference by name.
 */
package com.obvotec.agylia.agylia;

public final class ColorResourceIds {
    public static final int COLOR_PRIMARY = 2131820547;
}
