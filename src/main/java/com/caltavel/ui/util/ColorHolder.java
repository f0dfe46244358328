package com.caltavel.ui.util;

import java.awt.Color;

/**
 * One colour of a swatch panel.
 */
public class ColorHolder {
    /**
     * Set only by the constructor, and nothing here checks it for null.
     */
    private Color color;

    public ColorHolder(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
