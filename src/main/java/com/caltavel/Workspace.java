package com.caltavel;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuBar;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * Provides a common interface for Workspaces and WorkspaceViews.
 */
public interface Workspace {
 	

	/**
	 * Notification that the workspace has been loaded.
	 * 
	 * @param c The <code>Component</code> being loaded.
	 */
	public void loaded(Component c);
	
	/**
	 * Notification that the workspace has been unloaded.
	 * 
	 * @param c The <code>Component</code> being unloaded.
	 */
	public void unloaded(Component c);	
	


	/**
	 * If the workspace uses a single container for its content return it.
	 * Implementors can return <code>null</code>
	 * 
	 * @return A <code>Container</code> containing the workspace's content.
	 */
	public Container getContainer();
	
	/**
	 * Return the workspace's toolbar.
	 * 
	 * @return A <code>JToolBar</code> or <code>null</code> if the workspace does
	 * not have a tool bar.
	 */
	public JToolBar getToolbar();

	/**
	 * Return the java.awt menu bar for the workspace.  The actual bar can be returned 
	 * or a custom menu bar can be constructed. Implementors can
	 * return <code>null</code>
	 * 
	 * @return A <code>MenuBar</code> for the workspace or <code>null</code> if
	 * none is needed.
	 */
	public MenuBar getMenuBar();

	/**
	 * Return the javax.swing menu bar for the workspace.  The actual bar can be returned 
	 * or a custom menu bar can be constructed. Implementors can
	 * return <code>null</code>
	 * 
	 * @return A <code>JMenuBar</code> for the workspace or <code>null</code> if
	 * none is needed.
	 */
	public JMenuBar getJMenuBar();
}
