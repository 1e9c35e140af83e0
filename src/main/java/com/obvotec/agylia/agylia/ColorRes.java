/*
 * Holds R.color resource ids under constant names, one field per colour. They are ids, not colour
 * values, so a caller resolves each through the resources, for example with
 * ContextCompat.getColor, before drawing with it. Fields with similar names, such as
 * buttonDisabled and button_disabled_background, are separate resources.
 */
package com.obvotec.agylia.agylia;

/**
 * Colours, by the names the code uses.
 */
public final class ColorRes {
    public static final int activeText = R.color.activeText;
    public static final int buttonBackground = R.color.buttonBackground;
    public static final int buttonDisabled = R.color.buttonDisabled;
    public static final int buttonEnabled = R.color.buttonEnabled;
    public static final int button_disabled_background = R.color.button_disabled_background;
    public static final int button_disabled_text = R.color.button_disabled_text;
    public static final int button_enabled_background = R.color.button_enabled_background;
    public static final int button_enabled_text = R.color.button_enabled_text;
    public static final int disabledText = R.color.disabledText;
    public static final int enabledText = R.color.enabledText;
    public static final int hint_text = R.color.hint_text;
    public static final int inactiveText = R.color.inactiveText;
}
