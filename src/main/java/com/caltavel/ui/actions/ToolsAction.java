/*
 * Puts the canvas into shape-drawing mode for a stored shape name, which starts as "Rectangle".
 * Six inner menu actions are built in the constructor and shown through a popup menu that is
 * created on first request. A menu item sends a real event, which copies that item's icon onto
 * this action, stores its command with setActionCommand and runs startAction. startAction calls
 * actionPerformed, which resets the canvas listeners to the canvas event handler, sets the cursor
 * and hands the stored name to the shape manager. setSelected also goes through the inner actions,
 * but it passes a null event, so only the icon changes.
 */
package com.caltavel.ui.actions;

import com.caltavel.ui.KCanvas;
import com.caltavel.ui.KShapeManager;
import com.caltavel.ui.util.Resources;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ToolsAction extends AbstractAction {
	private KCanvas canvas;
	private KShapeManager shapeManager;
	/**
	 * Shape name read by actionPerformed; only setActionCommand changes it.
	 */
	private String currentactionCmd = "Rectangle";
	private AbstractAction[] actions;
	private ButtonGroup buttonGroup;
	private JPopupMenu popup;

	public ToolsAction(String name, Icon icon, KCanvas canvas, KShapeManager shapeManager) {
		super(name, icon);
		this.canvas = canvas;
		this.shapeManager = shapeManager;
		initActions();
	}

	protected void initActions() {
		// Array order is Rectangle, Rounded Rectangle, Ellipse, Triangle, Diamond, Pentagon;
		// getAction and setSelected index into this order.
		actions = new AbstractAction[6];
		actions[0] = new MenuItemAction("Rectangle", Resources.getInstance().getIconResource("rectangleoncolortoolbar.png"), "Rectangle");
		actions[1] = new MenuItemAction("Rounded Rectangle", Resources.getInstance().getIconResource("roundrectangleoncolortoolbar.png"), "Rounded Rectangle");
		actions[2] = new MenuItemAction("Ellipse", Resources.getInstance().getIconResource("ovaloncolortoolbar.png"), "Ellipse");
		actions[3] = new MenuItemAction("Triangle", Resources.getInstance().getIconResource("triangleoncolortoolbar.png"), "Triangle");
		actions[4] = new MenuItemAction("Diamond", Resources.getInstance().getIconResource("diamondoncolortoolbar.png"), "Diamond");
		actions[5] = new MenuItemAction("Pentagon", Resources.getInstance().getIconResource("pentagononcolortoolbar.png"), "Pentagon");
	}

	public JPopupMenu getPopupMenu() {
		// Created once; the six check-box items are added in the same order as the actions array.
		if (popup == null) {
			popup = new JPopupMenu();
			JMenuItem menuItem1 = new JCheckBoxMenuItem(actions[0]);
			JMenuItem menuItem2 = new JCheckBoxMenuItem(actions[1]);
			JMenuItem menuItem3 = new JCheckBoxMenuItem(actions[2]);
			JMenuItem menuItem4 = new JCheckBoxMenuItem(actions[3]);
			JMenuItem menuItem5 = new JCheckBoxMenuItem(actions[4]);
			JMenuItem menuItem6 = new JCheckBoxMenuItem(actions[5]);
			popup.add(menuItem1);
			popup.add(menuItem2);
			popup.add(menuItem3);
			popup.add(menuItem4);
			popup.add(menuItem5);
			popup.add(menuItem6);

		}
		return popup;
	}

	/**
	 * Maps an outside index onto the actions array, and for 2 to 5 the two orders differ:
	 * setSelected(2) runs actions[3] ("Triangle"), and setSelected(4) runs actions[5]
	 * ("Pentagon"). Each call passes a null event, so the inner action only copies its icon; the
	 * stored command and the canvas mode stay as they were. Any other index does nothing.
	 */
	public void setSelected(int item) {
		switch (item) {
		case 0: // set rectangle selected
			actions[0].actionPerformed(null);
			break;
		case 1: // set roundrect selected
			actions[1].actionPerformed(null);
			break;
		case 2: // set triangle selected
			actions[3].actionPerformed(null);
			break;
		case 3: // set ellipse selected
			actions[2].actionPerformed(null);
			break;
		case 4: // set pentagon selected
			actions[5].actionPerformed(null);
			break;
		case 5: // set diamond selected
			actions[4].actionPerformed(null);
			break;

		default:
			break;
		}
	}

	public void setIcon(Icon icon) {
		this.putValue(SMALL_ICON, icon);
	}

	/**
	 * Uses whatever command setActionCommand stored last, so that call has to come first.
	 */
	public void startAction() {
		actionPerformed(null);
	}

	public void setActionCommand(String cmd) {
		this.currentactionCmd = cmd;
	}

	public void actionPerformed(ActionEvent e) {
		canvas.removeAllInputEventListener();
		canvas.addInputEventListener(canvas.getCanvasEventHandler());
		// The same text cursor is set here for every shape name.
		canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		shapeManager.setSelectedShape(currentactionCmd);
	}

	public AbstractAction[] getActions() {
		return actions;
	}

	public AbstractAction getAction(int actionIndex) {
		return actions[actionIndex];
	}

	class MenuItemAction extends AbstractAction {

		private String actionCommand;

		public MenuItemAction(String name, Icon icon, String actionCommand) {
			super(name, icon);
			this.actionCommand = actionCommand;
		}

		public void actionPerformed(ActionEvent e) {
			// Runs for null events too, so the icon is updated even when setSelected is the
			// caller.
			setIcon((Icon) getValue(SMALL_ICON));
			// Only a real menu event switches the command and restarts the tool; a null event from
			// setSelected stops after the icon update.
			if (e != null) {
				setActionCommand(actionCommand);
				startAction();
			}
		}
	}
}
