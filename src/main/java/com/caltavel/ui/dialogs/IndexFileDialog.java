/*
 * Lets the user build a list of folders to index by moving selections from the inherited folder
 * browser into a side list, and reports the result as File objects. The inner IndexFileModel keeps
 * path strings, tells the JList about each change, and enables the "Index now" button (the base
 * dialog's relabeled Cancel button) only while something could be indexed. Listeners tie the
 * pieces together: a list selection enables Remove, a double-click on the list triggers Remove,
 * and any browser selection enables "Index now". actionPerformed updates the model first and then
 * passes every command to the base dialog.
 */
package com.caltavel.ui.dialogs;

import com.caltavel.ui.swing.KFileIcon;
import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.util.Resources;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class IndexFileDialog extends FileBrowserDialog {

    private static Icon fileIcon = new KFileIcon(new Dimension(16, 18));
    /**
     * ImageIcon(String) reads from a file path, so this is resolved against the process's working
     * directory rather than the classpath.
     */
    private static Icon folderIcon = new ImageIcon("resources/folder16x18.png");
    private static final Icon MOVE_RIGHT_OFF = Resources.getInstance().getIconResource("moverightoff.png");
    private static final Icon MOVE_RIGHT_ON = Resources.getInstance().getIconResource("moverighton.png");
    private static final Icon MOVE_RIGHT_PRESS = Resources.getInstance().getIconResource("moverightpress.png");
    private static final Icon MOVE_LEFT_OFF = Resources.getInstance().getIconResource("moveleftoff.png");
    private static final Icon MOVE_LEFT_ON = Resources.getInstance().getIconResource("movelefton.png");
    private static final Icon MOVE_LEFT_PRESS = Resources.getInstance().getIconResource("moveleftpress.png");
    private static final String WINDOW_TITLE = "Index Locations";
    public static final String ADD = "Add";
    public static final String REMOVE = "Remove";
    private static final int movePaneBorderWidth = 5;
    /**
     * Width of the move pane: one arrow icon plus the empty border on each side, e.g. a 20-pixel
     * icon gives 20 + 5 * 2 = 30.
     */
    private static final int movePanePaneWidth = MOVE_RIGHT_ON.getIconWidth() + movePaneBorderWidth * 2;
    private javax.swing.JList list;
    private JButton ok;
    private JButton add;
    private JButton remove;
    private JLabel title;
    private IndexFileModel model;


    public IndexFileDialog()
    {
        this(new ArrayList());
    }

    public IndexFileDialog(List filePaths)
    {
        initComponents(new IndexFileModel(filePaths));
    }

    public IndexFileDialog(List filePaths, Frame parent)
    {
        super(parent);
        initComponents(new IndexFileModel(filePaths));
    }

    public IndexFileDialog(List filePaths, Dialog parent)
    {
        super(parent);
        initComponents(new IndexFileModel(filePaths));
    }

    /**
     * Called from every constructor. A null model is replaced with an empty one, so every later
     * call can use the model field without a null check.
     */
    protected void initComponents(IndexFileModel indexModel)
    {
        setTitle(WINDOW_TITLE);
        if (indexModel != null) {
            model = indexModel;
        } else {
            model = new IndexFileModel();
        }
        getFileSystemView().addMouseListener(new IndexFileDialog.FileMouseListener());
        // The list must exist before addListSelectionListener below, because that method registers
        // on the list's selection model.
        list = new JList(model);
        list.setCellRenderer(new ListCellRenderer());
        list.addMouseListener(new ListMouseListener());
        addListSelectionListener(new ListListener());

        getFileSystemView().addListSelectionListener(new IndexFileDialog.FileSelectionListener());

        setFilenameFilter(new FileNodeFilter());

        // set button text; the "Index now" button starts enabled only for a non-empty list
        setButtonText("Select", "Close");
        setButtonEnabled("Select", true);
        setButtonText("Cancel", "Index now");
        // The "Cancel" id still names the button after the relabeling, so every later
        // setButtonEnabled("Cancel", ...) call in this class targets "Index now".
        setButtonEnabled("Cancel", model.getSize() > 0);

        setLabel("Folder browser");
        setDescription("Choose a folder to index");

        // set the size of the dialog
        setSize(new Dimension(775, 350));
    }
    
    /**
     * Stacks the add (right arrow) and remove (left arrow) buttons vertically and also stores them
     * in the add and remove fields, which the listeners below read.
     */
    protected JPanel createMovePane()
    {
        JPanel movePane = new JPanel(new VerticalFlowLayout(0, 1, 3));
        movePane.setBorder(BorderFactory.createEmptyBorder(0, movePaneBorderWidth, 0, movePaneBorderWidth));
        add = createAddButton();
        remove = createRemoveButton();
        movePane.add(add);
        movePane.add(remove);
        return movePane;
    }


    /**
     * Borderless, unfocusable icon button that shows the pressed and disabled arrow images itself.
     * It starts disabled and sends the ADD command to this dialog's actionPerformed.
     */
    protected JButton createAddButton()
    {
        JButton mvRightBtn = new JButton(MOVE_RIGHT_ON);
        mvRightBtn.setPressedIcon(MOVE_RIGHT_PRESS);
        mvRightBtn.setDisabledIcon(MOVE_RIGHT_OFF);
        mvRightBtn.setVerticalAlignment(SwingConstants.CENTER);
        mvRightBtn.setBorderPainted(false);
        mvRightBtn.setMargin(new Insets(0, 0, 0, 0));
        mvRightBtn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        mvRightBtn.setFocusable(false);
        mvRightBtn.setOpaque(false);

        mvRightBtn.setActionCommand(ADD);
        mvRightBtn.addActionListener(this);
        mvRightBtn.setEnabled(false);
        mvRightBtn.setToolTipText("Moves the selected item into the Index list.");

        return mvRightBtn;
    }

    /**
     * Mirror of createAddButton for the left arrow. It also starts disabled, and ListListener
     * enables it once the index list has a selection.
     */
    protected JButton createRemoveButton()
    {
        JButton mvLeftBtn = new JButton(MOVE_LEFT_ON);
        mvLeftBtn.setPressedIcon(MOVE_LEFT_PRESS);
        mvLeftBtn.setDisabledIcon(MOVE_LEFT_OFF);
        mvLeftBtn.setVerticalAlignment(SwingConstants.CENTER);
        mvLeftBtn.setBorderPainted(false);
        mvLeftBtn.setMargin(new Insets(0, 0, 0, 0));
        mvLeftBtn.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        mvLeftBtn.setFocusable(false);
        mvLeftBtn.setOpaque(false);

        mvLeftBtn.setActionCommand(REMOVE);
        mvLeftBtn.addActionListener(this);
        mvLeftBtn.setEnabled(false);
        mvLeftBtn.setToolTipText("Moves the selected item out of the Index list.");

        return mvLeftBtn;
    }

    /**
     * Sets a font named "Geneva" in the given style and size. A null color leaves the component's
     * foreground as it is.
     */
    protected void setFont(java.awt.Component component, int style, int size, java.awt.Color color) {
        
        component.setFont(new java.awt.Font("Geneva", style, size));
        if (color != null)
            component.setForeground(color);
    }

    /**
     * "Index now" is the base dialog's Cancel button, so the result comes from isCanceled.
     */
    public boolean indexNow() {
        return isCanceled();
    }


    /**
     * Returns the first entry of the index list, or null when the list is empty.
     */
    public File getSelectedFile() {
        File[] f = getSelectedFiles();
        if (f.length > 0)
            return f[0];
        else
            return null;
    }

    /**
     * Returns the index list rather than the browser selection, which is read through
     * super.getSelectedFiles() instead.
     */
    public File[] getSelectedFiles() {
        return model.getLocations();
    }

    /**
     * The model is changed before super.actionPerformed runs, so the base dialog sees the final
     * list. For "Cancel" ("Index now"), the current browser selection is added first, so pressing
     * it with a folder selected but not moved still includes that folder.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(ADD))
        {
            model.addLocations(super.getSelectedFiles());
        }
        else if (cmd.equals(REMOVE))
        {
            model.removeLocations(list.getSelectedIndices());
        }
        else if (cmd.equals("Cancel"))
        {
            model.addLocations(super.getSelectedFiles());
        }
        super.actionPerformed(e);
    }

    /**
     * An inner (non-static) class because it enables the outer dialog's "Index now" button after
     * each change. It holds paths as strings and shows only each path's last name element.
     */
    class IndexFileModel extends AbstractListModel
    {
        private List paths;

        public IndexFileModel()
        {
            this.paths = new ArrayList();
        }

        public IndexFileModel(List paths)
        {
            this.paths = paths;
            // The list passed in is kept as is rather than copied, so later changes made through
            // the model also show up in the caller's list.
            setButtonEnabled("Cancel", paths.size() > 0);
        }

        public File[] getLocations()
        {
            File[] files = new File[paths.size()];
            for (int i = 0; i < paths.size(); i++)
            {
                files[i] = new File((String)paths.get(i));
            }
            return files;
        }

        /**
         * Skips duplicates by string equality. The added row is always the last one: with two
         * paths, adding a third fires an interval of 2 to 2. The button state is refreshed even
         * when nothing was added.
         */
        public void addLocation(String path)
        {
            if (!paths.contains(path))
            {
                paths.add(path);
                fireIntervalAdded(this, getSize() - 1, getSize() - 1);
            }
            setButtonEnabled("Cancel", paths.size() > 0);
        }

        public void addLocations(File[] files)
        {
            for (int i = 0; i < files.length; i++)
                addLocation(files[i].getPath());
        }

        /**
         * Removes the first match by value and reports its old index, so the JList drops exactly
         * that row.
         */
        public void removeLocations(String path)
        {
            int index = paths.indexOf(path);
            if (index >= 0)
            {
                paths.remove(index);
                fireIntervalRemoved(this, index, index);
            }
            setButtonEnabled("Cancel", paths.size() > 0);
        }

        /**
         * Looks up every path before removing any of them, because removing by index would shift
         * later rows. For example, with [a, b, c, d] and indices {1, 3}, it collects b and d and
         * then removes each by value. An out-of-range index leaves a null slot, which matches
         * nothing in a list of path strings.
         */
        public void removeLocations(int[] indices)
        {
            String[] p = new String[indices.length];
            for (int i = 0; i < indices.length; i++)
            {
                int index = indices[i];
                if (index > -1 && index < getSize())
                {
                    p[i] = (String)paths.get(indices[i]);
                }
            }
            for (int i = 0; i < indices.length; i++)
            {
                removeLocations(p[i]);
            }
        }

        /**
         * Swaps in a new backing list and reports the whole range as changed, since any row may
         * differ.
         */
        public void setLocations(List paths)
        {
            this.paths = paths;
            fireContentsChanged(this, 0, getSize());
            setButtonEnabled("Cancel", paths.size() > 0);
        }

        public int getSize() {
            return paths == null ? 0 : paths.size();
        }

        public Object getElementAt(int index)
        {
            // Returns only the last name element for display, so two folders with the same name
            // look alike in the list.
            return new File((String)paths.get(index)).getName();
        }

    }

    /**
     * Any change to the browser selection enables "Index now", even with an empty index list,
     * because that button adds the browser selection before it acts.
     */
    class FileSelectionListener implements javax.swing.event.ListSelectionListener{

        public void valueChanged(javax.swing.event.ListSelectionEvent e) {

            setButtonEnabled("Cancel", true);
        }

    }

    /**
     * The browser shows only directories that are not hidden and whose names do not end in ".app".
     */
    class FileNodeFilter implements FilenameFilter {

        public boolean accept(File dir, String name) {
            File file = new File(dir.getPath(), name);
            return (file.isDirectory() && !file.isHidden() && !name.endsWith(".app"));
        }
    }

    class FileMouseListener extends MouseAdapter {

        public void mouseReleased(MouseEvent e) {
            if ((e.getClickCount() % 2 == 0)) {
            }
        }
    }

    /**
     * These forward to the JList's selection model. They work only after initComponents has
     * created the list.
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
     * Remove is enabled exactly while the index list has at least one selected row.
     */
    class ListListener implements javax.swing.event.ListSelectionListener {

        public void valueChanged(javax.swing.event.ListSelectionEvent e) {
            int selectedIndex = list.getSelectedIndex();
            if (selectedIndex > -1)
            {
                remove.setEnabled(true);
            }
            else
            {
                remove.setEnabled(false);
            }
        }

    }

    class ListMouseListener extends java.awt.event.MouseAdapter {

        public void mouseReleased(MouseEvent e) {
            // Reacts to even click counts, such as a double-click, by pressing Remove as if it had
            // been clicked.
            if ((e.getClickCount() % 2 == 0)) {
                remove.doClick();
            }
        }
    }

    class ListCellRenderer extends javax.swing.DefaultListCellRenderer {

        javax.swing.JList list;
        String text;

        public ListCellRenderer() {
            super();
        }

        public java.awt.Component getListCellRendererComponent(
                javax.swing.JList list,
                Object value, // value to display
                int index, // cell index
                boolean isSelected, // is the cell selected
                boolean cellHasFocus) // the list and the cell have the focus
        {
            this.list = list;
            setComponentOrientation(list.getComponentOrientation());

            // The cast requires the list to hold an IndexFileModel. A model installed through
            // setListModel must be of this type, or rendering fails.
            IndexFileModel model = (IndexFileModel) list.getModel();

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            String path = (String)model.getElementAt(index);
            File f = new File(path);
            // Uses the file icon when the displayed name refers to an existing regular file, and
            // the folder icon otherwise. The text is the same in both cases.
            if (f.isFile())
            {
                setIcon(fileIcon);
                setText((value == null) ? "" : value.toString());
            }
            else
            {
                setIcon(folderIcon);
                setText((value == null) ? "" : value.toString());
            }

            setEnabled(list.isEnabled());

            setFont(list.getFont());
            setBorder((cellHasFocus) ? UIManager.getBorder(
                    "List.focusCellHighlightBorder")
                                     : noFocusBorder);
            return this;
        }

        public void paintComponent(Graphics g)
        {
            int w = getWidth() - getIcon().getIconWidth() - 30;
            FontMetrics metrics = g.getFontMetrics();
            int fw = metrics.stringWidth(getText());
            super.paintComponent(g);
        }
    }
}
