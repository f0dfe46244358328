/*
 * Base for modal or modeless dialogs that close themselves: the dialog is its own window listener
 * and action listener, both hooked up in the constructor. The ESC key, the "OK" and "Cancel"
 * action commands and the system close box all end in dispose(). Once the dialog is closed,
 * windowClosed ends the whole program when the close operation is EXIT_ON_CLOSE.
 */
package com.fenvedex;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class BaseDialog extends JDialog implements WindowListener, ActionListener {

  public BaseDialog(Frame parent, boolean modal) {
    super(parent, modal);
    addWindowListener(this);
    // Register the ESC key on the content pane as close dialog key
    JComponent panel = (JComponent) getContentPane();
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires ESC whenever focus is anywhere inside the content
    // pane, delivering the action command "ESC" to actionPerformed.
    panel.registerKeyboardAction(this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    // Commands other than these three are ignored, so subclasses forward what they do not handle
    // themselves.
    if ("ESC".equals(cmd)) {
      dispose();
    }
    else if ("OK".equals(cmd)) {
      dispose();
    }
    else if ("Cancel".equals(cmd)) {
      dispose();
    }
  }

  /**
   * Closing the dialog window using the system menu
   */
  public void windowClosing(WindowEvent event) {
    setVisible(false);
    dispose();
  }

  /**
   * Exit the application if the dialog's close operation is EXIT_ON_CLOSE.
   */
  public void windowClosed(WindowEvent event) {
    // Every dispose() path above leads here, so with EXIT_ON_CLOSE an ESC, OK or Cancel also exits
    // the program.
    if (getDefaultCloseOperation() == JDialog.EXIT_ON_CLOSE) {
      System.exit(0);
    }
  }

  public void windowActivated(WindowEvent event) {}

  public void windowDeactivated(WindowEvent event) {}

  public void windowOpened(WindowEvent event) {}

  public void windowIconified(WindowEvent event) {}

  public void windowDeiconified(WindowEvent event) {}

  private void initComponents() {

  }

}
