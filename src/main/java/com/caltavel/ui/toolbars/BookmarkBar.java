/*
 * Toolbar variant whose action buttons are BookmarkBarButton instances. MainToolBar.add(Action)
 * calls the createActionComponent override here, and the constructor adds one placeholder action
 * whose name is a single space.
 */
package com.caltavel.ui.toolbars;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * 
 * This class creates a BookmarkBar.
 * 
 */
public class BookmarkBar extends MainToolBar {

	public BookmarkBar() {
		add(new TestButtonAction(" "));
	}
	

	/**
	 * Creates a BookmarkBarButton instead of a MainToolBarButton.
	 */
	protected JButton createActionComponent(Action a) {
		String text = a != null ? (String) a.getValue(Action.NAME) : null;

		Icon icon = a != null ? (Icon) a.getValue(Action.SMALL_ICON) : null;

		// A null action yields an enabled button with no tooltip.
		boolean enabled = a != null ? a.isEnabled() : true;

		String tooltip = a != null ? (String) a
				.getValue(Action.SHORT_DESCRIPTION) : null;

		BookmarkBarButton b;

		b = new BookmarkBarButton(a);
		b.setAllowMutipleEvents(false);

		b.setEnabled(enabled);

		b.setToolTipText(tooltip);

		return b;
	}

	/*
	 * Placeholder action used to test the Bookmark Bar Button.
	 */

	class TestButtonAction extends AbstractAction {

		public TestButtonAction(String name) {
			super(name);
		}

		/**
		 * Clicking the placeholder button does nothing.
		 */
		public void actionPerformed(ActionEvent e) {

		}

	}

}
