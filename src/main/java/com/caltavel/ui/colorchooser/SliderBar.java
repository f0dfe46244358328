package com.caltavel.ui.colorchooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * The brightness bar beside the colour wheel: a vertical bar from the current hue and saturation
 * at full brightness (top) down to black, with a marker at the model's brightness. Pressing or
 * dragging on it sets the brightness.
 */
class SliderBar extends JPanel implements ChangeListener {

    private static final int BAR_WIDTH = 14;

    private ColorModel model;
    /** The margin in pixels around the bar; the marker reaches into it. */
    private int inset;

    public SliderBar(ColorModel model, int inset) {
        this.model = model;
        this.inset = inset;
        model.addChangeListener(this);
        setOpaque(false);
        MouseInputAdapter ma = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                setBrightnessAt(e.getY());
            }

            public void mouseDragged(MouseEvent e) {
                setBrightnessAt(e.getY());
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    /** The top and height of the bar itself. */
    private int barTop() {
        return inset + 4;
    }

    private int barHeight() {
        // At least 1, so brightnessAt never divides by zero on a panel shorter than twice barTop.
        // With an inset of 2 and a height of 120, barTop is 6 and barHeight is 108.
        return Math.max(1, getHeight() - 2 * barTop());
    }

    /** The brightness for a point of the bar: 1 at its top, 0 at its bottom. */
    float brightnessAt(int y) {
        // With barTop 6 and barHeight 108, y = 60 gives 1 - 54/108 = 0.5. Points above or below
        // the bar clamp to 1 or 0.
        float b = 1.0f - (y - barTop()) / (float) barHeight();
        return Math.max(0f, Math.min(1f, b));
    }

    void setBrightnessAt(int y) {
        model.setBrightness(brightnessAt(y));
    }

    public void stateChanged(ChangeEvent e) {
        // Any change repaints, because the gradient follows hue and saturation and the marker
        // follows brightness.
        repaint();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int x = (getWidth() - BAR_WIDTH) / 2;
        int top = barTop();
        int h = barHeight();
        Color full = Color.getHSBColor(model.getHue(), model.getSaturation(), 1.0f);
        g2d.setPaint(new GradientPaint(0, top, full, 0, top + h, Color.black));
        g2d.fillRect(x, top, BAR_WIDTH, h);
        g2d.setColor(Color.gray);
        g2d.drawRect(x, top, BAR_WIDTH, h);

        // This is the inverse of brightnessAt: brightness 0.25 on a 108-pixel bar puts the marker
        // 81 pixels below top.
        int y = top + Math.round((1.0f - model.getBrightness()) * h);
        g2d.setColor(Color.black);
        g2d.drawRect(x - inset, y - 2, BAR_WIDTH + 2 * inset, 4);
        g2d.setColor(Color.white);
        g2d.drawRect(x - inset + 1, y - 1, BAR_WIDTH + 2 * inset - 2, 2);
    }

    public Dimension getPreferredSize() {
        return new Dimension(BAR_WIDTH + 2 * inset + 8, 120);
    }
}
