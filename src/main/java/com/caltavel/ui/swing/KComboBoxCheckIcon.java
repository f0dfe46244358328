/*
 * Provides a check-mark icon whose size defaults to the menu item icon size and whose color
 * defaults to black. Painting is handed to KUtilities.drawMenuItemCheck with the current position,
 * size and color.
 */
package com.caltavel.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

public class KComboBoxCheckIcon implements Icon, UIResource, Serializable, SwingConstants {
    
    /**
     * A single shared instance is returned by getIcon, so calling setColor on it changes the color
     * for every caller that uses it.
     */
    private static final KComboBoxCheckIcon kComboBoxCheckIcon = new KComboBoxCheckIcon();
    
    private Dimension size;
    private Color color;

    public KComboBoxCheckIcon() {
        size = KAbstractMenuItemIcon.MENU_ITEM_ICON_SIZE;
        color = Color.black;
    }
    
    public KComboBoxCheckIcon(Dimension iconSize) {
        // Runs the default constructor first so the color is set to black, then replaces the
        // default size.
        this();
        size = iconSize;
    }
    
    public static KComboBoxCheckIcon getIcon() {
        return kComboBoxCheckIcon;
    }
    
    public int getIconWidth() {
        return size.width;
    }
    
    public int getIconHeight() {
        return size.height;
    }
    
    public void setColor(Color color) {
        this.color = color;
    }
    
    public void paintIcon(Component c, Graphics g, int x, int y){
        KUtilities.drawMenuItemCheck(g, x, y, getIconWidth(), getIconHeight(), color);
    }
}
