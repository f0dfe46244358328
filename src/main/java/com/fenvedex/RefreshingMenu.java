/*
 * Menu that rebuilds the state of its Margins entries each time it opens, through its own
 * MenuListener. Items come from ActionItem.createMenuItem, with an optional label override.
 */
package com.fenvedex;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class RefreshingMenu extends JMenu implements MenuListener {

  public RefreshingMenu(String label, int shortcut, Font font) {
    super(label);
    // A shortcut of 0 means no mnemonic.
    if (shortcut != 0) setMnemonic(shortcut);
    addMenuListener(this);
  }

  public void addItem(ActionItem item) {
    add(item.createMenuItem());
  }
  
  public void addItem(ActionItem item, String label) {
    JMenuItem menuItem = item.createMenuItem();
    menuItem.setText(label);
    add(menuItem);
  }

  public void menuSelected(MenuEvent e) {
    refresh();
  }

  public void menuDeselected(MenuEvent e) {}
  
  public void menuCanceled(MenuEvent e) {}

  public void refresh() {
    Component[] menuItems = getMenuComponents();
    for (int i = menuItems.length; i-- > 0; ) {
      // Components that are not Margins, such as separators, are left as they are.
      if (menuItems[i] instanceof Margins) {
        ((Margins) menuItems[i]).refresh();
      }
    }
    // The menu is laid out again after the entries have refreshed.
    validate();
  }

}
