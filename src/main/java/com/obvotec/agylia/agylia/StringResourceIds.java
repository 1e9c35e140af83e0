/*
 * Holds three public int constants for other code to reference by name.
 */
package com.obvotec.agylia.agylia;

public final class StringResourceIds{
    public static final int STRING_FIRST = 2131951625;
    public static final int STRING_SECOND = 2131951900;
    public static final int STRING_THIRD = 2131952397;
}
