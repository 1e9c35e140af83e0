/*
 * Holds two public int constants, STYLE_FIRST and STYLE_SECOND, for reference.
 */
package com.obvotec.agylia.agylia;

public final class StyleResourceIds{
    public static final int STYLE_FIRST = 2132082688;
    public static final int STYLE_SECOND = 2132082689;
}
