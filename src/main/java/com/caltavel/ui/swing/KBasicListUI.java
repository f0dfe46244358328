/*
 * Supplies a new BasicListUI subclass per list through createUI, leaving the base list behaviour
 * as it is.
 */
package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * @see javax.swing.plaf.basic.BasicListUI
 */
public class KBasicListUI extends BasicListUI {
	public static ComponentUI createUI(JComponent c) {
		return new KBasicListUI();
	}
}
