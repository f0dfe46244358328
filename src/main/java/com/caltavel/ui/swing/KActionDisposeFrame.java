package com.caltavel.ui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * An action that disposes a frame when activated, or exits the
 * application if it is marked as an exit action.
 * 
 */

public class KActionDisposeFrame extends AbstractAction {
	
	/**
	 * The frame that will be disposed
	 */
	private JFrame frame;
	
	/**
	 * The name of the action
	 */
	private String name;
	
	/**
	 * True if the application exits instead of disposing the frame. False otherwise.
	 */
	private boolean kIsExit;

	
/* CONSTRUCTORS ==================================================================================*/
	
	/**
	 * Constructs the action.
	 *@param text - name of the action
	 *@param window - JFrame it needs to close
	 */
	public KActionDisposeFrame(String text, JFrame window ){
		super(text);
		setUp(text, window);
	}
	
	/**
	 * Constructs the action.
	 *@param text - name of the action
	 *@param window - JFrame it needs to close
	 *@param shortcut - keyboard shortcut to activate the action
	 */
	public KActionDisposeFrame( String text, JFrame window, KeyStroke shortcut ){
		// The accelerator is stored on the action so menus and buttons built from it show and
		// honour the shortcut.
		super(text);
		this.putValue(ACCELERATOR_KEY,shortcut);
		setUp(text, window);
	}
	
/* INITIALIZER ====================================================================================*/
	
	/**
	 * Utility function that sets up the components of this class
	 */
	protected void setUp(String text, JFrame window){
		this.frame = window;
		this.name = text;
	}

/* GETTERS AND SETTERS ============================================================================*/
	
	public void setIsExit(boolean exit)
	{
		kIsExit = exit;
	}
	
/* INTERACTIVE ====================================================================================*/
	
	/**
	 * Exits the application or disposes the frame.
	 */
	public void actionPerformed(ActionEvent e){
		// The action name is printed to standard output on every activation.
		System.out.println( name + " Button...");
		// An exit action ends the whole JVM with status 0. Otherwise only this frame is disposed
		// and its native resources released.
		if( kIsExit )
			System.exit(0);
		else
			frame.dispose();
	}

}
