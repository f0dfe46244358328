/*
 * Turns a toolbar button into a menu item that carries the button's action, or only its text when
 * there is no action. If the action's small icon is a KAbstractButtonIcon, the constructor saves
 * the icon's size, makes it non-opaque and shrinks it to the menu size. getToolBarButton makes
 * that icon opaque again, restores the saved size and returns the button.
 */
package com.caltavel.ui.swing;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;

public class KToolBarMenuItem extends JMenuItem {

	private AbstractButton button;
	private Dimension originalSizeHolder;

	public KToolBarMenuItem(AbstractButton b) {
		button = b;

		Action a = b.getAction();

		if (a == null) {
			setText(b.getText());
		} else {
			setAction(a);

			KAbstractButtonIcon icon = null;
			Object o = a.getValue(Action.SMALL_ICON);

			if (o instanceof KAbstractButtonIcon) {
				icon = (KAbstractButtonIcon) o;
			}

			if (icon != null) {
				originalSizeHolder = icon.getIconSize();

				icon.setIconOpaque(false);
				icon.setIconSize(KAbstractButtonIcon.MENU_ITEM_ICON_SIZE);
			}
		}
	}

	public AbstractButton getToolBarButton() {
		Action a = getAction();

		if (a != null) {
			KAbstractButtonIcon icon = null;
			Object o = a.getValue(Action.SMALL_ICON);

			if (o instanceof KAbstractButtonIcon) {
				icon = (KAbstractButtonIcon) a.getValue(Action.SMALL_ICON);
			}

			if (icon != null) {
				icon.setIconOpaque(true);
				icon.setIconSize(originalSizeHolder);
			}
		}

		return button;
	}
}
