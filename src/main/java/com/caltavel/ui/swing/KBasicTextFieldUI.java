package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Text field UI; fonts, borders and selection colour come from the look and feel's TextField keys.
 */
public class KBasicTextFieldUI extends BasicTextFieldUI {

    /**
     * Each text field gets a new instance; BasicTextFieldUI binds to its component at install.
     */
    public static ComponentUI createUI(JComponent c) {
        return new KBasicTextFieldUI();
    }
}
