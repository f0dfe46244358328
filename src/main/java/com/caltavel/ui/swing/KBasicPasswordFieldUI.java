package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field UI of the look and feel; its fonts, borders, icons and colours come from the look and feel's
 * defaults.
 */
public class KBasicPasswordFieldUI extends BasicPasswordFieldUI {

    /**
     * Each call builds a separate instance, so no UI object is shared between password fields.
     */
    public static ComponentUI createUI(JComponent c) {
        return new KBasicPasswordFieldUI();
    }
}
