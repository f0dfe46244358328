package com.caltavel.ui.toolbars;

import com.caltavel.ui.actions.LineAction;
import com.caltavel.ui.actions.SendDocumentsAction;
import com.caltavel.ui.actions.TextAction;
import com.caltavel.ui.actions.ToolsAction;
import com.caltavel.ui.swing.MainToolBarButton;
import com.caltavel.ui.swing.ToolBarComponent;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * 
 * This class is responsible for the General Props for the Main Window's tool
 * bar.
 * 
 * This ToolBar contains no GUI Components And is responsible for only the
 * Layout, and contolling button sizing And PopupMenu right clicks.
 * 
 */
public class MainToolBar extends JToolBar {

	public static final String PROPERTY_BUTTON_LAYOUT = "PROPERTY_BUTTON_LAYOUT";
	public static final String TEXT_ICON = "TEXT_ICON";
	public static final String TEXT_ONLY = "TEXT_ONLY";
	public static final String ICON_ONLY = "ICON_ONLY";
	public static final String LAYOUT_KEY = "com.caltavel.ui.toolbar.button.layout";

	public static final String BUTTON_GROUP_KEY = "com.caltavel.ui.toolbar.items"; // for users group of buttons!

	private String buttonLayout = TEXT_ICON;

	public MainToolBar() {
		// Use the Main Window's Background Paint, not ToolBars
		putClientProperty("useMainWindowBackground", "true"); // property that each button will use
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder());

