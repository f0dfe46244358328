/*
 * Header label that shows its column text centred, repeats it as a tooltip, and paints through
 * KTreeHeaderUI with a table header border and the header font.
 */
package com.caltavel.ui.swing;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class KTreeHeaderCellRenderer extends JLabel {

	public KTreeHeaderCellRenderer(String columnText) {
		super(columnText);

		setToolTipText(columnText);
		setBorder(KBorderFactory.createTableHeaderCellBorder());
		setUI(KTreeHeaderUI.createUI(this));
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(UIManager.getFont("TreeHeaderRenderer.font"));
	}
}
