/*
 * Lays out panels of fixed-size boxes with the two custom layouts and compares preferred sizes and
 * child bounds with hand-worked values. VerticalFlowLayout stacks the visible children in a column
 * that is stretched to the inner width and placed by its alignment. HorizontalFlowLayout lines the
 * children up in a row that is stretched to the full height.
 */
package com.caltavel.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

public class FlowLayoutTest {

    @Test
    public void verticalStacksFullWidthRowsWithGaps() {
        JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 2, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        JComponent a = box(40, 10), b = box(60, 20), hidden = box(99, 99);
        hidden.setVisible(false);
        panel.add(a);
        panel.add(hidden);
        panel.add(b);
        // Width is the widest child 60, plus a horizontal gap of 2 on each side, plus border 1 +
        // 1, giving 66. Height is 10, plus one vertical gap of 5, plus 20, plus border 2, giving
        // 37. The hidden box counts in neither.
        assertEquals(new Dimension(60 + 4 + 2, 10 + 5 + 20 + 2), panel.getPreferredSize());

        panel.setSize(100, 200);
        panel.doLayout();
        // x is border 1 plus gap 2, which is 3, and the width is 100 − 2 − 4 = 94. b starts at 1 +
        // 10 + 5 = 16.
        assertEquals(new Rectangle(3, 1, 94, 10), a.getBounds());
        assertEquals(new Rectangle(3, 16, 94, 20), b.getBounds());
    }

    @Test
    public void verticalAlignsTheColumnInExtraHeight() {
        // CENTER halves the free height 110 − 10 = 100, giving y 50. BOTTOM then puts the box at
        // 110 − 10 = 100.
        JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.CENTER));
        JComponent a = box(10, 10);
        panel.add(a);
        panel.setSize(50, 110);
        panel.doLayout();
        assertEquals(50, a.getY());

        panel.setLayout(new VerticalFlowLayout(VerticalFlowLayout.BOTTOM));
        panel.doLayout();
        assertEquals(100, a.getY());
    }

    @Test
    public void horizontalLinesUpFullHeightColumns() {
        JPanel panel = new JPanel(new HorizontalFlowLayout(4));
        JComponent a = box(30, 10), b = box(20, 25);
        panel.add(a);
        panel.add(b);
        // The width is 30 + gap 4 + 20 = 54 and the height is that of the taller box. After layout
        // both boxes fill the height 40, and b starts at 30 + 4 = 34.
        assertEquals(new Dimension(54, 25), panel.getPreferredSize());

        panel.setSize(200, 40);
        panel.doLayout();
        assertEquals(new Rectangle(0, 0, 30, 40), a.getBounds());
        assertEquals(new Rectangle(34, 0, 20, 40), b.getBounds());
    }

    private static JComponent box(int w, int h) {
        JPanel box = new JPanel();
        box.setPreferredSize(new Dimension(w, h));
        return box;
    }
}
