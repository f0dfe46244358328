/*
 * Shows the internal frames of the explorer's desktop in a list and lets the user activate one,
 * tile several of them horizontally or vertically, or close the selected ones. The constructor
 * builds the layout and fills the list from the desktop, if an ExplorerWindow instance exists. It
 * then sets the buttons' enabled state once and only afterwards registers the listeners.
 * actionPerformed dispatches on the event source, valueChanged keeps the buttons in step with the
 * selection size, and a double-click in the list goes through the same path as the Activate
 * button.
 */
package com.fenvedex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AboutDialog2 extends BaseDialog implements ListSelectionListener, MouseListener {

    JButton activateButton;
    JButton closeButton;
    JButton okButton;
    JButton tileHorizontalButton;
    JButton tileVerticalButton;
    /**
     * Holds the desktop's frames, and actionPerformed casts its selected entries to QueryFrame.
     */
    JList windowList;

    public AboutDialog2(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        if (ExplorerWindow.instance != null) {
            windowList.setListData(ExplorerWindow.instance.getViewContainer().getAllFrames());
        }
        // The event argument is never read, so null is fine here; with nothing selected yet, this
        // leaves Close, both Tile buttons and Activate disabled.
        valueChanged(null);
        // Listeners are attached only after initComponents has created the components and the list
        // has been filled.
        windowList.addMouseListener(this);

        windowList.addListSelectionListener(this);
        okButton.addActionListener(this);
        activateButton.addActionListener(this);
        tileHorizontalButton.addActionListener(this);
        tileVerticalButton.addActionListener(this);
        closeButton.addActionListener(this);

    }

    public void actionPerformed(ActionEvent evt) {
        DesktopPane desktop = ExplorerWindow.instance.getViewContainer();
        // Read before the branches because the close and both tile branches all work on the full
        // multi-selection.
        Object[] selected = windowList.getSelectedValues();
        Object src = evt.getSource();
        if (src == okButton) {
            dispose();
        } else if (src == closeButton) {
            // The first selected row is remembered so the selection can be put back near the same
            // place after the list is rebuilt.
            int index = windowList.getSelectedIndex();
            int i = selected.length;
            // Walks the selection from last to first; a vetoed close is swallowed, and that frame
            // just stays open.
            while (i-- > 0) {
                try {
                    ((QueryFrame)selected[i]).setClosed(true);
                } catch (PropertyVetoException e) {
                }
            }
            // Rebuilds the list from the desktop so that closed frames drop out of it.
            windowList.setListData(desktop.getAllFrames());
            // Clamps to the new last row: with 5 frames and row 4 selected, closing it leaves 4
            // rows and min(4, 3) selects row 3.
            windowList.setSelectedIndex(Math.min(index, windowList.getModel().getSize() - 1));
        } else if (src == tileHorizontalButton) {
            // The horizontal button passes true and the vertical button passes false; in both
            // cases the dialog is closed afterwards.
            desktop.tileFrames(selected, true);
            dispose();
        } else if (src == tileVerticalButton) {
            desktop.tileFrames(selected, false);
            dispose();
        } else if (src == activateButton) {
            try {
                // getSelectedValue gives the first selected frame; this branch is also reached
                // from a double-click, which does not check the button's enabled state.
                QueryFrame selectedFrame = (QueryFrame)windowList.getSelectedValue();
                selectedFrame.setSelected(true);
            } catch (PropertyVetoException e) {
            }
            dispose();
        } else {
            super.actionPerformed(evt);
        }
    }

    /**
     * Enables Close for at least one selected row, the Tile buttons for two or more, and Activate
     * for exactly one; with 3 rows selected, Activate is the only disabled button.
     */
    public void valueChanged(ListSelectionEvent e) {
        int selectCount;
        try {
            // Any exception while reading the selection counts as an empty selection.
            selectCount = windowList.getSelectedValues().length;
        } catch (Exception ex) {
            selectCount = 0;
        }
        closeButton.setEnabled(selectCount > 0);
        tileHorizontalButton.setEnabled(selectCount > 1);
        tileVerticalButton.setEnabled(selectCount > 1);
        activateButton.setEnabled(selectCount == 1);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // locationToIndex returns -1 only for an empty list, so a double-press on a list with rows
        // activates that selection.
        if ((e.getClickCount() == 2) && (windowList.locationToIndex(e.getPoint()) >= 0))
            actionPerformed(new ActionEvent(activateButton, 0, null));
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * The list sits in column 0, spans the remaining rows and takes all extra width; the five
     * buttons are stacked in column 1, rows 0 to 4.
     */
    private void initComponents() {
        JScrollPane windowListScrollPane = new JScrollPane();
        windowList = new JList();
        activateButton = new JButton();
        tileHorizontalButton = new JButton();
        tileVerticalButton = new JButton();
        closeButton = new JButton();
        okButton = new JButton();
        JPanel fillerPanel = new JPanel();
        getContentPane().setLayout(new GridBagLayout());
        // Within this class, the dialog is disposed only from the button branches of
        // actionPerformed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Windows");
        setBackground((Color) UIManager.getDefaults().get("Panel.background"));
        windowListScrollPane.setViewportView(windowList);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the list runs down through every
        // row of buttons.
        gridBagConstraints1.gridheight = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0f;
        gridBagConstraints1.insets = new Insets(12, 12, 12, 16);
        getContentPane().add(windowListScrollPane, gridBagConstraints1);

        activateButton.setMnemonic('A');
        activateButton.setText("Activate");
        // gridx and gridy are left RELATIVE, so Activate lands next to the list, in row 0.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(12, 0, 0, 12);
        getContentPane().add(activateButton, gridBagConstraints1);

        tileHorizontalButton.setMnemonic('H');
        tileHorizontalButton.setText("Tile Horizontally");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(tileHorizontalButton, gridBagConstraints1);

        tileVerticalButton.setMnemonic('V');
        tileVerticalButton.setText("Tile Vertically");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(tileVerticalButton, gridBagConstraints1);

        closeButton.setMnemonic('C');
        closeButton.setText("Close Windows");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(closeButton, gridBagConstraints1);

        okButton.setText("OK");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(okButton, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        // No other component sets weighty, so this panel receives all of the extra vertical space.
        gridBagConstraints1.weighty = 1.0f;
        getContentPane().add(fillerPanel, gridBagConstraints1);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 600x300 dialog; on a 1920x1080 screen it sits at x=660, y=390.
        setBounds((screenSize.width - 600) / 2, (screenSize.height - 300) / 2, 600, 300);
    }

}
