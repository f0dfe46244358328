package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyVetoException;

import javax.jdo.Query;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * An internal window of the desktop pane that shows one content view (an object table or an
 * object browser), opened on an object, a class extent or the result of a query.
 */
public class QueryFrame extends JInternalFrame
{
	/** The view shown in the window. */
	public final ContentView content;

	/** The query whose result is shown, or null. */
	private final Query query;

	public QueryFrame(DesktopPane desktop, Query query, JComponent component)
	{
		// The window is resizable, closable, maximizable and iconifiable. The empty title is
		// replaced below from the content.
		super("", true, true, true, true);
		// The component must implement ContentView, or this cast throws.
		this.content = (ContentView) component;
		this.query = query;

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(component), BorderLayout.CENTER);
		setTitle(content.getTitle());
		// The window starts with the inactive form of the icon.
		setIconImage(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The desktop receives this window's internal frame events.
		addInternalFrameListener(desktop);

		// The window is added to the desktop and cascaded before the content is initialized and
		// the window is shown.
		desktop.add(this);
		desktop.cascadeFrame(this);
		content.initialize();
		setVisible(true);
		try
		{
			// If selection is vetoed, the window stays unselected but remains shown.
			setSelected(true);
		}
		catch (PropertyVetoException e)
		{
		}
	}

	public Query getQuery()
	{
		return query;
	}

	/**
	 * The short title, under which the window is listed in the Window menu.
	 */
	public String getContentKey()
	{
		return content.getShortTitle();
	}

	/**
	 * Shortens the title with "..." to fit maxWidth pixels in the given font.
	 */
	public String fitTitle(String title, Graphics g, Font font, int maxWidth)
	{
		if (g == null || title == null)
		{
			return title;
		}
		FontMetrics metrics = g.getFontMetrics(font);
		if (metrics.stringWidth(title) <= maxWidth)
		{
			return title;
		}
		int length = title.length();
		// Drops one character at a time until the prefix plus "..." fits. If nothing fits, the
		// result is "..." alone, which may still be wider than maxWidth.
		while (length > 0 && metrics.stringWidth(title.substring(0, length) + "...") > maxWidth)
		{
			length--;
		}
		return title.substring(0, length) + "...";
	}

	/**
	 * Shows the content's icon, in its active form while the window is selected.
	 */
	public void setIconImage(boolean active)
	{
		ImageIcon icon = Util.loadIcon(content.getIconName(active));
		setFrameIcon(icon != null ? icon : Util.getEmptyIcon());
	}

	public void refresh()
	{
		setTitle(content.getTitle());
		content.refresh();
	}

	public void dispose()
	{
		// The content is closed before the frame itself is disposed.
		content.close();
		super.dispose();
	}

	public String toString()
	{
		return getTitle();
	}

	/**
	 * The window that holds the given content component, or null.
	 */
	static QueryFrame frameOf(Component component)
	{
		return (QueryFrame) SwingUtilities.getAncestorOfClass(QueryFrame.class, component);
	}

	/**
	 * Sets the window title again from its content.
	 */
	public static void updateTitle(Component component)
	{
		QueryFrame frame = frameOf(component);
		if (frame != null)
		{
			frame.setTitle(frame.content.getTitle());
		}
	}

	/**
	 * Closes the window of a content whose data no longer exists.
	 */
	public static void closeIfMissing(Component component)
	{
		final QueryFrame frame = frameOf(component);
		if (frame != null)
		{
			// Disposal is deferred through the event queue, so it runs after the current event
			// handling finishes.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					frame.dispose();
				}
			});
		}
	}
}
