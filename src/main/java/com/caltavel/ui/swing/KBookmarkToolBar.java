/*
 * Builds a bookmark toolbar. It holds a toggle button with the book icon, then buttons with fixed
 * labels, two of which open drop-down lists. All buttons share one popup menu. On mouse press, a
 * button's listener empties the popup, fills it with that button's own action list, and shows it
 * just below the button. A popup listener marks the invoking button as selected while the popup is
 * visible and clears that mark when the popup hides.
 */
package com.caltavel.ui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class KBookmarkToolBar extends JToolBar {

	/**
	 * One popup serves every drop-down button, so it is refilled on each press.
	 */
	private JPopupMenu popupMenu;

	public KBookmarkToolBar() {
		super();

		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(new PopupMenuListenerForButtonInvoker());

		// The toggle shows only the 30 by 15 book icon, with no gap for text.
		JToggleButton bmc = new JToggleButton(new KBookmarkButtonIcon(new Dimension(30, 15)));
		bmc.setUI(KToolBarButtonUI.createUI());
		bmc.setIconTextGap(0);
		bmc.setBorder(new KBorder(1, 1, 1, 2));
		add(bmc);

		// Built from a label rather than an action, so pressing it only opens its popup.
		JButton bmb0 = new JButton("Project Planner");
		bmb0.setUI(KToolBarButtonUI.createUI());
		DefaultListModel plannerItems = new DefaultListModel();
		plannerItems.addElement(new action("Code List"));
		plannerItems.addElement(new action("Benchmarks"));
		plannerItems.addElement(new action("Team"));
		bmb0.addMouseListener(new MouseListenerPopupTriggerEvent(popupMenu, plannerItems, bmb0));
		add(bmb0);

		JButton bmb1 = new JButton(new action("Board Presentation in July"));
		bmb1.setUI(KToolBarButtonUI.createUI());
		DefaultListModel boardItems = new DefaultListModel();
		boardItems.addElement(new action("Topics"));
		boardItems.addElement(new action("Schedule of Events"));
		boardItems.addElement(new action("List of Attendees"));
		boardItems.addElement(new action("Menus"));
		boardItems.addElement(new action("List of Speakers"));
		bmb1.addMouseListener(new MouseListenerPopupTriggerEvent(popupMenu, boardItems, bmb1));
		add(bmb1);

		JButton bmb2 = new JButton(new action("Budget Forecast for Q1 & Q2"));
		bmb2.setUI(KToolBarButtonUI.createUI());
		add(bmb2);

		JButton bmb3 = new JButton(new action("Bokmark One"));
		bmb3.setUI(KToolBarButtonUI.createUI());
		add(bmb3);

		JButton bmb4 = new JButton(new action("The wagon is red."));
		bmb4.setUI(KToolBarButtonUI.createUI());
		add(bmb4);

		JButton bmb5 = new JButton(new action("Pure and Simple"));
		bmb5.setUI(KToolBarButtonUI.createUI());
		add(bmb5);

		JButton bmb6 = new JButton(new action("We are very close to the end."));
		bmb6.setUI(KToolBarButtonUI.createUI());
		add(bmb6);
	}

	/**
	 * Each bookmark or menu entry prints its name followed by " Menu Item..." to standard output
	 * when run.
	 */
	private class action extends AbstractAction {
		public action(String text) {
			super(text);
		}

		public void actionPerformed(ActionEvent e) {
			System.out.println(getValue(Action.NAME) + " Menu Item...");
		}
	}

	public class MouseListenerPopupTriggerEvent extends MouseAdapter {
		/**
		 * The constructor puts this arrow icon on the target button, replacing any icon it had.
		 */
		private Icon icon = KToolBarButtonArrowIcon.getIcon();
		private JPopupMenu popup;
		private DefaultListModel list;
		private AbstractButton button;

		public MouseListenerPopupTriggerEvent(JPopupMenu popupMenu, DefaultListModel items, AbstractButton targetButton) {
			this.popup = popupMenu;
			this.button = targetButton;
			this.button.setIcon(icon);
			this.list = items;
		}

		public void mousePressed(MouseEvent e) {
			Component c = (Component) e.getSource();
			removeAllFromPopupMenu();
			addActionToPopupMenu();
			// Shows the popup at the button's left edge, directly below it.
			popup.show(c, 0, c.getHeight());
		}

		private void addActionToPopupMenu() {
			// Walks the list from last to first, so the popup order is reversed: for the planner
			// list it is Team, Benchmarks, Code List.
			for (int count = list.getSize() - 1; count >= 0; count--) {
				popup.add((Action) list.get(count));
			}
		}

		private void removeAllFromPopupMenu() {
			// Removes from the end so the remaining indices stay valid during the loop.
			for (int count = popup.getComponentCount() - 1; count >= 0; count--) {
				popup.remove(count);
			}
		}
	}

	public class PopupMenuListenerForButtonInvoker implements PopupMenuListener {
		/**
		 * Records the invoker when the popup opens, so the same button can be deselected when it
		 * closes.
		 */
		Object opener;

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			JPopupMenu popup = (JPopupMenu) e.getSource();
			opener = popup.getInvoker();
			// Only a JButton invoker gets selected, but any AbstractButton invoker is deselected
			// on close.
			if (opener instanceof JButton) {
				AbstractButton button = (AbstractButton) opener;
				button.setSelected(true);
			}
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if (opener instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) opener;
				button.setSelected(false);
			}
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	}
}
