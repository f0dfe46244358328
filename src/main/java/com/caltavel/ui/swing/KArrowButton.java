/*
 * Makes an unfocusable, borderless button sized to an arrow icon. It records the arrow's direction
 * to report its orientation and to match arrow keys. Its mouse handling holds back exit events
 * that follow a press.
 */
package com.caltavel.ui.swing;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class KArrowButton extends JButton
{
	private int kMouseEventState;
	private int kDirection;

    public KArrowButton( KArrowButtonIcon arrowButtonIcon, Dimension size )
    {
		init( arrowButtonIcon, size );
    }

    public KArrowButton( KArrowButtonIcon arrowButtonIcon, Dimension size, Action a )
	{
		super(a);
		init( arrowButtonIcon, size );
	}

	private void init( KArrowButtonIcon arrowButtonIcon, Dimension size )
	{
		setSize(size);
		setPreferredSize(size);
        setIcon( arrowButtonIcon );
		setPressedIcon( arrowButtonIcon );
		setDisabledIcon( arrowButtonIcon );
		// The direction is read only here, so a later change of the icon's arrow does not affect
		// isIncreaseButton or isVertical.
		kDirection = arrowButtonIcon.getArrowIcon().getDirection();
		// icons do not leave margins around
		setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		setFocusable( false );
	}

	public boolean isIncreaseButton()
	{
		// Any direction other than WEST or NORTH counts as increasing, so EAST and SOUTH both do.
		return ( kDirection != SwingConstants.WEST ) && ( kDirection != SwingConstants.NORTH );
	}

	public boolean isVertical()
	{
		return ( kDirection == SwingConstants.NORTH ) || ( kDirection == SwingConstants.SOUTH );
	}

	/**
	 * Prints the arrow key that matches this button's direction; key events are not passed on.
	 */
	protected void processKeyEvent( KeyEvent e )
	{
		if( e.getKeyCode() == KeyEvent.VK_DOWN && kDirection == SwingConstants.SOUTH )
			Tools.print( "DOWN" );
		else if( e.getKeyCode() == KeyEvent.VK_UP && kDirection == SwingConstants.NORTH )
			Tools.print( "UP" );
		else if( e.getKeyCode() == KeyEvent.VK_LEFT && kDirection == SwingConstants.WEST )
			Tools.print( "LEFT" );
		else if( e.getKeyCode() == KeyEvent.VK_RIGHT && kDirection == SwingConstants.EAST )
			Tools.print( "RIGHT" );
	}

	/**
	 * Counts exit and enter events following a press and only passes
	 * events on while the count is at most one.
	 */
 	protected void processMouseEvent( MouseEvent e )
	{
		int eventID = e.getID();
		// Trace: a press sets 1 and is passed on. An exit raises it to 2 and is held back.
		// Re-entering lowers it to 1 and is passed on. A release resets it to 0. So exits after a
		// press do not reach the button until release.
		if( eventID == e.MOUSE_PRESSED )
			kMouseEventState = 1;
		else if( eventID == e.MOUSE_EXITED )
			++kMouseEventState;
		else if( eventID == e.MOUSE_ENTERED )
			--kMouseEventState;
		else
			kMouseEventState = 0;

		if( kMouseEventState <= 1 )
			super.processMouseEvent( e );
	}

}
