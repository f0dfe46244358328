/*
 * Extends the titled-panel delegate so that clicking the title bar's center component toggles a
 * KScrollUp between collapsed and expanded, and gives the title bar small side margins.
 */
package com.caltavel.ui.laf;

import com.caltavel.ui.KScrollUp;
import com.caltavel.ui.KTitledPanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BasicScrollUpUI extends BasicTitledPanelUI implements MouseListener {

	protected KScrollUp scrollUp;

	/**
	 * The superclass builds the title bar and fills center first, so the click listener lands on
	 * the caption; a component that is not a KScrollUp gets no click handling on a fresh delegate.
	 */
	public void installUI(JComponent c){
		super.installUI(c);
		if (c instanceof KScrollUp)
			scrollUp = (KScrollUp)c;

		if (scrollUp != null)
			center.addMouseListener(this);
	}

	/**
	 * Any click flips the state; the listener is only added once scrollUp is set, so scrollUp is
	 * non-null here.
	 */
	public void mouseClicked(MouseEvent e){
		scrollUp.setCollapsed(!scrollUp.isCollapsed());
	}

	public void mouseEntered(MouseEvent e){

	}

	public void mouseExited(MouseEvent e){

	}

	public void mousePressed(MouseEvent e){

	}

	public void mouseReleased(MouseEvent e){

	}


	public KScrollUp getScrollUp(){
		return scrollUp;
	}
	
	/**
	 * The layout is replaced with a BorderLayout by createAndConfigureTopPanel, but this empty
	 * border of 1 pixel above and below and 8 on each side is kept.
	 */
	protected JPanel createTopPanel(KTitledPanel pane){
		JPanel topPanel = new JPanel();
		
		topPanel.setBorder(BorderFactory.createEmptyBorder(1, 8, 1, 8));
		
		return topPanel;
	}
	
	

}
