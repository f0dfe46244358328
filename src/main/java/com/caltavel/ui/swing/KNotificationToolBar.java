/*
 * Builds a toolbar whose constructor adds one icon-only toggle button, drawn by
 * KNotificationButtonIcon, then four text buttons in order, each of the five given the UI returned
 * by KToolBarButtonUI.createUI().
 */
package com.caltavel.ui.swing;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The toolbar used to display notifications.
 * 
 */
public class KNotificationToolBar extends JToolBar
{ 
  public KNotificationToolBar()
  {
    JToggleButton bmc = new JToggleButton(new KNotificationButtonIcon(new Dimension(30, 15)));
    bmc.setUI(KToolBarButtonUI.createUI());
    // The toggle button has no text, so a zero gap leaves the 30 by 15 icon as its whole content.
    bmc.setIconTextGap(0);
    bmc.setBorder(new KBorder(1, 1, 1, 2));
    add(bmc);

    JButton bmb0 = new JButton("Emails");
    bmb0.setUI(KToolBarButtonUI.createUI());
    add(bmb0);

    JButton bmb1 = new JButton("MS Word");
    bmb1.setUI(KToolBarButtonUI.createUI());
    add(bmb1);

    JButton bmb2 = new JButton("MS Excel");
    bmb2.setUI(KToolBarButtonUI.createUI());
    add(bmb2);

    JButton bmb3 = new JButton("New Projects");
    bmb3.setUI(KToolBarButtonUI.createUI());
    add(bmb3);
  }
}
