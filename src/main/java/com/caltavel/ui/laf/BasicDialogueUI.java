/*
 * A Swing panel UI delegate whose install, uninstall and listener hooks do nothing, so painting is
 * left entirely to the PanelUI superclass.
 */
package com.caltavel.ui.laf;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

public class BasicDialogueUI extends PanelUI{
	/**
	 * Each call builds a new delegate, so no state is shared between panels.
	 */
	public static javax.swing.plaf.ComponentUI createUI(JComponent c){
		return new BasicDialogueUI();
	}

	public void installUI(JComponent c){

	}

	public void uninstallUI(JComponent c){

	}

	protected void installListeners(JComponent c){

	}

	protected void uninstallListeners(JComponent c){

	}

	public void paint(Graphics g, JComponent c){
		super.paint(g,c);
	}

}
