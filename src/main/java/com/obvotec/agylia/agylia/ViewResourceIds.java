/*
 * Holds one public int constant, LAYOUT_MAIN, for other code to reference.
 */
package com.obvotec.agylia.agylia;

public final class ViewResourceIds{
    public static final int LAYOUT_MAIN = 2130969176;
}
