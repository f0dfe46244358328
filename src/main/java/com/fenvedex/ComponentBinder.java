/*
 * Static helpers for a Swing interface: look-and-feel list colours, a recursive font setter,
 * lazily built shared fonts and borders, separator panels, popup placement, TreePath arithmetic
 * and a confirm dialog with extra key handling. The font and the borders sit in static fields that
 * are filled on first request and then returned to each later caller. showConfirmDialog builds the
 * pane and dialog, adds key bindings through bindKeyToDialog and mnemonics through setMnemonic and
 * findButtonByText, and only then shows the dialog, because showing it blocks until the dialog
 * closes.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.tree.TreePath;

public class ComponentBinder {

	/**
	 * Cached instances, null until their getter first runs; each getter builds its object once,
	 * and later calls share it.
	 */
	private static Font defaultFont;
	private static Border sunkenBorder;
	private static Border paddedSunkenBorder;
	private static Border raisedBorder;
	private static Border bevelBorder;

	public static Color getListBackground() {
		return (Color) UIManager.get("List.background");
	}

	public static Color getListForeground() {
		return (Color) UIManager.get("List.foreground");
	}

	/**
	 * Sets the font on the component and, if it is a Container, on every descendant by recursion,
	 * so one call covers a whole panel tree.
	 */
	public static void applyFont(Component component, Font font) {
		component.setFont(font);
		if (component instanceof Container) {
			Component[] components = ((Container) component).getComponents();
			for (int n = components.length; --n >= 0;)
				applyFont(components[n], font);
		}
	}

	public static String getDefaultFontFamily() {
		List list = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		return list.contains("Arial") ? "Arial" : "Dialog";
	}

	public static Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(getDefaultFontFamily(), Font.PLAIN, 12);
		}
		return defaultFont;
	}

	public static Border getSunkenBorder() {
		if (sunkenBorder == null) {
			// One-pixel frame, gray on the top and left edges and white on the right and bottom,
			// giving a recessed look.
			sunkenBorder = new AbstractBorder() {
				public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
					graphics.translate(x, y);
					graphics.setColor(Color.gray);
					graphics.drawLine(0, 0, 0, height - 1);
					graphics.drawLine(1, 0, width - 1, 0);
					graphics.setColor(Color.white);
					graphics.drawLine(width - 1, 0, width - 1, height - 1);
					graphics.drawLine(0, height - 1, width - 1, height - 1);
				}
				public Insets getBorderInsets(Component component) {
					return new Insets(1, 1, 1, 1);
				}
				// Fills the caller's Insets instead of allocating; it must report the same
				// one-pixel values as the overload above, or layout and painting disagree.
				public Insets getBorderInsets(Component component, Insets insets) {
					insets.bottom = insets.right = insets.top = insets.left = 1;
					return insets;
				}
			};
		}
		return sunkenBorder;
	}

	public static Border getPaddedSunkenBorder() {
		if (paddedSunkenBorder == null) {
			// Wraps the sunken line around an empty 2,3,2,3 margin, so contents sit 3 pixels from
			// the top and bottom edges and 4 from the left and right.
			paddedSunkenBorder = BorderFactory.createCompoundBorder(getSunkenBorder(), BorderFactory.createEmptyBorder(2, 3, 2, 3));
		}
		return paddedSunkenBorder;
	}

	public static Border getRaisedBorder() {
		if (raisedBorder == null) {
			// Two lines at top and left (white outside, light gray inside) and one black line at
			// right and bottom, which is why the insets are 2,2,1,1.
			raisedBorder = new AbstractBorder() {
				public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
					graphics.translate(x, y);
					graphics.setColor(Color.white);
					graphics.drawLine(0, 0, 0, height - 1);
					graphics.drawLine(1, 0, width - 1, 0);
					graphics.setColor(Color.lightGray);
					graphics.drawLine(1, 1, 1, height - 2);
					graphics.drawLine(1, 1, width - 2, 1);
					graphics.setColor(Color.black);
					graphics.drawLine(width - 1, 1, width - 1, height - 1);
					graphics.drawLine(1, height - 1, width - 1, height - 1);
				}
				public Insets getBorderInsets(Component component) {
					return new Insets(2, 2, 1, 1);
				}
				public Insets getBorderInsets(Component component, Insets insets) {
					insets.top = insets.left = 2;
					insets.bottom = insets.right = 1;
					return insets;
				}
			};
		}
		return raisedBorder;
	}

	public static Border getBevelBorder() {
		if (bevelBorder == null) {
			bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.black, Color.gray);
		}
		return bevelBorder;
	}

	public static JComponent createSeparatorPanel(int top, int bottom) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(top, 0, bottom, 0));
		panel.add(new JSeparator());
		return panel;
	}

	/**
	 * Changes the given point in place. A menu that would pass the right edge opens to the left of
	 * the point: with a 1024-pixel screen, a 200-pixel menu and x = 900, 900 + 200 > 1024, so x
	 * becomes 700. The bottom test keeps 42 pixels spare.
	 */
	public static void keepMenuOnScreen(JPopupMenu menu, Point point) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = menu.getPreferredSize();
		if (point.x + size.width > screenSize.width)
			point.x -= size.width;
		if (point.y + size.height > screenSize.height - 42)
			point.y -= size.height;
	}

	/**
	 * Copies all but the last element into a new path; the path needs at least two elements, since
	 * TreePath rejects an empty array.
	 */
	public static TreePath getParentPath(TreePath path) {
		Object[] components = path.getPath();
		Object[] array = new Object[components.length - 1];
		System.arraycopy(components, 0, array, 0, array.length);
		return new TreePath(array);
	}

	public static TreePath appendPathComponent(TreePath path, Object pathComponent) {
		Object[] components = path.getPath();
		int length = components.length;
		Object[] array = new Object[length + 1];
		System.arraycopy(components, 0, array, 0, length);
		array[length] = pathComponent;
		return new TreePath(array);
	}

	public static void relayoutOnResize(Component component, final Container container) {
		component.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				container.doLayout();
			}
		});
	}

	public static int showConfirmDialog(Component component, Object message, String title, int optionType, int messageType) {
		return showConfirmDialog(component, message, title, optionType, messageType, null);
	}

	public static int showConfirmDialog(Component component, Object message, String title, int optionType, int messageType, Icon icon) {

		JOptionPane pane = new JOptionPane(message, messageType, optionType);
		JDialog dialog = pane.createDialog(component, title);

		// Left and right arrows are re-sent to the dialog as Shift+Tab and Tab, so they move focus
		// backward and forward among the buttons.
		bindKeyToDialog(pane, KeyEvent.VK_LEFT, 0, dialog, KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK);
		bindKeyToDialog(pane, KeyEvent.VK_RIGHT, 0, dialog, KeyEvent.VK_TAB, 0);

		// A plain letter is re-sent as Alt plus that letter, which fires the mnemonic set below on
		// the matching button.
		bindKeyToDialog(pane, KeyEvent.VK_Y, 0, dialog, KeyEvent.VK_Y, KeyEvent.ALT_MASK);
		bindKeyToDialog(pane, KeyEvent.VK_N, 0, dialog, KeyEvent.VK_N, KeyEvent.ALT_MASK);
		bindKeyToDialog(pane, KeyEvent.VK_O, 0, dialog, KeyEvent.VK_O, KeyEvent.ALT_MASK);
		bindKeyToDialog(pane, KeyEvent.VK_C, 0, dialog, KeyEvent.VK_C, KeyEvent.ALT_MASK);

		// Labels must match exactly; if the look and feel uses other text, no button is found and
		// no mnemonic is set.
		setMnemonic(pane, "Yes", 'Y');
		setMnemonic(pane, "No", 'N');
		setMnemonic(pane, "Ok", 'O');
		setMnemonic(pane, "Cancel", 'C');

		dialog.show();

		// The pane holds the Integer of the chosen option; closing the window leaves a non-Integer
		// value, which is reported as CLOSED_OPTION.
		Object value = pane.getValue();
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}

		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * Registered on the pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key works while any
	 * button inside has focus; false in getKeyStroke makes it act on press.
	 */
	private static void bindKeyToDialog(JComponent component, int keyCode, int keyModifiers, final Component dst, final int dstKey, final int dstModifiers) {
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dst.dispatchEvent(new KeyEvent(dst, KeyEvent.KEY_PRESSED, 0, dstModifiers, dstKey, (char) dstKey));
				dst.dispatchEvent(new KeyEvent(dst, KeyEvent.KEY_RELEASED, 0, dstModifiers, dstKey, (char) dstKey));
			}
		};
		component.registerKeyboardAction(action, KeyStroke.getKeyStroke(keyCode, keyModifiers, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public static void setMnemonic(Component component, String s, char c) {
		JButton button = findButtonByText(component, s);
		if (button != null) {
			button.setMnemonic(c);
		}
	}

	/**
	 * Depth-first search that returns the first JButton whose text equals the label, checking the
	 * component itself before its children, last child first.
	 */
	private static JButton findButtonByText(Component component, String text) {
		if (component instanceof JButton && ((JButton) component).getText().equals(text)) {
			return (JButton) component;
		}
		if (component instanceof Container) {
			Component[] components = ((Container) component).getComponents();
			for (int n = components.length; --n >= 0;) {
				JButton button = findButtonByText(components[n], text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

}