		// Right Click on MainToolBar pulls up show Text, Icon, etc menu
		addMouseListener(new ToolBarMouseEvent());
	}

	public void addExpandableSeperator() {
		// Horizontal glue pushes the following components to the far end.

		super.add(Box.createHorizontalGlue());
	}

	/**
	 * Overrided to add a vertical separator.
	 * 
	 */
	public void addSeparator() {
		JToolBar.Separator s = new JToolBar.Separator();
		s.setOrientation(SwingConstants.VERTICAL);
		add(s);
	}

	/**
	 * We override addSeparator so that if separators are auto sizable then
	 * we will change the height of the separator to match the current button
	 * layout. We will ONLY do this if autosize is turned on with
	 * 'setAutoResizeSeperators()'. Otherwise the passed in size is used.
	 */
	public void addSeparator(Dimension size) {
		// If available then resize the seperator @ runtime
		if (autoResizeSeperators) {
			// This writes into the caller's Dimension, so the passed object is changed as well.
			size.height = calculateSeperatorHeight();
		}

		JToolBar.Separator s = new JToolBar.Separator(size);
		s.putClientProperty("useMainWindowBackground", "true");

		s.setOrientation(SwingConstants.VERTICAL);

		add(s);
	}

	/**
	 * Overrided to create mainToolBarButton!
	 */
	public JButton add(Action a) {
		// setAction is called again after createActionComponent, so the Action's properties apply
		// to the button created by any subclass.
		JButton b = createActionComponent(a);
		b.setFocusable(false);
		b.setAction(a);
		add(b);
		return b;
	}

	boolean autoResizeSeperators = true;

	public void setAutoResizeSeperators(boolean autoResizeSeperators) {
		this.autoResizeSeperators = autoResizeSeperators;
	}

	/**
	 * Iterate through all components and resize the seperators.
	 * 
	 */
	protected void resetSeperatorsSize() {
		// All seperators are vertical. Interate through all
		// components, and if a seperator then re-create it.

		for (int i = 0; i < this.getComponentCount(); i++) {
			Component comp = getComponent(i);

			// Replace each separator with one sized for the current layout
			if (comp instanceof JToolBar.Separator) {
				// Replacing at the same index keeps the loop position valid, since the component
				// count does not change.
				Dimension size = new Dimension(20, calculateSeperatorHeight());
				JToolBar.Separator s = new JToolBar.Separator(size);
				s.setOrientation(SwingConstants.VERTICAL);
				remove(comp);
				add(s, i);
			}

		}
	}

	/**
	 * Heights per layout: 36 for text and icon, 16 for text only, 26 for icon only; an unknown
	 * layout gives 0.
	 */
	protected int calculateSeperatorHeight() {
		if (TEXT_ICON.equals(buttonLayout)) {
			return 36;
		} else if (TEXT_ONLY.equals(buttonLayout)) {
			return 16;
		} else if (ICON_ONLY.equals(buttonLayout)) {
			return 16 + 10;
		}

		return 0;
	}

	/**
	 * Override JToolBar to create a MainToolBarButton.
	 */
	protected JButton createActionComponent(Action a) {
		String text = a != null ? (String) a.getValue(Action.NAME) : null;
		Icon icon = a != null ? (Icon) a.getValue(Action.SMALL_ICON) : null;

		boolean enabled = a != null ? a.isEnabled() : true;

		String tooltip = a != null ? (String) a.getValue(Action.SHORT_DESCRIPTION) : null;

		MainToolBarButton b;
		
		b = new MainToolBarButton(a);
		b.putClientProperty("useMainWindowBackground", "true");

		 if (a instanceof ToolsAction) {
			b.setPopupEnabled(true);
			b.setPopupMenu(((ToolsAction) a).getPopupMenu());

			// The action gets the button under "parent", so it can reach the button that opens its
			// popup.
			a.putValue("parent", b);
		} else if (a instanceof LineAction) {
			b.setPopupEnabled(true);
			b.setPopupMenu(((LineAction) a).getPopupMenu());

			a.putValue("parent", b);
		} else if (a instanceof TextAction) {
			b.setPopupEnabled(true);
			b.setPopupMenu(((TextAction) a).getPopupMenu());

			a.putValue("parent", b);
		} else if (a instanceof SendDocumentsAction) {
			// For SendDocumentsAction the button does not stay selected while its popup is
			// showing.
			b.setSelectButtonWhenPopupIsSelected(false);
			b.setPopupEnabled(true);
			b.setPopupMenu(((SendDocumentsAction)a).getPopupMenu());

			a.putValue("parent", b);
		}
		
		b.setEnabled(enabled);

		b.setToolTipText(tooltip);

		return b;
	}

	/**
	 * Sets the layout for the buttons on this component. When the layout
	 * is changed it will fire property, so if anyone needs to listen to this
	 * property (E.g. Any Components on the Tool Bar) they can pick up the
	 * change.
	 */
	public void setButtonLayout(String layout) {
		// Reference comparison: an equal string held in a different instance still runs the full
		// update and fires a change event.
		if (buttonLayout != layout) {
			String old = buttonLayout;

			// The layout must be stored before resetSeperatorsSize, since calculateSeperatorHeight
			// reads it.
			buttonLayout = layout;
			// If valid then set layout of buttons
			if (TEXT_ICON.equals(layout)) {
				showText(true);
				showIcon(true);

			} else if (TEXT_ONLY.equals(layout)) {
				showText(true);
				showIcon(false);

			} else if (ICON_ONLY.equals(layout)) {
				showText(false);
				showIcon(true);
			}

			if (autoResizeSeperators) {
				resetSeperatorsSize();
			}

			validate();

			// Fired last, so listeners see buttons and separators already switched and
			// revalidated.
			firePropertyChange(PROPERTY_BUTTON_LAYOUT, old, layout);
		}
	}

	public class TextOnlyAction extends AbstractAction {

		public TextOnlyAction(String text) {
			super(text);
		}

		public void actionPerformed(ActionEvent e) {
			setButtonLayout(TEXT_ONLY);
			// The layout is applied first and then saved for the user under LAYOUT_KEY.
			PropertyList.forUser().put(LAYOUT_KEY, TEXT_ONLY);
		}

	}

	public class IconOnlyAction extends AbstractAction {

		public IconOnlyAction(String text) {
			super(text);
		}

		public void actionPerformed(ActionEvent e) {
			setButtonLayout(ICON_ONLY);
			PropertyList.forUser().put(LAYOUT_KEY, ICON_ONLY);
		}

	}

	public class TextAndIconAction extends AbstractAction {

		public TextAndIconAction(String text) {
			super(text);
		}

		public void actionPerformed(ActionEvent e) {
			setButtonLayout(TEXT_ICON);
			PropertyList.forUser().put(LAYOUT_KEY, TEXT_ICON);
		}

	}

	/**
	 * Shows text for MY ToolBar Components
	 * 
	 */
	public void showText(boolean show) {

		Component[] c = getComponents();
		int cCount = c.length - 1;
		for (int i = cCount; i >= 0; i--) {
			if (c[i] instanceof ToolBarComponent) {
				ToolBarComponent button = (ToolBarComponent) c[i];
				button.showText(show);
			}
		}

	}

	/**
	 * Show Icon for MY ToolBar Components
	 * 
	 */
	public void showIcon(boolean show) {
		Component[] c = getComponents();
		int cCount = c.length - 1;
		for (int i = cCount; i >= 0; i--) {
			if (c[i] instanceof ToolBarComponent) {
				ToolBarComponent button = (ToolBarComponent) c[i];
				button.showIcon(show);
			}
		}
	}

	/**
	 * Returns 'true' only if the button is marked as a user's default button.
	 * Each button has a 'button id key'. I store and compare this button key to
	 * determine if its on the ui or not.
	 * 
	 */
	public boolean isButtonInUserGroup(String buttonKey) {
		// Falls back to an empty list when the user has no stored group, so every button counts as
		// outside it.
		List items = PropertyList.forUser().get(BUTTON_GROUP_KEY, new ArrayList());
		return items.contains(buttonKey);
	}
	
	
	/**
	 * If buttons id is in the users group then Button will be visible.
	 * 
	 */
	protected boolean isButtonInUserGroup(JButton b) {
		// A AbstractButton's unique id
		String id = (String) b.getClientProperty("toolbar-button-id");

		// Buttons without a "toolbar-button-id" are never in the group, and
		// getCustomizeableButtons also leaves them out.
		if (id == null) {
			return false;
		}

		List items = PropertyList.forUser().get(BUTTON_GROUP_KEY, new ArrayList());
		
		return items.contains(id);
	}
	
	
	/**
	 * 
	 * @return a List of my Tool Bar Components
	 * 
	 */
	protected List getCustomizeableButtons() {
		// IMPORTANT
		// *************************************************************
		// ONLY gets buttons with an ID, that can be switched off!
		// *************************************************************
		List list = new ArrayList();

		for (int i = 0; i < this.getComponentCount(); i++) {
			Component c = getComponent(i);

			if (c instanceof JButton) {
				JButton b = (JButton) c;

				String id = (String) b.getClientProperty("toolbar-button-id");

				if (id != null) {
					list.add(b);
				}
			}
		}
		return list;
	}

	
	/**
	 * Toggle's components visibility based on users requests. A button is
	 * visible only if its id is in the user's group.
	 * 
	 */
	public void showUserButtons() {
		// Get buttons id's Visibility. Visibility based on user's request.
		List buttons = getCustomizeableButtons();
		for (int i = 0; i < buttons.size(); i++) {
			JButton b = (JButton) buttons.get(i);
			b.setVisible(isButtonInUserGroup(b));
		}
	}




	public void addToButtonUserButtonGroup(String buttonKey, boolean add) {
		
		String id = buttonKey;
		if (id != null) {
			List items = PropertyList.forUser().get(BUTTON_GROUP_KEY, new ArrayList());

			if (add) {
				if (!items.contains(id)) {
					// The list is stored back after changing it, so the change is saved even if
					// get returned a fresh list.
					items.add(id);

					PropertyList.forUser().put(BUTTON_GROUP_KEY, items);
				}
			} else {
				// Removing an id that is absent still rewrites the stored list.
				items.remove(id);

				PropertyList.forUser().put(BUTTON_GROUP_KEY, items);
			}
		}

	}

	
	
	/**
	 * Adds the button's id to, or removes it from, the user's group, but
	 * only if the requested state differs from the button's current
	 * visibility.
	 * 
	 */ 
	protected void addToButtonUserButtonGroup(JButton button, boolean add) {
		String id = (String) button.getClientProperty("toolbar-button-id");

		// Nothing is saved unless the requested state differs from current visibility, which
		// CustomizeToolbarAction always sends by passing the negated visibility.
		if (id != null && (button.isVisible() != add)) {
			// if marked not the same as current visibility then change it!

			List items = PropertyList.forUser().get(BUTTON_GROUP_KEY, new ArrayList());

			if (add) {
				if (!items.contains(id)) {
					items.add(id);

					PropertyList.forUser().put(BUTTON_GROUP_KEY, items);
				}
			} else {
				items.remove(id);

				PropertyList.forUser().put(BUTTON_GROUP_KEY, items);
			}

		}

	}
	
	/**
	 * Checked or Not Checked Menu Items for the 
	 * My Tool Bar Button Components. That is, if
	 * a Button is Checked in Menu, then button 
	 * is visilbe!
	 * 
	 * Only buttons with a
	 * button.getClientProperty("toolbar-button-id")
	 * are added to this menu.
	 * 
	 */
	class CustomizeToolbarAction extends AbstractAction {

		private JButton button;

		public CustomizeToolbarAction(JButton button) {
			super(button.getText());
			this.button = button;
		}

		public void actionPerformed(ActionEvent e) {
			// The group is updated while the button still has its old visibility, because
			// addToButtonUserButtonGroup compares against it; toggling first would skip the
			// update.
			addToButtonUserButtonGroup(button, !button.isVisible());
			
			// Toggle Button's Visibility! 
			button.setVisible(!button.isVisible());
		}
	}
	

	/**
	 * 
	 * Adds Toggle Button. User
	 *         can select between having an Icon and Text or just Icon or just
	 *         Text.
	 */
	class ToolBarMouseEvent extends MouseAdapter {

		private JPopupMenu popupMenu;

		private ButtonGroup mainButtonGroup = new ButtonGroup();

		private JCheckBoxMenuItem textIconMenuItem;

		private JCheckBoxMenuItem iconOnlyMenuItem;

		private JCheckBoxMenuItem textOnlyMenuItem;

		
		JMenuItem customizeToolbar;
		
		public ToolBarMouseEvent() {
			textIconMenuItem = new JCheckBoxMenuItem(new TextAndIconAction("Text & Icon"));
			textOnlyMenuItem = new JCheckBoxMenuItem(new TextOnlyAction("Text Only"));
			iconOnlyMenuItem = new JCheckBoxMenuItem(new IconOnlyAction("Icon Only"));

			mainButtonGroup.add(textIconMenuItem);
			mainButtonGroup.add(iconOnlyMenuItem);
			mainButtonGroup.add(textOnlyMenuItem);

			popupMenu = new JPopupMenu();
		}

		public void buildPopupMenu() {
			// The "Customize Toolbar" item is created only once
			
			if (customizeToolbar == null) {
				customizeToolbar = new JMenuItem("Customize Toolbar");
				customizeToolbar.setEnabled(false);				
			} 
      
			// Clear Everything
			popupMenu.removeAll();
			
			// Rebuild it
			popupMenu.add(textIconMenuItem);
			popupMenu.add(iconOnlyMenuItem);
			popupMenu.add(textOnlyMenuItem);

			popupMenu.addSeparator();

			popupMenu.add(customizeToolbar);

			buildUserButtonsItems();
		}


		public void buildUserButtonsItems() {

			List buttons = getCustomizeableButtons();
			for (int i = 0; i < buttons.size(); i++) {
				JButton b = (JButton) buttons.get(i);
				
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(new CustomizeToolbarAction(b)); //action!
				// The check state comes from the saved group, not from the button's current
				// visibility.
				item.setState(isButtonInUserGroup(b));
				
				popupMenu.add(item);
			}
		}

		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);

			/**
			 * On right click, rebuild the menu and check the item
			 * matching the current button layout.
			 */
			if (Utilities.isRightClick(e)) {
				buildPopupMenu();

				// Check Correctly depending Pref!
				if (TEXT_ICON.equals(buttonLayout)) {
					// The group is selected explicitly because buttonLayout can change through
					// setButtonLayout without using these menu items.
					mainButtonGroup.setSelected(textIconMenuItem.getModel(), true);
				} else if (TEXT_ONLY.equals(buttonLayout)) {
					mainButtonGroup.setSelected(textOnlyMenuItem.getModel(), true);
				} else if (ICON_ONLY.equals(buttonLayout)) {
					mainButtonGroup.setSelected(iconOnlyMenuItem.getModel(), true);
				}

				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}

	}

}
