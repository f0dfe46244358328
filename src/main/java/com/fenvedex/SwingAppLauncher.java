/*
 * Entry point that installs a Metal theme and UIManager defaults, then opens ExplorerWindow with
 * the command-line arguments. setupTheme sets the theme's fonts and control color, then calls
 * applyOverrides. applyOverrides sets selection and tree colors, tab insets and the label color.
 * It sets component fonts only when the current look and feel is the Windows one. It also removes
 * Ctrl+C, Ctrl+V, Ctrl+P and Ctrl+X from the list and tree focus input maps.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Event;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SwingAppLauncher
{
	/**
	 * Compared against the class name of the look and feel that is active when the overrides run.
	 */
	private static String windowsLookAndFeelName =
			"com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

	public static void main(String[] args)
	{
		try
		{
			// Theme and defaults are set before ExplorerWindow creates any component, so its
			// components pick them up.
			setupTheme();
			UIManager.put("Desktop.background", Color.gray);
			new ExplorerWindow(args);
		}	
		catch (NoClassDefFoundError e)
		{	
			// A NoClassDefFoundError from setup or from building the window is logged as fatal
			// instead of being thrown; other errors still propagate.
			Logger.getRoot().logFatal(e);
		} // catch
	} // main()

	private static class AppMetalTheme extends DefaultMetalTheme
	{
		/**
		 * Wrapping the font as a UIResource marks it as a look-and-feel default rather than a
		 * value set by the application.
		 */
		private FontUIResource baseFont = new FontUIResource(ComponentBinder.getDefaultFont());
		private FontUIResource menuFont = baseFont;
		/**
		 * An 11-point copy of the base font, used only for sub-text.
		 */
		private FontUIResource smallFont = new FontUIResource(menuFont.deriveFont(11.0F));
 			
		/**
		 * Returned for both the normal and the disabled control background, so disabled controls
		 * keep the same background.
		 */
		private ColorUIResource controlColor = new ColorUIResource(208, 208, 208); // bright
		
		public FontUIResource controlTextFont()
		{	
			return baseFont;
		}	
		
		public FontUIResource systemTextFont()
		{
			return menuFont;
		}	
		
		public FontUIResource userTextFont()
		{
			return menuFont;
		}
		
		public FontUIResource menuTextFont()
		{
			return menuFont;
		}	
		
		public FontUIResource windowTitleFont()
		{
			return baseFont;
		}
		
		public FontUIResource subTextFont()
		{	
			return smallFont;
		} // subTextFont()
		
		public ColorUIResource controlBackground()
		{	
			return controlColor;
		}	
		
		public ColorUIResource controlDisabledBackground()
		{
			return controlColor;
		}	
		
	} // AppMetalTheme class
	
	public static void setupTheme()
	{
		// Set the custom Metal theme:
		
		MetalLookAndFeel.setCurrentTheme(new AppMetalTheme());	
		applyOverrides();
	} // setupTheme()
	
	private static void applyOverrides()
	{	
		// Override selection and tree color defaults:
		
		boolean windowsLookAndFeel = UIManager.getLookAndFeel().getClass().getName()
			.equals(windowsLookAndFeelName);
			
		// Read from the current look and feel, so trees reuse the list's background and
		// foreground.
		Color listBG = UIManager.getColor("List.background");
		Color listFG = UIManager.getColor("List.foreground");	
		// This one highlight pair is shared by list, table and tree selection.
		Color hiBG = new Color(128);
		Color hiFG = Color.white;
		
		UIManager.put("List.selectionBackground", hiBG);
		UIManager.put("List.selectionForeground", hiFG);		

		UIManager.put("Table.selectionBackground", hiBG);
		UIManager.put("Table.selectionForeground", hiFG);

		UIManager.put("Tree.selectionBackground", hiBG);
		UIManager.put("Tree.selectionForeground", hiFG);

		UIManager.put("Tree.background", listBG);
		UIManager.put("Tree.textBackground", listBG);
		UIManager.put("Tree.textForeground", listFG);

		// Set L&F Fonts General:
		
		FontUIResource f = new FontUIResource(ComponentBinder.getDefaultFont());

		// Component fonts are replaced only under the Windows look and feel; under any other, its
		// own fonts remain.
		if (windowsLookAndFeel) // otherwise, leave defaults
		{		
			String[] names = {"Button", "ToggleButton", "RadioButton", "CheckBox",
				"MenuBar", "Menu", "PopupMenu", "MenuItem", "CheckBoxMenuItem",
				"RadioButtonMenuItem", "Label", "List", "ComboBox", "ProgressBar",
				"ToolBar", "ToolTip", "TitledBorder", "OptionPane", "Panel",	
				"ScrollPane", "Viewport", "Table", "TableHeader", "Tree",
				"TextField", "TextPane", "EditorPane", "PasswordField", "TextArea"
			};
			
			for (int i = names.length; i-- > 0;)
			{	
				UIManager.put(names[i] + ".font", f);
			}	
			
			UIManager.put("InternalFrame.titleFont", f); // internal windows
		} // if
		
		// One Insets instance serves both tab keys.
		Insets insets = new Insets(1, 4, 1, 4);
		UIManager.put("TabbedPane.tabInsets", insets);
		UIManager.put("TabbedPane.selectedTabPadInsets", insets);
		
		UIManager.put("Label.foreground", Color.black);
		removeFocusKeys("List");
		removeFocusKeys("Tree");

	} // applyOverrides()
	
	// Remove the Ctrl+C, Ctrl+V, Ctrl+P and Ctrl+X bindings:
	
	private static void removeFocusKeys(String key)
	{	
		// Removing a binding changes the map object stored in the UIManager defaults, not the map
		// of a single component.
		InputMap map = (InputMap) UIManager.get(key + ".focusInputMap");
					
		map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
		map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));			
		map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_P, Event.CTRL_MASK));
		map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
	} // removeFocusKeys()	
	
}
