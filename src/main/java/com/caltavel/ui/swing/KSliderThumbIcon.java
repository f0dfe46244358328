/*
 * Paints the thumb of a JSlider, choosing its look from the slider's state. When ticks or labels
 * are shown, paintDefault fills a flat-topped shape with a pointed bottom, strokes its one-pixel
 * border and then lays a rounded highlight over the top. Otherwise painting goes to a lazily
 * created KRadioButtonIcon. iconSize and kOrientation are instance state that paintIcon updates
 * and that getIconShape and drawHighlight read, so paintDefault draws with whatever orientation
 * the last paintIcon call stored. Returning to the ticks case drops the radio icon and restores
 * the 16x18 default size.
 */
package com.caltavel.ui.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

import javax.swing.JSlider;
import javax.swing.SwingConstants;

public class KSliderThumbIcon {
    private static final int AJUST = 4;
    public static final int THICK_BORDER_SIZE = 2;
    public static final int THIN_BORDER_SIZE = 1;
    public static final int CORNER_RADIUS = 2;

    /**
     * Width 16 and height 18, the size used whenever the slider paints ticks or labels.
     */
    private static final Dimension defautIconSize = new Dimension(16, 18);
    /**
     * Non-null only while the slider is painted without ticks or labels; a non-null value also
     * tells paintIcon that iconSize has been replaced by the radio icon's size.
     */
    KRadioButtonIcon kRadioButtonIcon;
    /**
     * Orientation of the last slider painted; read by getIconShape and drawHighlight to pick the
     * taper point and the highlight's long side.
     */
    private int kOrientation;
    private Dimension iconSize = defautIconSize;

    public void setIconSize(Dimension size) {
        iconSize = size;
    }

    public Dimension getIconSize() {
        return iconSize;
    }

    public void paintIcon(Component c, Graphics g, int x, int y, int mouseState) {
        // Components that are not a JSlider fall through every branch, so nothing is painted for
        // them.
        final JSlider slider = (c instanceof JSlider) ? (JSlider) c : null;

        if (slider != null) {
            kOrientation = slider.getOrientation();

            if (slider.getPaintTicks() || slider.getPaintLabels()) {
                // Leaving the radio-icon mode puts the default size back before the shape is
                // measured from iconSize.
                if (kRadioButtonIcon != null) {
                    setIconSize(defautIconSize);
                    kRadioButtonIcon = null;
                }

                // Gradients span four pixels less than the icon, so the default height of 18 gives
                // gradients 14 pixels tall.
                int ajustedHeight = iconSize.height - 4;

                if (slider.isEnabled()) {
                    // Any mouse state other than MOUSE_PRESSED, including none, uses the normal
                    // gradients.
                    if (mouseState != MouseEvent.MOUSE_PRESSED) {
                        paintDefault((Graphics2D) g, x, y, iconSize.width, iconSize.height,
                                new Color(140, 115, 91),
                                KGradientFactory.getComboBoxArrowButtonGradient(ajustedHeight),
                                KGradientFactory.getComboBoxArrowButtonHighlightGradient(ajustedHeight));
                    } else {
                        paintDefault((Graphics2D) g, x, y, iconSize.width, iconSize.height,
                                new Color(140, 115, 91),
                                KGradientFactory.getSliderThumbPressedGradient(ajustedHeight),
                                KGradientFactory.getSliderThumbPressedHighlightGradient(ajustedHeight));
                    }
                } else {
                    // Disabled sliders get a different border colour and disabled gradients,
                    // whatever the mouse state.
                    paintDefault((Graphics2D) g, x, y, iconSize.width, iconSize.height,
                            KColor.BUTTON_BORDER_COLOR_ONE,
                            KGradientFactory.getComboBoxArrowButtonDisabledGradient(ajustedHeight),
                            KGradientFactory.getComboBoxArrowButtonHighlightDisabledGradient(ajustedHeight));
                }
            } else {
                // Created once at 15x15 and reused on later paints until ticks or labels turn on.
                if (kRadioButtonIcon == null) {
                    kRadioButtonIcon = new KRadioButtonIcon(new Dimension(15, 15));
                }

                // Copying the radio icon's size makes getIconSize report the size actually drawn.
                setIconSize(kRadioButtonIcon.getIconSize());

                if (slider.isEnabled()) {
                    // The knob is shifted one pixel left; the enabled branch passes one pixel less
                    // width than the disabled one.
                    kRadioButtonIcon.paint((Graphics2D) g, x - 1, y, iconSize.width - 1, iconSize.height, null, new Color(140, 115, 91),
                            KGradientFactory.getComboBoxArrowButtonGradient(iconSize.height),
                            KGradientFactory.getComboBoxArrowButtonHighlightGradient(iconSize.height));
                } else {
                    kRadioButtonIcon.paint((Graphics2D) g, x - 1, y, iconSize.width, iconSize.height, null,
                            KColor.RADIO_BUTTON_BORDER_COLOR_TWO.brighter(),
                            KGradientFactory.getRadioButtonDisabledGradient(iconSize.height),
                            KGradientFactory.getRadioButtonDisabledHighlightGradient(iconSize.height));
                }
            }
        }
    }

