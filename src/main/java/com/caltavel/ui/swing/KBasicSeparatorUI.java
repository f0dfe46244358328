package com.caltavel.ui.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * Separator UI that draws a single line in the component's foreground
 * color, inset by a few pixels at both ends. One shared instance is
 * used for all separators.
 *
 * @see JSeparator
 */

public class KBasicSeparatorUI extends BasicSeparatorUI {
	
    /**
     * One shared, stateless instance serves every separator.
     */
    private static KBasicSeparatorUI kBasicSeparatorUI = new KBasicSeparatorUI();
    
    public static ComponentUI createUI(JComponent c) {
	    return kBasicSeparatorUI;
	}

    public void paint(Graphics g, JComponent c) {
	    super.paint(g, c);
	    Dimension s = c.getSize();

        if (((JSeparator)c).getOrientation() == JSeparator.VERTICAL) {
            g.setColor(c.getForeground());
            // The line is inset by 3 pixels at the start and 4 at the end; a 20 pixel tall
            // separator gets a line from 3 to 16.
            g.drawLine(0,3,0,(s.height-4));
        } else {
                g.setColor(c.getForeground());
                g.drawLine(3,0,(s.width-4),0);
        }
    }

    /**
     * Installs the UI for the component.
     * @param c the separator
     */
    public void installUI(JComponent c) {
        super.installUI(c);
        Tools.print("A Component Just Requested a SeparatorUI. Take A Look.");
    }
}
