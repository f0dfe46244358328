/*
 * Paints an HSB colour disc, with hue given by angle and saturation by distance from the centre,
 * at the model's current brightness, and lets a press and drag on it set hue and saturation.
 * resized() renders the disc once into wheelImage, and update() copies it into an offscreen
 * buffer, adds a marker at the model's hue and saturation, then draws the buffer to screen. Mouse
 * picks write to the model, and its change event brings the repaint back here.
 */
package com.caltavel.ui.colorchooser;

import com.caltavel.ui.swing.KBackground;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * A colour wheel which varies colour of arc so that a picker can select different colours by pointing to an arc on the
 * wheel
 *
 */
class ColorWheel extends JPanel implements ChangeListener {
    private Rectangle wheel;
    private ColorModel model;
    private int oldh = 0;
    private int oldw = 0;
    private Image wheelImage = null;
    Dimension offDimension;
    Image offImage;
    Graphics2D offGraphics = null;
    private Shape wheelShape;

    public ColorWheel(ColorModel model) {
        this.model = model;
        model.addChangeListener(this);
        MouseAdapter ma = new MouseAdapter();
        addMouseListener(ma);
        addMouseMotionListener(ma);
        setOpaque(false);
    }

    /**
     * Fits a square wheel with a 4-pixel margin and redraws the disc, using coarser steps as the
     * wheel shrinks. At 200x120: r = 120 - 8 = 112, x = (200 - 112) / 2 = 44, y = 4, and r <= 150
     * picks saturation step 5 and hue step 3, giving rings from 100% down to 25%.
     */
    @SuppressWarnings("boxing")
    private void resized() {
        int w = size().width;
        int h = size().height;
        oldh = h;
        oldw = w;

        int r = h;
        if (h > w) {
            r = w;
        }

        int spacer = 4;
        r -= spacer * 2;
        int x = (w - r) / 2;
        int y = spacer;
        if (h > w) {
            x = spacer * 2;
            y = (h - r) / 2;
        }
        wheel = new Rectangle(x, y, r, r);
        wheelShape = new Ellipse2D.Double((double) x, (double) y, (double) r, (double) r);

        int saturation_step = 1;
        int hue_step = 1;

        if (r < 350) {
            hue_step = 2;
        }

        if (r <= 280) {
            saturation_step = 3;
            hue_step = 2;
        }

        if (r <= 150) {
            saturation_step = 5;
            hue_step = 3;
        }

        if (wheelImage != null) {
            wheelImage.flush();
        }

        wheelImage = createImage(wheel.width, wheel.height);
        Graphics2D g = (Graphics2D) wheelImage.getGraphics();
        KBackground.paint(g, this);

        // antialias - internal edges
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int midx = wheel.width / 2;
        int midy = wheel.height / 2;

        // Rings go from the outside in, each smaller one painting over the middle of the last, so
        // the area inside 20% keeps the background.
        for (int s = 100; s > 20; s -= saturation_step) {
            int arcw = wheel.width * s / 100;
            int arch = wheel.height * s / 100;

            float sat = s / 100.0f;

            // Each wedge starts h degrees counter-clockwise from three o'clock and spans hue_step
            // degrees; the pass at 360 is drawn as hue 0 so the seam closes.
            for (h = 0; h <= 360; h += hue_step) {
                float hue = h / 360.0f;
                if (hue >= 1.0f) {
                    hue = 0.0f;
                }
                g.setColor(Color.getHSBColor(hue, sat, model.getBrightness()));
                g.fillArc(midx - arcw / 2, midy - arch / 2, arcw, arch, h, hue_step);
            }
        }
    }

    float offGraphicsBrightness = 1.0f;

    @Override
    public void stateChanged(ChangeEvent e) {
        // Only a brightness change drops the buffer, which forces update() to call resized() and
        // rebuild the disc; hue and saturation only move the marker.
        if (offGraphicsBrightness != model.getBrightness()) {
            offGraphics = null;
        }
        repaint();
        offGraphicsBrightness = model.getBrightness();
    }

    @Override
    public void paint(Graphics g) {
        update(g);
    }

    @SuppressWarnings("boxing")
    @Override
    public void update(Graphics g) {
        Dimension d = size();

        // Draw all into offscreen
        if ((offGraphics == null) || (d.width != offDimension.width) || (d.height != offDimension.height)) {
            // On the first paint the null offGraphics ends the test before offDimension is read.
            offDimension = d;
            offImage = createImage(d.width, d.height);
            offGraphics = (Graphics2D) offImage.getGraphics();
            resized();
        }

        KBackground.paint(offGraphics, this);

        offGraphics.drawImage(wheelImage, wheel.x, wheel.y, this);

        offGraphics.setColor(new Color(0.0f, 0.0f, 0.0f, 1.0f - model.getBrightness()));

        offGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int midx = wheel.x + wheel.width / 2;
        int midy = wheel.y + wheel.height / 2;
        offGraphics.setColor(Color.black);
        // The radius is cut by 3 pixels so the 6-pixel marker stays on the disc, and y is
        // subtracted because screen y grows downwards. With hue 0.25, saturation 1 and a 112-pixel
        // wheel, arcw = 53 and th = pi/2, so the marker sits straight above the centre.
        int arcw = (int) (((wheel.width - 6) * model.getSaturation()) / 2.0f);
        int arch = (int) (((wheel.height - 6) * model.getSaturation()) / 2.0f);
        double th = (model.getHue() * 2.0f) * Math.PI;

        offGraphics.drawOval((int) (midx + arcw * Math.cos(th) - 3.0), // x
                (int) (midy - arch * Math.sin(th) - 3.0), // y
                6, 6);

        g.drawImage(offImage, 0, 0, this);
    }

    /**
     * A pick starts only on a press inside the disc; after that, drags keep updating until
     * release, even outside the disc.
     */
    class MouseAdapter extends MouseInputAdapter {
        private boolean draggable = false;

        @Override
        public void mouseDragged(MouseEvent e) {
            if (draggable) {
                setColorFromMouseEvent(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (wheelShape.contains(e.getPoint())) {
                draggable = true;
                setColorFromMouseEvent(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            draggable = false;
        }

        protected void setColorFromMouseEvent(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            int midx = wheel.x + wheel.width / 2;
            int midy = wheel.y + wheel.height / 2;
            // Saturation is distance over the integer half-height, clamped to 1; hue is the angle,
            // negated for downward y and wrapped into 0..1. A press 50 pixels above the centre of
            // a 112-pixel wheel gives s = 50 / 56 = 0.89 and h = 0.25.
            double s = Math.sqrt((x - midx) * (x - midx) + (y - midy) * (y - midy)) / (wheel.height / 2);
            double h = -Math.atan2(y - midy, x - midx) / (2 * Math.PI);

            if (h < 0.0) {
                h += 1.0;
            }

            if (s > 1.0) {
                s = 1.0;
            }

            if (s <= 1.0) {
                model.setSaturation((float) s);
                model.setHue((float) h);
            }
        }
    }

    @Override
    public Dimension preferredSize() {
        return new Dimension(200, 120);
    }

    @Override
    public Dimension minimumSize() {
        return new Dimension(20, 20);
    }
}
