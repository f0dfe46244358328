package com.caltavel.ui;

import javax.swing.JPanel;

/**
 * Sidebar Panel
 */
public class KSidebar extends JPanel {
}
