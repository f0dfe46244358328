package com.fenvedex;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A command of the explorer: its label, mnemonic, accelerator, icon and help text, shown as a menu
 * item (Margins) or a toolbar button (ActionButton), and handed to its ActionTarget when chosen.
 */
public class ActionItem implements ActionListener
{
	/**
	 * Serves as menu text, button text, tooltip and the keyboard action command.
	 */
	private String label;
	private int mnemonic;
	private KeyStroke accelerator;
	private String iconName;
	private String helpText;
	private ActionTarget target;
	/**
	 * Cached by getIcon, including the empty icon.
	 */
	private ImageIcon icon;

	public ActionItem(String label, int mnemonic, KeyStroke accelerator, String iconName,
		String helpText, ActionTarget target)
	{
		this.label = label;
		this.mnemonic = mnemonic;
		this.accelerator = accelerator;
		this.iconName = iconName;
		this.helpText = helpText;
		this.target = target;
	}

	// Key strokes with the platform's menu shortcut key (Ctrl, or Command on a Mac):

	public static KeyStroke shortcutKey(int keyCode)
	{
		return KeyStroke.getKeyStroke(keyCode,
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
	}

	public static KeyStroke ctrlShortcut(int keyCode)
	{
		return shortcutKey(keyCode);
	}

	/**
	 * The char widens to a key code. 'S' gives VK_S, but lowercase 's' is 115, which is VK_F4.
	 */
	public static KeyStroke menuShortcut(char key)
	{
		return shortcutKey(key);
	}

	public static KeyStroke navigationKey(int keyCode)
	{
		return shortcutKey(keyCode);
	}

	// Key strokes with no modifier:

	public static KeyStroke plainKey(int keyCode)
	{
		return KeyStroke.getKeyStroke(keyCode, 0);
	}

	public static KeyStroke plainShortcut(int keyCode)
	{
		return plainKey(keyCode);
	}

	public static KeyStroke keyStroke(int keyCode)
	{
		return plainKey(keyCode);
	}

	public String getLabel()
	{
		return label;
	}

	public String getText()
	{
		return label;
	}

	public int getMnemonic()
	{
		return mnemonic;
	}

	public KeyStroke getAccelerator()
	{
		return accelerator;
	}

	public String getHelpText()
	{
		return helpText;
	}

	public String getStatusText()
	{
		return helpText;
	}

	public String getToolTipText()
	{
		return label;
	}

	/**
	 * The icon named by the item (image/NAME.gif), or the empty icon when it has none.
	 */
	public ImageIcon getIcon()
	{
		// A null load result caches the empty icon, so the file is not looked up again.
		if (icon == null)
		{
			if (iconName != null)
			{
				icon = Util.loadIcon(iconName + ".gif");
			}
			if (icon == null)
			{
				icon = Util.getEmptyIcon();
			}
		}
		return icon;
	}

	public ImageIcon getDisabledIcon()
	{
		// Not cached; each call loads the file again.
		return (iconName == null) ? null : Util.loadIcon(iconName + "_disabled.gif");
	}

	public boolean isEnabled()
	{
		// An item without a target is always enabled.
		return target == null || target.isActionEnabled(this);
	}

	public JMenuItem createMenuItem()
	{
		return new Margins(this);
	}

	public ActionButton createButton()
	{
		return new ActionButton(this);
	}

	/**
	 * Binds the item's accelerator to the component, so the key works while it has the focus.
	 */
	public void registerWith(JComponent component)
	{
		if (accelerator != null)
		{
			// The label becomes the action command of the event.
			component.registerKeyboardAction(this, label, accelerator, JComponent.WHEN_FOCUSED);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Disabled items ignore keyboard accelerators too.
		if (!isEnabled())
		{
			return;
		}
		try
		{
			execute();
		}
		catch (Exception ex)
		{
			// Failures go to a message dialog and are not thrown on to Swing.
			ExplorerWindow.showMessageDialog(label, ex);
		}
	}

	/**
	 * Runs the command through its target; items with no target override this.
	 */
	public void execute() throws Exception
	{
		if (target != null)
		{
			target.dispatchAction(this);
		}
	}
}
