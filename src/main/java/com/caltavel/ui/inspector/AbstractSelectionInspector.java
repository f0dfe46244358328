package com.caltavel.ui.inspector;

import com.caltavel.ui.KSelectionHandler;

import edu.umd.cs.piccolox.event.PNotification;
import edu.umd.cs.piccolox.event.PNotificationCenter;

import java.util.Collection;

/**
 * An Inspector that changes its behaviour as the selection
 * changes.  It uses a selection handler to obtain the "current"
 * selection.
 *
 */
public abstract class AbstractSelectionInspector extends Inspector 
{
	protected KSelectionHandler sh;
	
	/**
	 * Constructor - save the Selection Handler and use it to
	 * define this class as the Listener for selection change events 
	 * 
	 * @param selectionHandler
	 */
	public AbstractSelectionInspector(KSelectionHandler selectionHandler)
	{
		super();
		// The notification center finds the callback by the method name string, so renaming
		// selectionChanged stops updates without a compile error. Only notifications posted by
		// this selection handler arrive.
		sh = selectionHandler;
	    // Add an observer for changes to the selection
	    PNotificationCenter.defaultCenter()
	    .addListener(
	    		this,								// Object that next method gets called on
			    "selectionChanged",					// selector to call
			    "SELECTION_CHANGED_NOTIFICATION",	// name of notification
			    selectionHandler);					// object of interest
	}

	/**
	 * Invoked when executing the PNotification code
	 */
	public void selectionChanged(PNotification notification){
		updateData(sh.getSelection());
	}
	
	/**
	 * We need to pick up the selection stuff BEFORE it's installed
	 */
	public void installChooserPanel(){
		// Runs before the superclass installs the panel so the display already shows the current
		// selection.
		updateData(sh.getSelection());
		super.installChooserPanel();
	}
	
	
	
	/**
	 * Subclasses should pull the data from the selection
	 * and update their display.
	 * 
	 * @param selection
	 */
	public abstract void updateData(Collection selection);
	
	public KSelectionHandler getSelectionHandler() {
		return sh;
	}

}
