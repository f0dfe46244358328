/*
 * Exercises ColorModel, which holds one colour as RGB and as HSB, with alpha, together with the
 * HSBChooserPanel and SliderBar views built on it. Tests set the model and read the panel's text
 * fields, or move a view and read the model back, and one test counts change events. collect()
 * walks a component tree to find its fields and sliders in component order.
 */
package com.caltavel.ui.colorchooser;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class ColorModelTest {

    /** The chooser panel shows the model's colour and its transparency slider sets the alpha. */
    @Test
    public void chooserPanelPicksAndReportsAColor() {
        ColorModel model = new ColorModel();
        HSBChooserPanel panel = new HSBChooserPanel(model);
        model.setColor(new Color(10, 120, 250));

        // Fields and sliders are found in component order, so the assertions rely on indices 0 to
        // 2 being the red, green and blue fields and index 3 the alpha field.
        List fields = new ArrayList();
        List sliders = new ArrayList();
        collect(panel, fields, sliders);
        assertEquals("10", ((JTextField) fields.get(0)).getText());
        assertEquals("120", ((JTextField) fields.get(1)).getText());
        assertEquals("250", ((JTextField) fields.get(2)).getText());

        ((JSlider) sliders.get(0)).setValue(51);
        // Slider value 51 becomes alpha 51 of 255, and the alpha field shows 51 / 255 = 0.20 to
        // two places while the RGB part stays unchanged.
        assertEquals(51, model.getColor().getAlpha());
        // Masking with 0xffffff drops the alpha byte, so only the RGB part is compared.
        assertEquals(new Color(10, 120, 250), new Color(model.getColor().getRGB() & 0xffffff));
        assertEquals("0.20", ((JTextField) fields.get(3)).getText());
    }

    @Test
    public void rgbAndHsbConvertBothWays() {
        ColorModel model = new ColorModel();
        assertEquals(Color.white, model.getColor());
        // Pure red at alpha 128 has hue 0 and saturation 1.
        model.setColor(new Color(255, 0, 0, 128));
        assertEquals(0f, model.getHue(), 0.001f);
        assertEquals(1f, model.getSaturation(), 0.001f);
        assertEquals(128 / 255f, model.getAlpha(), 0.001f);
        // Turning the hue a third of the way round from red gives pure green, and saturation,
        // brightness and alpha stay as they were.
        model.setHue(1 / 3f);
        assertEquals(new Color(0, 255, 0, 128), model.getColor());
        // Brightness 0.5 scales green 255 to 127.5, which the model reports as 128.
        model.setBrightness(0.5f);
        assertEquals(128, model.getColor().getGreen());
    }

    /** A grey or black colour has no hue: the wheel keeps the one it had. */
    @Test
    public void greyKeepsTheHue() {
        ColorModel model = new ColorModel(new Color(0, 0, 255));
        float blue = model.getHue();
        // Grey has saturation 0, so its hue is undefined, and the model keeps the earlier blue hue
        // instead of resetting it.
        model.setColor(Color.gray);
        assertEquals(blue, model.getHue(), 0.0001f);
        assertEquals(0f, model.getSaturation(), 0.0001f);
        model.setColor(Color.black);
        assertEquals(blue, model.getHue(), 0.0001f);
    }

    /** Listeners hear only real changes; values stay within 0..1. */
    @Test
    public void changesAreReportedOnceAndClamped() {
        ColorModel model = new ColorModel();
        final int[] events = { 0 };
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                events[0]++;
            }
        });
        // The default colour is already white, so setting white fires no event.
        model.setColor(Color.white);
        assertEquals(0, events[0]);
        // Alpha is already 1, so 2 clamps to 1 and nothing changes; -1 then clamps to 0 and fires
        // exactly one event.
        model.setAlpha(2f);
        assertEquals(0, events[0]);
        model.setAlpha(-1f);
        assertEquals(1, events[0]);
        assertEquals(0f, model.getAlpha(), 0f);
    }

    @Test
    public void sliderBarMapsHeightToBrightness() {
        ColorModel model = new ColorModel();
        // The bar is 107 pixels high, and the asserts show brightness 1 at y 7 and 0 at y 100, so
        // 93 pixels span the range and points above the top clamp to 1.
        SliderBar bar = new SliderBar(model, 3);
        bar.setSize(30, 107);
        assertEquals(1f, bar.brightnessAt(7), 0.001f);
        assertEquals(0f, bar.brightnessAt(100), 0.001f);
        assertEquals(1f, bar.brightnessAt(-20), 0f);
        // y = 7 + 46 = 53 gives 1 - 46 / 93, about 0.505, which is inside the 0.02 tolerance of
        // 0.5.
        bar.setBrightnessAt(7 + 93 / 2);
        assertEquals(0.5f, model.getBrightness(), 0.02f);
    }

    /** A typed digit goes into an RGB field and a typed letter does not. */
    @Test
    public void rgbFieldTakesDigitsOnly() {
        JFrame frame = new JFrame();
        // The panel sits in a packed, visible frame, so the field is displayable when the
        // synthetic key events reach it.
        frame.add(new HSBChooserPanel(new ColorModel()));
        frame.pack();
        frame.setVisible(true);
        List fields = new ArrayList();
        collect(frame.getContentPane(), fields, new ArrayList());
        JTextField red = (JTextField) fields.get(0);
        red.setText("");
        // Each character is sent as press, typed and release, as a keyboard would send it; the
        // typed event carries the character, so '5' must be taken and 'x' refused.
        for (char ch : "5x".toCharArray()) {
            int code = KeyEvent.getExtendedKeyCodeForChar(ch);
            red.dispatchEvent(new KeyEvent(red, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
            red.dispatchEvent(new KeyEvent(red, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
            red.dispatchEvent(new KeyEvent(red, KeyEvent.KEY_RELEASED, 0, 0, code, ch));
        }
        frame.dispose();
        assertEquals("5", red.getText());
    }

    /**
     * Depth-first search in which text fields and sliders are checked before the Container case,
     * so their own children are never searched.
     */
    private static void collect(Component c, List fields, List sliders) {
        if (c instanceof JTextField) {
            fields.add(c);
        } else if (c instanceof JSlider) {
            sliders.add(c);
        } else if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                collect(children[i], fields, sliders);
            }
        }
    }
}
