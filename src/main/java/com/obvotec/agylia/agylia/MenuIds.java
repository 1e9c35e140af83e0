package com.obvotec.agylia.agylia;

/**
 * Menus, by the names the code uses.
 */
public final class MenuIds {
    /**
     * The same id as R.menu.approval_menu; renaming the menu file means changing this line too.
     */
    public static final int approval_menu = R.menu.approval_menu;
}
