/*
 * Holds a single view id constant as a fixed resource integer.
 */
package app.nav;

public final class ViewIds {
    public static final int viewId = 2131362342;
}
