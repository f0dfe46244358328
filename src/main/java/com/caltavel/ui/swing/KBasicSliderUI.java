package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider UI of the look and feel; its colours come from the look and feel's Slider keys.
 */
public class KBasicSliderUI extends BasicSliderUI {

    public KBasicSliderUI(JSlider slider) {
        super(slider);
    }

    /**
     * Each slider gets its own instance, since BasicSliderUI keeps the slider it was built for.
     */
    public static ComponentUI createUI(JComponent c) {
        return new KBasicSliderUI((JSlider) c);
    }
}
