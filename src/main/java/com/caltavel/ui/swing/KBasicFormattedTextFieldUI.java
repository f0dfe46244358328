/*
 * Reuses KBasicTextFieldUI for formatted text fields, one instance per component; the prefix makes
 * UIManager lookups use FormattedTextField keys instead of the text field ones.
 */
package com.caltavel.ui.swing;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * @see javax.swing.plaf.basic.BasicFormattedTextFieldUI
 */
public class KBasicFormattedTextFieldUI extends KBasicTextFieldUI {

	public static ComponentUI createUI(JComponent c) {
		return new KBasicFormattedTextFieldUI();
	}

	protected String getPropertyPrefix() {
		return "FormattedTextField";
	}

}
