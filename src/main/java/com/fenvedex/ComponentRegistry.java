package com.fenvedex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;

import javax.swing.JComponent;

/**
 * A display style of the explorer (font and colors) for one kind of component, such as the
 * simple fields of the browser or the table headers. Kept in the configuration (AppContext).
 */
public final class ComponentRegistry implements Serializable {

    private final String name;
    private Color background;
    private Color foreground;
    private Font font;
    /** Whether the background color is painted (components are made opaque). */
    private boolean opaque;

    public ComponentRegistry(String name, Color background, Color foreground, boolean opaque) {
        this.name = name;
        this.background = background;
        this.foreground = foreground;
        this.opaque = opaque;
        // The font is not a constructor argument: every style starts with the default font until
        // setFont changes it.
        this.font = ComponentBinder.getDefaultFont();
    }

    public String getName() {
        return name;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    /**
     * Gives the component this style's font and colors; a null component is ignored.
     */
    public void applyTo(Component component) {
        if (component == null) return;
        component.setFont(font);
        component.setForeground(foreground);
        component.setBackground(background);
        // Opacity is only ever turned on. A component that is already opaque stays opaque when
        // this style is not, and components that are not JComponents get no opacity change.
        if (opaque && component instanceof JComponent) {
            ((JComponent) component).setOpaque(true);
        }
    }

    /**
     * Lists that show styles through toString display the style name.
     */
    public String toString() {
        return name;
    }
}
