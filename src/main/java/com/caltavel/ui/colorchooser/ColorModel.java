package com.caltavel.ui.colorchooser;

import java.awt.Color;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The colour being chosen, kept as hue, saturation and brightness with an alpha, each from 0 to 1,
 * so that the wheel keeps its hue while saturation or brightness is at 0. Listeners hear of every
 * change, with the model as the source of the event.
 */
public class ColorModel {

    private float hue;
    private float saturation;
    /**
     * Starts at brightness 1 with saturation 0, which is the opaque white the no-argument
     * constructor promises.
     */
    private float brightness = 1.0f;
    private float alpha = 1.0f;

    private EventListenerList listeners = new EventListenerList();

    /** Opaque white. */
    public ColorModel() {
    }

    public ColorModel(Color color) {
        setColor(color);
    }

    public Color getColor() {
        Color rgb = Color.getHSBColor(hue, saturation, brightness);
        // Alpha returns to the 0..255 scale by rounding, so 0.5 gives 128 (127.5 rounded up).
        return new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), Math.round(alpha * 255));
    }

    /**
     * Takes hue, saturation, brightness and alpha from the colour. The hue stays as it was where
     * the colour has none (a grey).
     */
    public void setColor(Color color) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        float newHue = (hsb[1] == 0 || hsb[2] == 0) ? hue : hsb[0];
        // RGBtoHSB gives black a saturation of 0 as well, so at brightness 0 the old saturation is
        // kept along with the hue. Setting black only drops brightness to 0, and raising
        // brightness later brings back the earlier colour.
        float newSaturation = hsb[2] == 0 ? saturation : hsb[1];
        set(newHue, newSaturation, hsb[2], color.getAlpha() / 255f);
    }

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        set(hue, saturation, brightness, alpha);
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        set(hue, saturation, brightness, alpha);
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        set(hue, saturation, brightness, alpha);
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        set(hue, saturation, brightness, alpha);
    }

    /**
     * Values are held within 0..1; listeners are told only where something changed, so that views
     * writing back the value they were shown end the round.
     */
    private void set(float h, float s, float b, float a) {
        h = clamp(h);
        s = clamp(s);
        b = clamp(b);
        a = clamp(a);
        if (h == hue && s == saturation && b == brightness && a == alpha) {
            return;
        }
        hue = h;
        saturation = s;
        brightness = b;
        alpha = a;
        fireStateChanged();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        ChangeListener[] ls = listeners.getListeners(ChangeListener.class);
        // Listeners are told from the last added to the first.
        for (int i = ls.length - 1; i >= 0; i--) {
            ls[i].stateChanged(e);
        }
    }
}
