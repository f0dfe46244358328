/*
 * Sets up a scroll pane when its UI is installed: puts non-focusable buttons with corner icons in
 * both right-hand corners, removes the pane's border, optionally switches both scroll bars to the
 * small size, and gives both bars one scroll step. The step is the font's line height, a table
 * view's row height, or 18 for a tree view, and serves as both unit and block increment.
 */
package com.caltavel.ui.swing;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

public class KBasicScrollPaneUI extends BasicScrollPaneUI {
	
	/**
	 * Kept per pane, since createUI returns a new UI for each one.
	 */
	private JButton  lowerRightCornerButton;
	private JButton  upperRightCornerButton;
	
    public static ComponentUI createUI(JComponent c) {
        return new KBasicScrollPaneUI();
    }
    
	public void installUI(JComponent c) {
	    super.installUI(c);
		JScrollPane scrollPane = (JScrollPane)c;
		// The view present at install time decides any override of this default, so a view set
		// later does not change the step.
		int scrollUnitIncrement =  scrollPane.getFontMetrics(scrollPane.getFont()).getHeight();
        lowerRightCornerButton = new JButton(new KScrollPaneCornerButtonIcon(ScrollPaneConstants.LOWER_RIGHT_CORNER));
        lowerRightCornerButton.setFocusable(false);
        lowerRightCornerButton.setFocusPainted(false);
        upperRightCornerButton = new JButton(new KScrollPaneCornerButtonIcon(ScrollPaneConstants.UPPER_RIGHT_CORNER, 
                    new KBorder(false, false, true, true)));
        upperRightCornerButton.setFocusPainted(false);
        upperRightCornerButton.setFocusable(false);
        scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, lowerRightCornerButton);
        scrollPane.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, upperRightCornerButton);
        scrollPane.setBorder(KBorderFactory.createEmptyBorder(0,0,0,0));
        JViewport viewPort = scrollPane.getViewport();
        if(viewPort.getView() instanceof JTable) {
            JTable table = (JTable)viewPort.getView();
            scrollUnitIncrement = table.getRowHeight();
        } else if (viewPort.getView() instanceof JTree) { 
            scrollUnitIncrement = 18;
        }
		// updateUI installs the bar's UI again, so the "ScrollBar.small" property set just before
		// is read; KBasicScrollBarUI then uses an 11-pixel thickness.
		if ("true".equals(c.getClientProperty("ScrollPane.smallScrollBars"))) {
			if (scrollPane.getVerticalScrollBar() != null) {
			    scrollPane.getVerticalScrollBar().putClientProperty("ScrollBar.small", "true");
			    scrollPane.getVerticalScrollBar().updateUI();
			}
			if (scrollPane.getHorizontalScrollBar() != null) {
			    scrollPane.getHorizontalScrollBar().putClientProperty("ScrollBar.small", "true");
			    scrollPane.getHorizontalScrollBar().updateUI();
			}
        }
        if (scrollPane.getVerticalScrollBar() != null) {
			scrollPane.getVerticalScrollBar().setUnitIncrement(scrollUnitIncrement);
			// The block increment equals the unit increment, e.g. 16 for a table with 16-pixel
			// rows.
			scrollPane.getVerticalScrollBar().setBlockIncrement(scrollUnitIncrement);
        }
        if (scrollPane.getHorizontalScrollBar() != null) {
			scrollPane.getHorizontalScrollBar().setUnitIncrement(scrollUnitIncrement);
			scrollPane.getHorizontalScrollBar().setBlockIncrement(scrollUnitIncrement);
        }
    }

}
