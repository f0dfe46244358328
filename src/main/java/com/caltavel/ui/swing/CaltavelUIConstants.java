package com.caltavel.ui.swing;

import java.awt.Dimension;

/**
 * This interface provides some common constants used in this
 * look and feel. It is put here in one place so that all pluggable
 * pieces of this look and feel can refer to these constants
 * without repeating their values over and over again.
 */

public interface CaltavelUIConstants
{

    /**
     * This key is used to retrieve the current armed menu
     * item component ui.
     */
    public static final String MENU_ARMED_MENU_ITEM_COMPONENT_UI =
            "Menu.armedMenuItemComponetUI";


    /**
     * Key that will be used to access the boolean property
     * of corresponding component UI which indicates whether
     * the component is flashing or not.
     */
    public static final String MENU_ITEM_IS_FLASHING =
            "MenuItem.isFlashing";


    /*Height of Auxiliar Toolbar Buttons*/
    public static final int AUX_TOOLBAR_BUTTON_HEIGHT = 18;

    /*Height of of the icon in a Big Button*/
    public static final int MAIN_TOOLBAR_ICON_HEIGHT_LARGE = 18;

    /**
     * Size of the check, radio and arrow menu item icons.
     */
    public static final Dimension MENU_ITEM_ICON_SIZE =
            new Dimension(12, 12);

    /**
     * Sizes for icons used in this look and feel
     */
    public static final Dimension TINY_ICON_SIZE = new Dimension(8, 8);
    public static final Dimension SMALL_ICON_SIZE = new Dimension(18, 18);
    public static final Dimension LARGE_ICON_SIZE = new Dimension(22, 22);

    /**
     * Thickness of borders.
     */
    public static final int THICK_BORDER_SIZE = 2;
    /**
     * Border thickness in pixels; thick is twice thin.
     */
    public static final int THIN_BORDER_SIZE = 1;

    /**
     * Radius of round corners.
     */
    public static final int CORNER_RADIUS = 2;

    /**
     * Thickness for focus.
     */
    public static final int FOCUS_BORDER_WIDTH = 2;

    /**
     * constans for "toolbar buttons"
     */

    public static final int ICON_TEXT = 0;
    public static final int TEXT_ONLY = 1;
    public static final int ICON_ONLY = 2;
}
