package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * Text area UI; fonts, borders and selection colour come from the look and feel's TextArea keys.
 */
public class KBasicTextAreaUI extends BasicTextAreaUI {

    /**
     * Each text area gets a new instance; BasicTextAreaUI binds to its component at install.
     */
    public static ComponentUI createUI(JComponent c) {
        return new KBasicTextAreaUI();
    }
}
