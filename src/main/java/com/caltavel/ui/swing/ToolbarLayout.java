/*
 * Lays out a container's children left to right at their preferred sizes and, when they do not
 * fit, moves trailing buttons into a popup menu opened by an extender button at the right edge.
 * layoutContainer adds the extender and strips components from the end into the popup.
 * preferredLayoutSize undoes that, removing the extender and putting popup entries back into the
 * container, so it changes the container as well as measuring it. While the popup is shown, the
 * nested popup listener marks the button that opened it as selected.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarLayout implements LayoutManager {
	/**
	 * One 8 by 8 icon instance is shared by the extender buttons of every ToolbarLayout.
	 */
	private static Icon icon = new KToolBarExtenderButtonIcon(new Dimension(
			8, 8));

	private JButton extenderButton;
	/**
	 * Holds menu items wrapping the buttons that did not fit; entries are inserted at index 0 so
	 * they keep their toolbar order.
	 */
	private JPopupMenu popupMenu = new JPopupMenu("Alex Sample");
	private int kHgap = 0;
	private int vgap = 3;

	public ToolbarLayout(int hgap) {
		kHgap = hgap;
		extenderButton = new JButton(icon);
		// Pressing the extender opens the overflow popup, and the popup listener keeps the
		// extender selected while the popup is open.
		extenderButton.addMouseListener(new MouseListenerPopupTriggerEvent(popupMenu));
		popupMenu.addPopupMenuListener(new PopupMenuListenerForButtonInvoker());
		extenderButton.setUI(KToolBarButtonUI.createUI());
		extenderButton.setMargin(new Insets(1, 0, 1, 1));
	}

	public void addLayoutComponent(String name, Component comp) {

	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();

		// Used to Layout the Buttons...
		int x = insets.left;
		int y = insets.top;

		// Used to Build the PopupMenu...
		int spaceUsed = insets.right + insets.left;

		int componentCount = parent.getComponentCount();
		// spaceUsed adds each preferred width plus kHgap; for example, insets 0, kHgap 2 and three
		// 80 px buttons give 246.
		for (int i = 0; i < componentCount; i++) {
			Component component = parent.getComponent(i);
			Dimension preferredSize = component.getPreferredSize();

			component.setSize(preferredSize);
			component.setLocation(x, y);
			int componentWidth = preferredSize.width;
			x += componentWidth;
			x += kHgap;
			spaceUsed += componentWidth;
			spaceUsed += kHgap;

		}

		int parentWidth = parent.getSize().width;
		// With a parent width of 200 against 246, the extender is appended as the last child and
		// its width is charged as well.
		if (spaceUsed > parentWidth) {
			// Not enough room: show the extender button at the right edge
			parent.add(extenderButton);
			extenderButton.setSize(extenderButton.getPreferredSize());
			int extenderButtonX = parentWidth
					- parent.getInsets().right
					- extenderButton.getWidth();

			int extenderButtonY = ((parent.getHeight() - extenderButton.getHeight()) / 2);
			extenderButton.setLocation(new Point(extenderButtonX, extenderButtonY));

			spaceUsed += extenderButton.getSize().width;
		}

		/**
		 * Move Controls to Menu Pane
		 */
		while (spaceUsed > parentWidth && parent.getComponentCount() > 1) {
			// Index count minus 2 skips the extender, which parent.add placed last, so the
			// rightmost real component goes first. A component that is not a button leaves the
			// toolbar without a menu item. The loop stops at one component, leaving only the
			// extender.
			int last = parent.getComponentCount() - 2;
			Component component = parent.getComponent(last);

			parent.remove(last);

			if (component instanceof AbstractButton) {
				popupMenu.insert(new KToolBarMenuItem((AbstractButton)component), 0);
			}
			spaceUsed -= component.getSize().width;
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		// Only the extender's minimum size is reported, so the container may shrink until just the
		// extender shows.
		return extenderButton.getMinimumSize();
	}

	public Dimension preferredLayoutSize(Container parent) {
		// Undoing the overflow here lets a later layoutContainer start from the full set of
		// components.
		parent.remove(extenderButton);

		/**
		 * Remove Menu Pane Items
		 */
		int menuItemCount = popupMenu.getComponentCount();
		while (menuItemCount > 0) {
			// Taking entry 0 each time appends hidden buttons back in their original order;
			// entries that are not KToolBarMenuItem are dropped.
			Component c = popupMenu.getComponent(0);
			if (c instanceof KToolBarMenuItem) {
				KToolBarMenuItem menuItem = (KToolBarMenuItem)c;
				parent.add(menuItem.getToolBarButton());
			}
			popupMenu.remove(c);
			menuItemCount = popupMenu.getComponentCount();
		}

		Dimension d = new Dimension();
		d.width += parent.getInsets().right + parent.getInsets().left;

		int numOfComponents = parent.getComponents().length - 1;
		for (int i = numOfComponents; i >= 0; i--) {
			// kHgap is included per component, matching the width layoutContainer charges.
			d.width += parent.getComponent(i).getPreferredSize().width + kHgap;
			d.height = Math.max(d.height, parent.getComponent(i)
					.getPreferredSize().height);
		}

		d.height += parent.getInsets().top + parent.getInsets().bottom;

		return d;
	}

	public void removeLayoutComponent(Component comp) {
	}

	/*
	 * Menu Pane Listeners
	 */
	public class MouseListenerPopupTriggerEvent extends MouseAdapter {
		private JPopupMenu popup;

		public MouseListenerPopupTriggerEvent(JPopupMenu popupMenu) {
			popup = popupMenu;
		}

		public void mousePressed(MouseEvent e) {
			Component c = (Component) e.getSource();
			// Shows the popup against the right edge of the pressed component, aligned with its
			// top.
			popup.show(c, c.getWidth(), 0);
		}

	}

	public class PopupMenuListenerForButtonInvoker implements PopupMenuListener {

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			Object o = ((JPopupMenu) e.getSource()).getInvoker();
			// Only a JButton invoker is selected, while any AbstractButton invoker is deselected
			// on close.
			if (o instanceof JButton) {
				AbstractButton b = (AbstractButton) o;
				b.setSelected(true);
			}
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			Object o = ((JPopupMenu) e.getSource()).getInvoker();
			if (o instanceof AbstractButton) {
				AbstractButton b = (AbstractButton) o;
				b.setSelected(false);
			}
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}

	}

}
