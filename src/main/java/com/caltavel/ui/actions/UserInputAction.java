/*
 * Base class for actions that ask the user for input. Its methods hand the dialogs to Confirmation
 * and return the result unchanged. Its acceptInputValue checks let a subclass reject a missing
 * result before acting on it.
 */
package com.caltavel.ui.actions;

import com.caltavel.Confirmation;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.apache.log4j.Logger;

public abstract class UserInputAction extends AbstractAction {
	
	protected static transient Logger LOG=Logger.getLogger(UserInputAction.class);


	public UserInputAction() {
		super();
	}

	public UserInputAction(String name, Icon icon) {
		super(name, icon);
	}
	
	public String getTextFieldInput(String message, String title, String defaultValue) {
		return Confirmation.showInputDialog(message, title, defaultValue);
	}
	
	public String getTextAreaInput(String message, String title, String defaultValue) {		
		return Confirmation.showTextAreaInputDialog(message, title, defaultValue);			
	}
	
	/**
	 * Returns the string array from Confirmation as is; it can be checked with the array form of
	 * acceptInputValue.
	 */
	public String[] getNewProjectFolderInput(String defaultProjectTitle){
		return Confirmation.showNewProjectConfimation(defaultProjectTitle);
	}

	/**
	 * Only null is rejected; an empty or blank string returns true.
	 */
	public boolean acceptInputValue(String inputValue, String errorMsg) {	
		
		if (inputValue == null) {	
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only a null array is rejected; null entries inside it are not checked.
	 */
	public boolean acceptInputValue(String[] inputValues, String errorMsg) {	
		if (inputValues == null) {	
			return false;
		}
		return true;
	}

}
