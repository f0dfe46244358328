/*
 * Builds a toolbar holding a toggle button with a 30 by 15 view icon, followed by three text
 * buttons, all painted by the single shared KToolBarButtonUI instance.
 */
package com.caltavel.ui.swing;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class KViewsToolBar extends JToolBar {

	public KViewsToolBar() {

		JToggleButton bmc = new JToggleButton(new KViewButtonIcon(new Dimension(30, 15)));
		bmc.setUI(KToolBarButtonUI.createUI());
		// No text sits beside this icon, so no gap is needed.
		bmc.setIconTextGap(0);
		bmc.setBorder(new KBorder(1, 1, 1, 2));
		add(bmc);

		JButton bmb = new JButton("Caltavel");
		bmb.setUI(KToolBarButtonUI.createUI());
	
		add(bmb);

		bmb = new JButton("Simple View");
		bmb.setUI(KToolBarButtonUI.createUI());
	
		add(bmb);
		
		bmb = new JButton("Content and Actions");
		bmb.setUI(KToolBarButtonUI.createUI());
	
		add(bmb);
	}
}
