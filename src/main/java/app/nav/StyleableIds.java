/*
 * Integer constants used as styleable indices and attribute id arrays. Every index constant here
 * is 0.
 */
package app.nav;

public final class StyleableIds {
    public static final int SPAN_INDEX = 0;
    public static final int SPAN_COUNT = 0;
    public static final int SPAN_SIZE = 0;
    public static final int[] ATTRS_LIST = {16842755};
    public static final int[] ATTRS_ITEM = {16842755};
    public static final int[] ATTRS_FRAME = {2130968872};
}
