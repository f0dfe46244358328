/*
 * Puts the canvas into text-creation mode for the text kind currently stored, which starts as
 * "Plain Text" and can be switched to "Sticky". Two inner menu actions are built once in the
 * constructor and shown through a popup menu that is created on first request. Choosing one copies
 * that item's icon onto this action and then calls startAction with the item's command. That
 * stores the command and runs actionPerformed with a null event. actionPerformed resets the canvas
 * listeners to the canvas event handler, shows a text cursor and passes the stored name to the
 * shape manager.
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

public class TextAction extends AbstractAction {
	private KCanvas canvas;
	private KShapeManager shapeManager;
	/**
	 * The shape name sent to the shape manager on the next actionPerformed; startAction replaces
	 * it.
	 */
	private String currentactionCmd = "Plain Text";
	private AbstractAction[] actions;
	private ButtonGroup buttonGroup;
	private JPopupMenu popup;

	public TextAction(String name, Icon icon, KCanvas canvas, KShapeManager shapeManager) {
		super(name, icon);
		this.canvas = canvas;
		this.shapeManager = shapeManager;
		initActions();
	}

	protected void initActions() {
		// Array order matches the popup order, so getAction(0) is "Plain Text" and getAction(1) is
		// "Sticky".
		actions = new AbstractAction[2];
		actions[0] = new MenuItemAction("Plain Text", Resources.getInstance().getIconResource("textoncolortoolbar.png"), "Plain Text");
		actions[1] = new MenuItemAction("Sticky", Resources.getInstance().getIconResource("stickyoncolortoolbar.png"), "Sticky");
	}

	public JPopupMenu getPopupMenu() {
		// Built only on the first call, so every later call returns the same popup and the same
		// two check-box items.
		if (popup == null) {
			popup = new JPopupMenu();
			JMenuItem menuItem1 = new JCheckBoxMenuItem(actions[0]);
			JMenuItem menuItem2 = new JCheckBoxMenuItem(actions[1]);
			menuItem1.setActionCommand("Plain Text");
			menuItem2.setActionCommand("Sticky");

			popup.add(menuItem1);
			popup.add(menuItem2);

		}
		return popup;
	}

	public void setIcon(Icon icon) {
		this.putValue(SMALL_ICON, icon);
	}

	/**
	 * Stores the command before running the action, because actionPerformed reads
	 * currentactionCmd; the null event is never read there.
	 */
	public void startAction(String cmd) {
		this.currentactionCmd = cmd;
		actionPerformed(null);
	}

	public void actionPerformed(ActionEvent e) {
		// Clearing every input listener first leaves the canvas handler as the only one, so the
		// previous tool's handler stops receiving events.
		canvas.removeAllInputEventListener();
		canvas.addInputEventListener(canvas.getCanvasEventHandler());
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
			// setIcon resolves to the enclosing TextAction, so the outer action takes this item's
			// icon; getValue is this item's own.
			setIcon((Icon) getValue(SMALL_ICON));
			startAction(actionCommand);
		}
	}
}
