package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * An icon that paints nothing and only takes up its size, so that items with and without icons
 * line up.
 */
public class KEmptyIcon implements Icon, UIResource, Serializable {

    /**
     * Built once when the class loads. The Dimension is kept by reference, so a change to
     * MENU_ITEM_ICON_SIZE changes this icon's reported size too.
     */
    private static final KEmptyIcon kEmptyIcon = new KEmptyIcon(KAbstractButtonIcon.MENU_ITEM_ICON_SIZE);

    private Dimension size;

    public KEmptyIcon(Dimension size) {
        this.size = size;
    }

    /**
     * The shared empty icon of a menu item's size.
     */
    public static KEmptyIcon getIcon() {
        return kEmptyIcon;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    public int getIconWidth() {
        return size.width;
    }

    public int getIconHeight() {
        return size.height;
    }
}
