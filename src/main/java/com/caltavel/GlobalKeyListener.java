/*
 * Relays key events from whichever single component it is attached to onto a list of registered
 * KeyListeners. Before each relay it records whether the platform's accelerator modifier was held,
 * so listeners can read isAccelerator from inside their callbacks. A shared instance is created
 * eagerly, and addTo moves the attachment from one component to another.
 */
package com.caltavel;

import com.caltavel.util.Utilities;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

/**
 * A shared instance is available through getInstance(). It is responsible for broadcasting
 * key events of the component it is attached to to any KeyListeners registered with it.
 */
public class GlobalKeyListener extends KeyAdapter
{

	private static GlobalKeyListener instance = new GlobalKeyListener();

	protected List keyListeners;

	protected Component component;

	/**
	 * Reflects only the most recent event seen, and stays false until the first event arrives.
	 */
	protected boolean isAccelerator = false;

	public GlobalKeyListener() {
		keyListeners = new ArrayList();
	}

	public static GlobalKeyListener getInstance() {
		return instance;
	}

	/**
	 * Moves this listener to the given component; null detaches it.
	 */
	public void addTo(Component c)
	{
		// Covers three cases: switching to a different component, first attachment, and
		// detachment. Passing the current component again, or null while detached, changes
		// nothing, so this listener is never added to one component twice.
		if (component != null && c != null)
		{
			if (!component.equals(c))
			{
				component.removeKeyListener(this);
				component = c;
				component.addKeyListener(this);
			}
		}
		else if (component == null && c != null)
		{
			component = c;
			component.addKeyListener(this);
		}
		else if (component != null && c == null)
		{
			component.removeKeyListener(this);
			component = c;
		}
	}

	public boolean isAccelerator() {
		return isAccelerator;
	}

	//
	// KeyAdapter
	//

	public void keyPressed(KeyEvent e) {
		setProperties(e);
		fireKeyEvent(e);
	}

	public void keyReleased(KeyEvent e) {
		setProperties(e);
		fireKeyEvent(e);
	}

	public void keyTyped(KeyEvent e) {
		setProperties(e);
		fireKeyEvent(e);
	}

	//
	// Global Event Broadcasting
	//

	public void addKeyListener(KeyListener listener) {
		keyListeners.add(listener);
	}

	public void removeKeyListener(KeyListener listener) {
		keyListeners.remove(listener);
	}

	protected void fireKeyEvent(KeyEvent e)
	{
		// Listeners are called in registration order, and null entries are skipped.
		int size = keyListeners.size();
		for (int i=0; i<size; i++)
		{
			KeyListener l = (KeyListener)keyListeners.get(i);
			
			if (l != null)
			{
				switch (e.getID())
				{
					case KeyEvent.KEY_TYPED: l.keyTyped(e);
						break;
					case KeyEvent.KEY_PRESSED: l.keyPressed(e);
						break;
					case KeyEvent.KEY_RELEASED: l.keyReleased(e);
						break;
					default:
				}
			}
		}
	}

	protected void setProperties(KeyEvent e)
	{
		// On macOS the Command (meta) key counts as the accelerator; on other platforms it is
		// Control.
		if (Utilities.isMacOSX())
			isAccelerator = e.isMetaDown();
		else
			isAccelerator = e.isControlDown();
	}
}
