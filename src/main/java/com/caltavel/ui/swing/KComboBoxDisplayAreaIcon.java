/*
 * Paints a combo box's display area as a shape with rounded left corners, sized from the component
 * minus its insets rather than from the icon size. A shadow outline one pixel lower is stroked
 * first. The shape is then filled with a gradient, and a highlight wedge is laid over its upper
 * half. Last come the outline and a bottom line.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.UIResource;

public class KComboBoxDisplayAreaIcon implements Icon, UIResource, Serializable{
    private static final int INDENT = 4;
    private static final int CORNER_RADIUS = 10;
    /**
     * Both gradients are cached in static fields on the first paint, built for that component's
     * height, and every instance reuses them afterwards at any height.
     */
    private static GradientPaint backgroundGradient;
    private static GradientPaint highlightGradient;
    private static KBorder border = new KBorder(true, true, true, true);
    
    public KComboBoxDisplayAreaIcon() {
    }
    
    /**
     * Reports zero width and height; paintIcon measures the component itself instead.
     */
    public int getIconWidth() {
        return 0;
    }
    
    public int getIconHeight() {
        return 0;
    }
    
    public void paintIcon(Component c, Graphics g, int x, int y) {
        JComponent jc = (JComponent)c;

        // Two extra pixels come off the inner width. For example, a component 120 wide with insets
        // of 2 on each side gives width 114 and, at x = 0, adjustedWidth 113.
        int width = jc.getWidth() - jc.getInsets().left - jc.getInsets().right - 2;
        int height = c.getHeight() - jc.getInsets().bottom - jc.getInsets().top;
        int middle = height / 2 - 1;
        int offsetY = 1;

        if (backgroundGradient == null || highlightGradient == null) {
            backgroundGradient = KGradientFactory.getComboBoxCellGradient(height);
            highlightGradient = KGradientFactory.getComboBoxCellHighlightGradient(height);
        }
        Graphics2D g2d = Tools.getConfiguredGraphics2D(g);
        GeneralPath oddShape = new GeneralPath();

        // At x = 0, y = 0 and height 20: ajustedHeight is 19. The top-left curve runs from (5,0)
        // to (0,5) with control points (2,0) and (0,2). curveTwoStartPoint is 14, and the
        // bottom-left curve ends at (5,19).
        int adjustedWidth = x + width - 1;
        int ajustedHeight = y + height - offsetY;
        int curveOneStartPoint = x + 5;
        int curveOneEndPoint = y + 5;
        int curveOneAnchorPointOne = x + (INDENT / 2);
        int curveOneAnchorPointTwo = y + (INDENT / 2);
        int curveTwoStartPoint = ajustedHeight - curveOneEndPoint;
        int curveTwoEndPoint = curveOneStartPoint;
        int curveTwoAnchorPointOne = ajustedHeight - (INDENT / 2);
        int curveTwoAnchorPointTwo = curveOneAnchorPointOne;
        
        // The shadow copy starts at the right end and runs left, with every y shifted down by
        // offsetY.
        oddShape.moveTo(x + adjustedWidth, y + offsetY);
        oddShape.lineTo(curveOneStartPoint, y + offsetY);
        oddShape.curveTo(curveOneAnchorPointOne, y + offsetY,
                         x, curveOneAnchorPointTwo + offsetY,
                         x, curveOneEndPoint + offsetY);
        oddShape.lineTo(x, curveTwoStartPoint + offsetY);
        oddShape.curveTo(x, curveTwoAnchorPointOne + offsetY,
                         curveTwoAnchorPointTwo, ajustedHeight + offsetY,
                         curveTwoEndPoint, ajustedHeight + offsetY);
        oddShape.lineTo(adjustedWidth, ajustedHeight + offsetY);

        g2d.setStroke(new BasicStroke(1.0f));
        g2d.setColor(KColor.BUTTON_BORDER_COLOR_ONE); 
        g2d.draw(oddShape);

        oddShape.reset();
        // The fill path starts three pixels left of the shadow path's start, and fill closes it
        // back there from the bottom-right end.
        oddShape.moveTo(x + adjustedWidth-3, y);
        oddShape.lineTo(curveOneStartPoint, y);
        oddShape.curveTo(curveOneAnchorPointOne, y,
                         x, curveOneAnchorPointTwo,
                         x, curveOneEndPoint);
        oddShape.lineTo(x, curveTwoStartPoint + offsetY);
        oddShape.curveTo(x, curveTwoAnchorPointOne,
                         curveTwoAnchorPointTwo, ajustedHeight,
                         curveTwoEndPoint, ajustedHeight);
        oddShape.lineTo(adjustedWidth, ajustedHeight);
        g2d.setPaint(backgroundGradient);
        g2d.fill(oddShape);
        
        g2d.setPaint(highlightGradient);
        GeneralPath oddShape2 = new GeneralPath();
        // The wedge starts one pixel left of x at the top, slants in by INDENT down to middle,
        // then runs right and back up to the top.
        oddShape2.moveTo(x - 1,y);
        oddShape2.lineTo(x + INDENT, y + middle);
        oddShape2.lineTo(x + width - 1, y + middle);
        oddShape2.lineTo(x + width - 1, y);
        g2d.fill(oddShape2);
        
        g2d.setColor(KColor.COMPONENT_BORDER_COLOR);
        g2d.draw(oddShape);
        g2d.setColor(KColor.BUTTON_BORDER_COLOR_TWO);
        // At x = 0 with adjustedWidth 113, the bottom line runs from 5 to 108.
        g2d.drawLine(curveOneStartPoint, ajustedHeight, (adjustedWidth - curveOneStartPoint), ajustedHeight);
    }
}