    public void paintDefault(Graphics2D g2d, int x, int y, int width, int height,
            final Color borderColor, GradientPaint backgroundGradient, GradientPaint highlightGradient) {

        // Order matters: the border is stroked over the filled edge, and the highlight is painted
        // last so it sits over both.
        drawBackground(g2d, x, y, width, height, backgroundGradient);
        drawBorder(g2d, x, y, width, height, borderColor);
        drawHighlight(g2d, x, y, width, height, highlightGradient);
    }

    /**
     * Coordinates come from iconSize alone, with the top-left corner at (1,1); the x, y, width and
     * height passed to the draw methods do not move or resize this path.
     */
    private GeneralPath getIconShape() {
        final GeneralPath oddShape = new GeneralPath();
        int x = 1;
        int y = 1;
        int w = iconSize.width;
        int h = iconSize.height;
        // vm is where the straight sides end and the taper starts, and hm is the x of the tip. For
        // 16x18 horizontal, vm = 18 - 9 + 1 = 10 and hm = 8. For vertical, vm = 9 and hm = 16 - 8
        // + 1 = 9.
        final int vm = (kOrientation == SwingConstants.HORIZONTAL)
                ? h - h / 2 + 1
                : h / 2;
        final int hm = (kOrientation == SwingConstants.HORIZONTAL)
                ? w / 2
                : w - w / 2 + 1;
        final int r = CORNER_RADIUS;
        final int cir = r / 2;
        // Decrementing puts the right and bottom edges at width-1 and height-1, so a one-pixel
        // stroke stays within the icon size.
        w--;
        h--;

        oddShape.moveTo(r, y); // top-left corner

        oddShape.lineTo(w - r, y); // top side
        oddShape.curveTo(w - cir, y, w - cir, cir, w, r); // top right corner

        // Runs down the right side to vm, across to the tip at (hm, h), and back up the left side.
        // The point always faces down; orientation only moves vm and hm.
        oddShape.lineTo(w, vm);
        oddShape.lineTo(hm, h);
        oddShape.lineTo(x, vm);
        oddShape.lineTo(x, r);

        oddShape.curveTo(x, cir, cir, y, r, y); // top left corner

        return oddShape;
    }

    private void drawBorder(Graphics2D g2d, int x, int y, int width, int height,
            final Color borderColor) {
        if (borderColor != null) {
            g2d.setStroke(new BasicStroke(THIN_BORDER_SIZE));
            g2d.setColor(borderColor);
            g2d.draw(getIconShape());
        }
    }

    private void drawBackground(Graphics2D g2d, int x, int y, int width, int height,
            GradientPaint gradient) {
        g2d.setPaint(gradient);
        g2d.fill(getIconShape());
    }

    private void drawHighlight(Graphics2D g2d, int x, int y, int width, int height,
            GradientPaint gradient) {
        // For a horizontal 16x18 thumb, hm = 9, so the highlight is 13 wide (16 - 3) and 6 tall (9
        // - 4 + 1); vertical orientation swaps these two values.
        final int hm = height / 2;
        int w = (kOrientation == SwingConstants.HORIZONTAL)
                ? width - 3
                : hm - hm / 2 + 1;
        int h = (kOrientation == SwingConstants.HORIZONTAL)
                ? hm - hm / 2 + 1
                : width - 3;

        g2d.setPaint(gradient);
        // Filling and then outlining with the same gradient makes the highlight reach one pixel
        // further right and down than the filled area.
        g2d.fillRoundRect(x, y, w, h, CORNER_RADIUS, CORNER_RADIUS);
        g2d.drawRoundRect(x, y, w, h, CORNER_RADIUS, CORNER_RADIUS);
    }

}
