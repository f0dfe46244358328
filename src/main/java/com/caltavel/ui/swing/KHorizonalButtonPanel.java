package com.caltavel.ui.swing;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A panel for laying out a set of buttons horizontally.
 */
public class KHorizonalButtonPanel extends JPanel
{
  /**
   * Holds the last button added with setDefault true, so a later default replaces an earlier one.
   * It stays null until such a button is added. The panel only records it and does nothing else
   * with it.
   */
  private JButton defaultButton;

  /**
   * Create a panel.
   */
  KHorizonalButtonPanel()
  {
    // BoxLayout along the line axis places children in the order they are added, so buttons appear
    // in the order the add methods are called.
    super.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    super.setBorder(BorderFactory.createEmptyBorder(10, 20, 20, 20));
    // This glue is added before any button and takes all spare width, which pushes every later
    // button to the right edge.
    super.add(Box.createHorizontalGlue());
  }

  /**
   * Add a button at the end of the panel.
   * 
   * @param text
   *            the button's text string.
   * @param setDefault
   *            true if this button is the default button.
   */
  public void addButton(String text, boolean setDefault)
  {
    JButton b = new JButton(text);
    super.add(b);
    if (setDefault)
    {
      defaultButton = b;
    }
  }

  /**
   * Add a toggle button at the end of the panel.
   * 
   * @param text
   *            the button's text string.
   */
  public void addToggleButton(String text)
  {
    JToggleButton b = new JToggleButton(text);
    super.add(b);
  }

  /**
   * Add a button at the end of the panel.
   * 
   * @param a
   *            - the action to which the button is to be associated.
   * @param setDefault
   *            - set true if this is the default button.
   */
  public void addButton(Action a, boolean setDefault)
  {
    JButton b = new JButton(a);
    super.add(b);
    if (setDefault)
    {
      defaultButton = b;
    }
  }

  /**
   * Add a toggle button at the end of the panel.
   * 
   * @param a
   *            - the action to which the button is to be associated.
   */
  public void addToggleButton(Action a)
  {
    super.add(new JToggleButton(a));
  }

  /**
   * Add a button at the end of the panel.
   * 
   * @param a
   *            - the action to which the button is to be associated.
   */
  public void addButton(Action a)
  {
    addButton(a, false);
  }

  /**
   * Add a button at the end of the panel.
   * 
   * @param text
   *            the button's text string.
   */
  public void addButton(String text)
  {
    addButton(text, false);
  }

  /**
   * Returns the default button.
   */
  public JButton getDefaultButton()
  {
    return defaultButton;
  }

  /**
   * Returns whether or not the panel has a default button.
   */
  public boolean hasDefault()
  {
    if (defaultButton != null)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Add a rigid spacer to the panel.
   * 
   * @param width
   *            - the width of the spacer in pixels.
   */
  public void addSpacer(int width)
  {
    // Height 0 means the spacer adds horizontal gap only and never affects the panel's height.
    super.add(Box.createRigidArea(new Dimension(width, 0)));
  }
}
