/*
 * Shows a list of locations in a dialog with Add, Remove and OK buttons, where callers can attach
 * a Swing Action to each button through setAction. A button without an Action simply hides the
 * dialog; a button with one leaves the dialog open for the Action to handle. The list takes any
 * ListModel, and the nested IndexLocationsModel offers one backed by path strings that returns
 * File elements. The no-parent constructor makes the dialog modal, while the parent-taking
 * constructors make it non-modal.
 */
package com.caltavel.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class IndexLocationsDialog extends JDialog implements ActionListener {

    private static final String WINDOW_TITLE = "Index Locations";
    public static final String ADD = "Add";
    public static final String REMOVE = "Remove";
    public static final String OK = "OK";
    private javax.swing.JList list;
    private JButton ok;
    private JButton add;
    private JButton remove;

    public IndexLocationsDialog()
    {
        // Calls the model constructor with null, which initComponents turns into an empty JList.
        this(null);
    }

    public IndexLocationsDialog(javax.swing.ListModel model)
    {
        super();
        setModal(true);
        initComponents(model);
    }

    public IndexLocationsDialog(javax.swing.ListModel model, Frame parent)
    {
        super(parent, false);
        initComponents(model);
    }

    public IndexLocationsDialog(javax.swing.ListModel model, Dialog parent)
    {
        super(parent, false);
        initComponents(model);
    }

    /**
     * Builds the layout: the list in a vertical-scrolling pane in the center, and a right-aligned
     * row of Add, Remove and OK buttons below it. OK is the root pane's default button, so
     * pressing Enter activates it. Remove starts disabled until the list reports a selection.
     */
    protected void initComponents(javax.swing.ListModel model)
    {
        setTitle(WINDOW_TITLE);
        if (model != null)
            list = new javax.swing.JList(model);
        else
            list = new javax.swing.JList();
        addListSelectionListener(new ListListener());
        JScrollPane scollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));

        JPanel pane = new JPanel(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 10));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        ok = new JButton(OK);
        ok.setActionCommand(OK);
        ok.addActionListener(this);
        ok.setEnabled(true);
        remove = new JButton(REMOVE);
        remove.setActionCommand(REMOVE);
        remove.addActionListener(this);
        remove.setEnabled(false);
        add = new JButton(ADD);
        add.setActionCommand(ADD);
        add.addActionListener(this);
        add.setEnabled(true);
        buttonPane.add(add);
        buttonPane.add(remove);
        buttonPane.add(ok);
        pane.add(scollPane, BorderLayout.CENTER);
        pane.add(buttonPane, BorderLayout.SOUTH);
        setContentPane(pane);
        getRootPane().setDefaultButton(ok);
    }

    /**
     * Attaches an Action to one of the three buttons by its id constant. An unknown id does
     * nothing. Once a button has an Action, actionPerformed no longer hides the dialog for that
     * button.
     */
    public void setAction(String buttonId, Action action)
    {
        if (buttonId.equals(IndexLocationsDialog.ADD))
                add.setAction(action);
        else if (buttonId.equals(IndexLocationsDialog.REMOVE))
                remove.setAction(action);
        else if (buttonId.equals(IndexLocationsDialog.OK))
                ok.setAction(action);
    }

    /**
     * Each of the three commands follows the same rule: hide the dialog only when no Action is
     * attached to the button, so an installed Action decides what happens next.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(OK)) {
            if (ok.getAction() == null)
                hide();
        }
        else if (cmd.equals(ADD))
        {
            if (add.getAction() == null)
                hide();
        }
        else if (cmd.equals(REMOVE))
        {
            if (remove.getAction() == null)
                hide();
        }
    }

    /**
     * These work on the JList's selection model, so they must be called only after initComponents
     * has created the list.
     */
    public void addListSelectionListener(javax.swing.event.ListSelectionListener listener) {
        list.getSelectionModel().addListSelectionListener(listener);
    }

    public void removeListSelectionListener(javax.swing.event.ListSelectionListener listener) {
        list.getSelectionModel().removeListSelectionListener(listener);
    }

    public void setListModel(javax.swing.ListModel model) {
        list.setModel(model);
    }

    public javax.swing.ListModel getListModel() {
        return list.getModel();
    }

    /**
     * Enables Remove on the first selection event. Nothing here disables it again, even if the
     * selection is later cleared.
     */
    class ListListener implements javax.swing.event.ListSelectionListener {

        public void valueChanged(javax.swing.event.ListSelectionEvent e) {
            int first = e.getFirstIndex();
            int last = e.getLastIndex();
            if (!remove.isEnabled())
            {
                remove.setEnabled(true);
            }
        }

    }

    /**
     * Static, so it can be created without a dialog. Unlike IndexFileDialog's model, it allows
     * duplicate paths and does not touch any buttons.
     */
    static class IndexLocationsModel extends AbstractListModel
    {
        private List paths;

        public IndexLocationsModel()
        {
            this.paths = new ArrayList();
        }

        public IndexLocationsModel(List paths)
        {
            // The list is stored by reference, so later changes made through the model also appear
            // in the caller's list.
            this.paths = paths;
        }

        public void addLocation(String path)
        {
            paths.add(path);
            // The added row is always the last one, e.g. the fourth path gives an interval of 3 to
            // 3.
            fireIntervalAdded(this, getSize() - 1, getSize() - 1);
        }

        /**
         * Removes only the first matching path and reports its old index to the list.
         */
        public void removeLocation(String path)
        {
            int index = paths.indexOf(path);
            if (index >= 0)
            {
                paths.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }

        public void setLocations(List paths)
        {
            this.paths = paths;
            fireContentsChanged(this, 0, getSize());
        }

        public int getSize() {
            return paths == null ? 0 : paths.size();
        }

        public Object getElementAt(int index)
        {
            // Each element is returned as a File built from the stored string, not as the string
            // itself.
            return new File((String)paths.get(index));
        }

    }

}
