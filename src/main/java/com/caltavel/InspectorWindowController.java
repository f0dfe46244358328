/*
 * Keeps the inspector window showing the inspector group that fits whichever component has
 * keyboard focus, with a default group as the fallback. The constructor registers an
 * application-wide focus listener. Each focus change and each call to loadDefaultInspector or
 * loadInspectorGroup goes through loadInspectorLater. That method records the group as current at
 * once and applies it to the window later on the event thread. Showing the window reapplies the
 * current group, and requests for null or for the group already current are dropped.
 */
package com.caltavel;

import com.caltavel.ui.inspector.InspectorGroup;
import com.caltavel.ui.inspector.InspectorWindow;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class InspectorWindowController
{

	private static transient Logger LOG = Logger.getLogger(InspectorWindowController.class);

	private KeyboardFocusManager fm;

	private InspectorWindow inspectorWindow;

	private InspectorGroup defaultInspectorGroup;
	private InspectorGroup currentInspectorGroup;

	/**
	 * Maps a window to a component and is read and written only through the two protected
	 * accessors below.
	 */
	private Map windowLastFocusComponentMap;
	private Window lastFocusWindowOwner;

	public InspectorWindowController(InspectorWindow iw,
			InspectorGroup defaultInspectorGroup)
	{
		inspectorWindow = iw;
		this.defaultInspectorGroup = defaultInspectorGroup;
		loadFocusListener();
		inspectorWindow.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent ce)
			{
				
			}
			@Override
			public void componentShown(ComponentEvent ce)
			{
				// Reapplies whatever group loadInspectorLater last recorded, so a window shown
				// after being hidden matches currentInspectorGroup.
				inspectorWindow.setInspectorGroup(currentInspectorGroup);
			}

		});
		windowLastFocusComponentMap = new HashMap();		
		// On the first call currentInspectorGroup is still null, so the default group is loaded
		// unless it is itself null.
		loadDefaultInspector();
	}

	protected void loadFocusListener()
	{
		fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		fm.addPropertyChangeListener("focusOwner", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				// The owner is read from the manager rather than from the event; a null owner,
				// such as when focus leaves the application, leaves the inspector untouched.
				Component c = fm.getFocusOwner();
				if (c != null)
				{	
					inspectorWindow.setEnabled(true);	
					if (c instanceof JComponent)
					{
						JComponent jComp = (JComponent) c;
						try
						{
							Window window = SwingUtilities
									.windowForComponent(jComp);
							// An Inspectable component supplies its own group, and a null group
							// from it means the default group.
							if (jComp instanceof Inspectable)
							{
								Inspectable inspectable = (Inspectable) jComp;
								InspectorGroup group = inspectable.getInspectorGroup();
								if(group != null)
								{										
									loadInspectorLater(group,null);
								}
								else
								{
									loadInspectorLater(defaultInspectorGroup, inspectorWindow.getName());
								}
							}
							else
							{
								// only reset to default inspector if focus
								// component is inspector window ( and of
								// course if there is one) and the inspector
								// window's parent is the focus window.

								// we don't want others to get caught up here,
								// like popups.
								if (inspectorWindow.equals(window)
										&& inspectorWindow.getParent()
												.equals(window))
								{
									loadInspectorLater(defaultInspectorGroup,
											inspectorWindow.getName());
								}
							}
						} catch (Exception x)
						{
							// Any failure while resolving the window or group falls back to the
							// default group.
							x.printStackTrace();
							loadInspectorLater(defaultInspectorGroup,
									inspectorWindow.getName());
						}
					}
					else
					{
						// Focus on a non-Swing component resets the inspector to the default
						// group.
						loadInspectorLater(defaultInspectorGroup,
								inspectorWindow.getName());
					}
				}
			};
		});
	}

	protected Component getLastInsepectaableFocusComponentForWindow(
			Window window)
	{
		return (Component) windowLastFocusComponentMap.get(window);
	}

	protected void putInspectableFocusComponentForWindow(Window window,
			Component c)
	{
		windowLastFocusComponentMap.put(window, c);
	}

	public InspectorWindow getInspector()
	{
		return inspectorWindow;
	}

	public void loadDefaultInspector()
	{
		loadInspectorLater(defaultInspectorGroup, inspectorWindow.getName());
	}

	public void showInspector()
	{
		inspectorWindow.show();
	}

	public void hideInspector()
	{
		inspectorWindow.hide();
	}	

	public void showInspectorPanel(final int index)
	{
		// Loading the panel and showing the window are queued on the event thread, so callers on
		// any thread get the same order.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					inspectorWindow.loadInspector(index);
					showInspector();
				} catch (Exception e)
				{
					LOG.error("", e);
				}
			}
		});
	}

	public void showInfo()
	{
		// Selects the group's last panel; an empty group gives index -1.
		showInspectorPanel(inspectorWindow.getInspectorGroup().size() - 1);
	}

	public void loadInspectorGroup(InspectorGroup group)
	{
		loadInspectorLater(group, null);
	}

	protected synchronized void loadInspectorLater(final InspectorGroup group,
			final String title)
	{
		// Equality with the current group suppresses repeats, and synchronization makes this check
		// and the assignment below one step across threads.
		if(group == null || group.equals(currentInspectorGroup))
		{
			return;
		}
		// The field is set now, but the queued task reads it when it runs. So if groups A then B
		// are requested before the task for A runs, both tasks apply B.
		currentInspectorGroup = group;		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					// The window is made unfocusable while its contents are swapped and is made
					// focusable again afterwards.
					inspectorWindow.setFocusableWindowState(false);
					System.out.println(currentInspectorGroup.getClass());
					inspectorWindow.setInspectorGroup(currentInspectorGroup);
					// The title argument is only tested for null; when it is non-null, the
					// window's title becomes its own name.
					if(title != null)
					{
						inspectorWindow.setTitle(inspectorWindow.getName());
					}
					inspectorWindow.setFocusableWindowState(true);					
				} catch (Exception e)
				{
					LOG.error("", e);
				}
			}
		});
	}
}
