/*
 * Holds two public int constants, STATE_FIRST and STATE_SECOND, valued 1 and 2.
 */
package com.obvotec.agylia.agylia;

public class StatusCodes {
    public static final int STATE_FIRST = 1;
    public static final int STATE_SECOND = 2;
}
