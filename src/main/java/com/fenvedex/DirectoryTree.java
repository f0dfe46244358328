package com.fenvedex;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

// A directory tree that serves as its own tree model, with File objects as nodes.
//
public class DirectoryTree extends JTree implements
  TreeModel, MouseListener, ActionTarget, Runnable {

  private DatabaseFileChooser controller;
    // the corresponding controller.

  private DatabaseFileFilter root;
    // the root node that supplies the top-level directories.

  private String             selectionKey;
    // used for saving the selection in app-wide settings.

  private ArrayList          treeModelListeners = new ArrayList(4);
    // helps notifying changes in the model.

  private Object             lastParent;
  private File[]             cachedChildren;
    // cache of the last getChildren() result.

  private Thread             scanThread;
    // used for displaying directory statistics in the background.

  private Stack              pendingFiles;
    // dirs/files waiting to be scanned.

  private int                folderCount;
  private int                fileCount;
  private long               totalSize;
    // cumulative statistics about all files and dirs scanned so far.

  static class IconCellRenderer extends DefaultTreeCellRenderer {

    private ImageIcon          hardDriveIcon;
    private ImageIcon          floppyDriveIcon;
    private ImageIcon          openFolderIcon;
    private ImageIcon          closedFolderIcon;
    private ImageIcon          sharedOpenFolderIcon;
    private ImageIcon          sharedClosedFolderIcon;

    private final DirectoryTree tree;

    public Component getTreeCellRendererComponent(
      JTree tree,
      Object nodeValue,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus)
    {
      JLabel c = (JLabel) super.getTreeCellRendererComponent(
        tree,
        nodeValue,
        sel,
        expanded,
        leaf,
        row,
        hasFocus);

      if (nodeValue instanceof File) {
        File f = (File) nodeValue;

        // Checked first, so a cut entry shows the lightened icons even when it is a top-level one.
        if (this.tree.controller != null && this.tree.controller.isInAnchoredSelection(f)) {
          if (sel) {
            c.setIcon(sharedOpenFolderIcon);
          }
          else {
            c.setIcon(sharedClosedFolderIcon);
          }
        }
        else if (f == null || f.getParentFile() != null) {
          if (sel) {
            c.setIcon(openFolderIcon);
          }
          else {
            c.setIcon(closedFolderIcon);
          }
        }
        else {
          String fileName = f.getAbsolutePath();

          if (fileName.equals("A:\\") || fileName.equals("B:\\")) {
            c.setIcon(floppyDriveIcon);
          }
          else {
            c.setIcon(hardDriveIcon);
          }
        }
      }

      return c;
    }

    IconCellRenderer(DirectoryTree theTree) {
      tree = theTree;

      hardDriveIcon = Util.loadIcon("hardDrive.gif");
      floppyDriveIcon = Util.loadIcon("floppyDrive.gif");
      openFolderIcon = Util.loadIcon("folderOpen.gif");
      closedFolderIcon = Util.loadIcon("folderClosed.gif");

      sharedOpenFolderIcon = DatabaseFileChooser.lightenIcon(openFolderIcon.getImage());
      sharedClosedFolderIcon = DatabaseFileChooser.lightenIcon(closedFolderIcon.getImage());

      setFont(ComponentBinder.getDefaultFont());
    }

  }
// IconCellRenderer

  static class NameCellEditor extends DefaultTreeCellEditor {

    private final DirectoryTree tree;

    // initializes the editor with the surrounding tree.

    NameCellEditor(DirectoryTree theTree) {

      super(theTree, (DefaultTreeCellRenderer) theTree.getCellRenderer());

      tree = theTree;
    }

    public boolean shouldSelectCell(EventObject event) {

      if (super.shouldSelectCell(event)) {
        // Selects the whole name so that typing replaces it.
        if (editingComponent instanceof JTextField) {
          ((JTextField) editingComponent).selectAll();
        }

        return true;
      }

      return false;
    }
  }
// DirectoryTree$NameCellEditor

  ActionItem          newFolderAction = new ActionItem(
    "New Directory...",
    0,
    null,
    "newFolder",
    "Create a new subdirectory",
    this);

  ActionItem          cutAction   = new ActionItem("Cut", 0, ActionItem.menuShortcut('X'), "cut",
                                              "Cut the selected directory and moves it to the clipboard", this);
  ActionItem          copyAction     = new ActionItem("Copy", 0, ActionItem.menuShortcut('C'), "copy",
                                              "Copy the selected directory to the clipboard", this);
  ActionItem          pasteAction      = new ActionItem("Paste", 0, ActionItem.menuShortcut('V'),
                                              "paste", "Paste clipboard content into the selected directory", this);
  ActionItem         deleteAction    = new ActionItem("Delete", 0, ActionItem.keyStroke(127),
                                              "delete", "Delete the selected directory", this);

  ActionItem          renameAction = new ActionItem("Rename...", 0, null,
                                              null, "Rename the selected directory", this);

  ActionItem          propertiesAction = new ActionItem("Properties", 0, null, null,
                                              "Show properties of the selected directory", this);

  // constructs an empty tree with legal default settings.

  public DirectoryTree() {
    // do some adjustments to the default tree UI:

    configureTree();
    // Every action works on the single path returned by getSelectionPath().
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    putClientProperty("JTree.lineStyle", "None");
    // At least 16 pixels, and always at least one more than the default height.
    setRowHeight(Math.max(getRowHeight() + 1, 16));

    // register the keyboard actions with this tree:

    deleteAction.registerWith(this);
    cutAction.registerWith(this);
    copyAction.registerWith(this);
    pasteAction.registerWith(this);

    try {
      // Makes an interrupted edit, for example by a selection change, commit the new name through
      // valueForPathChanged. Any failure here is ignored and the tree keeps the default behaviour.
      setInvokesStopCellEditing(true);
    }
    catch (Throwable t) {
    }

    // listen to mouse events:

    addMouseListener(this);
  }
// DirectoryTree<init>

  // sets the controller.

  public void setController(DatabaseFileChooser theController) {
    controller = theController;
  }

  // initializes the tree content.

  public void setRoot(DatabaseFileFilter theRoot) {
    root = theRoot;

    // install this as the model and adjust the cells:

    setModel(this);
    setCellRenderer(new IconCellRenderer(this));
    // Must follow setCellRenderer, because NameCellEditor casts getCellRenderer() to
    // DefaultTreeCellRenderer.
    setCellEditor(new NameCellEditor(this));

    // expand the first row if the root asks for it:

    if (theRoot.shouldExpand()) {
      // The root is hidden, so row 0 is the first top-level directory.
      expandRow(0);
    }

    // configure an icon-cell renderer:

    DefaultTreeCellRenderer renderer;
    ImageIcon icon;

    // The setRoot call above has already installed an IconCellRenderer. These icons apply to
    // values that are not Files. The editor also takes its icon from this renderer.
    renderer = (DefaultTreeCellRenderer) getCellRenderer();
    icon = Util.loadIcon("folderOpen.gif");

    renderer.setOpenIcon(icon);
    renderer.setClosedIcon(icon);
    renderer.setLeafIcon(icon);
  }

  // restores the selection (and the visible view region) from the saved key.

  public void restoreSelection(String theSelectionKey) {
    // remember the key and retrieve the saved selection:

    selectionKey = theSelectionKey;

    Object selObj = AppSettings.getInstance().getAttribute(selectionKey);

    if (selObj == null) {
      return; // no saved selection...
    }

    // expand the ancestors of the saved path and select it:

    String selPath = (String) selObj;

    // getRowCount() is read on every pass, so rows revealed by expandPath below are visited later
    // in the same loop. This is how the saved path is walked one level at a time.
    for (int i = 0; i < getRowCount(); i++) {
      TreePath rowPath = getPathForRow(i);
      String nodePath = rowPath.getLastPathComponent().toString();

      if (selPath.startsWith(nodePath)) {
        if (selPath.length() == nodePath.length()) {
          setSelectionPath(rowPath);

          // scroll so that the row appears 4 rows below the top of the view:

          JViewport viewport = (JViewport) getParent();
          int height = viewport.getHeight();
          Rectangle rowBounds = getPathBounds(rowPath);

          // Puts four rows of context above the selection. For example, a row at y=400 with a row
          // height of 16 scrolls to y=336, and rows near the top clamp at 0.
          rowBounds.y -= getRowHeight() * 4;
          int yPos = Math.max(0, rowBounds.y);
          Point position = new Point(0, yPos);

          viewport.setViewPosition(position);
          return;
        }

        expandPath(rowPath);
      }
    }
  }
// restoreSelection

  // saves the selection key in the application-wide settings.

  void saveSelection() {
    if (selectionKey != null) {
      TreePath selPath = getSelectionPath();

      if (selPath != null) {
        // File.toString() gives the path, which is what restoreSelection compares against.
        AppSettings.getInstance().setAttribute(selectionKey, selPath.getLastPathComponent().toString());
        AppSettings.saveSettings();
      }
    }
  }
// saveSelection

  // performs the action of the given item.
  // does nothing if the action is not accepted.

  public void dispatchAction(ActionItem action) throws IOException {
    // Every branch below relies on isActionEnabled() having ensured a non-null selection.
    if (!isActionEnabled(action)) {
      return;
    }

    TreePath selPath = getSelectionPath();

    if (action == newFolderAction) {

      // create the sub-directory and the corresponding node:

      File newFolder;
      File parent = (File) selPath.getLastPathComponent();

      newFolder = root.createFolder(parent);

      // force immediate display of the node, and enter a cell editor:

      notifyStructureChanged(selPath);
      // The structure change is sent first, so the new node already exists as a row when editing
      // starts.
      selPath = ComponentBinder.appendPathComponent(selPath, newFolder);
      startEditingAtPath(selPath);
    }
    else if (action == cutAction) {

      // copy the paths to the clipboard and enable paste:

      controller.setAnchoredSelection(selPath);

      // adjust the appearance of all nodes (shared now):

      notifyAllNodesChanged();
    }
    else if (action == copyAction) {

      // copy the selected path to the clipboard:

      controller.clearAnchorAndSelect(getSelectionPath());
    }
    else if (action == pasteAction) {

      // move the selected paths pasted before into this path:

      controller.deleteSelected();
    }
    else if (action == deleteAction) {

      // ask for confirmation:

      File oldFile = (File) selPath.getLastPathComponent();

      if (ComponentBinder.showConfirmDialog(
            ExplorerWindow.getFrame(),
            "Delete folder '"
            + oldFile.getName() + "' and all its content ?",
            "Folder Deletion",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      // delete the selected node:

      TreePath parPath = ComponentBinder.getParentPath(selPath);
      File parent = (File) parPath.getLastPathComponent();
      // Taken while the file still exists, because the removal event needs its former position.
      int index = getIndexOfChild(parent, oldFile);

      root.deleteFiles(new File[] {oldFile});
      notifyNodesRemoved(parPath, index, oldFile);
      setSelectionPath(parPath);
    }
    else if (action == renameAction) {

      // enter a cell editor:

      startEditingAtPath(selPath);
    }
    else if (action == propertiesAction) {
      // Support for properties action:
      // Start counting all files and dirs in a background
      // thread, unless one is already running:

      pendingFiles = new Stack();
      pendingFiles.push(selPath.getLastPathComponent());

      totalSize = 0;
      fileCount = 0;
      folderCount = 0;

      if (scanThread == null) {
        scanThread = new Thread(this);
        // One step below the starting thread's priority, so the scan yields to the event thread.
        scanThread.setPriority(scanThread.getPriority() - 1);
        scanThread.start();
      }
    }
  }
// process

  // returns true in order to accept an action issued by the corresponding menu/button.
  // new folder and paste only need a selection; other actions also need a non-root one.

  public boolean isActionEnabled(ActionItem action) {
    TreePath selPath = getSelectionPath();

    if (selPath == null) {
      return false;
    }
    else if (action == newFolderAction || action == pasteAction) {
      return true;
    }
    else if (((File) selPath.getLastPathComponent()).getParentFile() == null) {
      return false; // not allowed on a root...
    }

    return true;
  }
// accepts

  // displays a context menu with available actions.

  public void mousePressed(MouseEvent event) {
    // no menu without a controller or a popup trigger:

    if (controller == null || !(event.isPopupTrigger() || event.isMetaDown())) {
      return;
    }

    // a right click on a row automatically selects it:

    Point p = event.getPoint();
    int row = getRowForLocation(p.x, p.y);

    // A right click outside any row gives -1 and keeps the current selection.
    if (row >= 0 && !isRowSelected(row)) {
      setSelectionRow(row);
    }

    // create a menu with supported actions and show it:

    RefreshingMenu popupMenu = new RefreshingMenu("", 0, null);

    popupMenu.addItem(newFolderAction);
    popupMenu.addSeparator();
    popupMenu.addItem(cutAction);
    popupMenu.addItem(copyAction);
    popupMenu.addItem(pasteAction);
    popupMenu.addItem(deleteAction);
    popupMenu.addSeparator();
    popupMenu.addItem(renameAction);
    popupMenu.addItem(propertiesAction);
    controller.showPopup(this, popupMenu, p, true);
  }
// mousePressed

  public void mouseClicked(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  public void mouseReleased(MouseEvent event) {
  }

/////////////////////////////////////////////////////////////////////////////
// Support for counting the total size for a (selected) branch directory
/////////////////////////////////////////////////////////////////////////////

  public synchronized void run()
  {
    while (!pendingFiles.isEmpty()) {
      File nextFile = (File) pendingFiles.pop();

      if (nextFile instanceof ArchiveFile) {
        // an archive entry lists its own children:

        ArchiveFile jarFile = (ArchiveFile) nextFile;
        File[] childDirs = jarFile.getDirectoryEntries();

        // Directory entries of an archive count as folders and are scanned in turn. File entries
        // add only to the file count and the size.
        folderCount += childDirs.length;

        // Pushed in reverse, so the first entry is on top of the stack and is scanned first.
        for (int i = childDirs.length; i-- > 0;) {
          pendingFiles.push(childDirs[i]);
        }

        File[] childFiles = jarFile.getFileEntries();

        fileCount += childFiles.length;

        for (int i = childFiles.length; i-- > 0;) {
          totalSize += childFiles[i].length();
        }
      }
      else {
        // Ordinary file system content:

        String[] fileNames = nextFile.list();

        // list() returns null for unreadable directories, and those are skipped. The scanned
        // branch itself is not counted, only its content.
        if (fileNames != null) {
          for (int i = fileNames.length; i-- > 0;) {
            File subFile = new File(nextFile, fileNames[i]);

            if (subFile.isDirectory()) {
              folderCount++;
              pendingFiles.push(subFile);
            }
            else {
              fileCount++;
              totalSize += subFile.length();
            }
          }
        }
      }

      // display the updated statistics of the branch:

      controller.showDirectoryStats(folderCount, fileCount, totalSize);

      try {
        // wait() releases this object's monitor, so the synchronized clearPending() can get in
        // between two directories; once it empties the stack, the loop ends.
        wait(10);
      }
      catch (InterruptedException ignore) {
      }
    }

    // display the final statistics of the branch:

    controller.showDirectoryStats(folderCount, fileCount, totalSize);
    // Cleared so that the next properties request starts a new thread.
    scanThread = null;
  }
// run

  // stops the scan by clearing the pending stack and resets the statistics.

  synchronized void clearPending() {
    if (pendingFiles != null) {
      pendingFiles.clear();
      totalSize = fileCount = folderCount = 0;
    }
  }
// clearPending

/////////////////////////////////////////////////////////////////////////////
// Implementation of the tree model interface with File objects as nodes:
/////////////////////////////////////////////////////////////////////////////

  public String convertValueToText(
    Object value,
    boolean sel,
    boolean expanded,
    boolean leaf,
    int row,
    boolean hasFocus) {
    // roots have an empty name, so their absolute path is shown...

    if (value instanceof File) {
      String simpleName = ((File) value).getName();

      // Top-level entries such as drive roots have an empty name, so their absolute path is shown
      // instead.
      return simpleName.length() > 0 ? simpleName : ((File) value).getAbsolutePath();
    }
    else {
      return value.toString();
    }
  }
// convertValueToText

  public boolean isPathEditable(TreePath path) {
    Object value = path.getLastPathComponent();

    // The root filter and the top-level entries cannot be renamed.
    return value instanceof File && ((File) value).getParentFile() != null;
  }
// isPathEditable

  public Object getRoot() {
    return root;
  }
// getRoot

  public Object getChild(Object parent, int index) {
    return getChildren(parent)[index];
  }
// getChild

  public int getChildCount(Object parent) {
    return getChildren(parent).length;
  }
// getChildCount

  public boolean isLeaf(Object node) {
    // the root and the top-level directories are never leaves:

    if (node instanceof DatabaseFileFilter || ((File) node).getParentFile() == null) {
      return false;
    }
    else if (getChildCount(node) == 0) {
      return true;
    }

    return false;
  }
// isLeaf

  public void valueForPathChanged(TreePath path, Object newValue) {
    try {
      File oldFile = (File) path.getLastPathComponent();
      String fileName = newValue.toString();
      File target = root.renameFile(oldFile, fileName);

      TreePath parPath = ComponentBinder.getParentPath(path);

      notifyStructureChanged(parPath);

      int parIndex = getRowForPath(parPath);
      // The child's row is the parent's row plus one plus its index among the parent's children.
      // For example, a parent on row 3 and a renamed entry at index 2 give row 6. The structure
      // change is sent first so the index reflects the renamed entry.
      int index = parIndex + 1 + getIndexOfChild(
            (File) parPath.getLastPathComponent(),
            target);

      setSelectionRow(index);
    }
    catch (IOException e) {
      ExplorerWindow.showMessageDialog("File Operation Error", e);
    }
  }
// valueForPathChanged

  public int getIndexOfChild(Object parent, Object child) {
    File[] children = getChildren(parent);

    // Compares with equals, not identity, so a newly built File for the same path is found.
    // Returns -1 when it is absent.
    for (int i = children.length; i-- > 0;) {
      if (child.equals(children[i])) {
        return i;
      }
    }

    return -1;
  }
// getIndexOfChild

  private File[] getChildren(Object parent) {
    // Holds only the most recent parent, compared by identity. Repeated calls for one node, as
    // getChildCount then getChild make, reuse a single listing. The returned array is shared, so
    // callers must not modify it.
    if (parent == lastParent) {
      return cachedChildren;
    }

    lastParent = parent;

    if (parent instanceof DatabaseFileFilter) {
      cachedChildren = ((DatabaseFileFilter) parent).getRoots();
      return cachedChildren;
    }
    else if (parent instanceof ArchiveFile) {
      cachedChildren = ((ArchiveFile) parent).getDirectoryEntries();
      return cachedChildren;
    }
    else {
      File file = (File) parent;

      if (!file.isDirectory()) {
        // Plain files and unreadable directories both yield an empty, cached child list.
        cachedChildren = new File[0]; // plain file.
        return cachedChildren;
      }

      String[] fileNames = file.list();

      if (fileNames == null) {
        cachedChildren = new File[0]; // permission denied.
        return cachedChildren;
      }

      // filter out any subdirs that aren't visible:

      ArrayList list = new ArrayList(fileNames.length);
      File subFile;

      // insert the visible subdirectories in sorted order:

      for (int i = fileNames.length; i-- > 0;) {
        subFile = new File(file, fileNames[i]);

        // Only visible directories become nodes; files never appear in the tree.
        if (subFile.isDirectory() && !subFile.isHidden()) {
          int j = list.size();

          // Keeps the list in ascending File order by walking back past every entry that sorts at
          // or after subFile and inserting just behind the first smaller one. For example, with
          // [a, c] and subFile b, j stops at 0 and b goes in at index 1, giving [a, b, c].
          while (--j >= 0 && subFile.compareTo((File) list.get(j)) <= 0) {
            ;
          }

          list.add(j + 1, subFile);
        }
      }
      // for

      // save and return the children once parsed:

      cachedChildren = (File[]) list.toArray(new File[list.size()]);
      return cachedChildren;
    }
  }
// getChildren

  public void addTreeModelListener(TreeModelListener listener) {
    treeModelListeners.add(listener);
  }
// addTreeModelListener

  public void removeTreeModelListener(TreeModelListener listener) {
    treeModelListeners.remove(listener);
  }
// removeTreeModelListener

/////////////////////////////////////////////////////////////////////////////
// Notifications of changes to listeners:
/////////////////////////////////////////////////////////////////////////////

  void notifyStructureChangedBoth(TreePath path1, TreePath path2) {
    // The path with fewer components is notified first. When the counts are equal, path2 goes
    // first.
    if (path1.getPathCount() < path2.getPathCount()) {
      notifyStructureChanged(path1);
      notifyStructureChanged(path2);
    }
    else {
      notifyStructureChanged(path2);
      notifyStructureChanged(path1);
    }
  }
// notifyStructureChangedBoth

  void notifyStructureChanged(TreePath parentPath) {
    lastParent = null;
    TreeModelEvent event = new TreeModelEvent(this, parentPath);

    // Listeners are called in reverse order of registration.
    for (int i = treeModelListeners.size(); i-- > 0;) {
      ((TreeModelListener) treeModelListeners.get(i)).treeStructureChanged(event);
    }
  }
// notifyStructureChanged

  void notifyAllNodesChanged() {
    for (int i = 0; i < getRowCount(); i++) {
      notifyNodesChanged(getPathForRow(i));
    }
  }
// notifyAllNodesChanged

  void notifyNodesChanged(TreePath path) {
    TreeModelEvent event = new TreeModelEvent(this, path);

    for (int i = treeModelListeners.size(); i-- > 0;) {
      ((TreeModelListener) treeModelListeners.get(i)).treeNodesChanged(event);
    }
  }
// notifyNodesChanged

  void notifyNodesInserted(TreePath parentPath, int index, File file) {
    TreeModelEvent event = new TreeModelEvent(
        this,
        parentPath,
        new int[] {index},
        new Object[] {file});

    for (int i = treeModelListeners.size(); i-- > 0;) {
      ((TreeModelListener) treeModelListeners.get(i)).treeNodesInserted(event);
    }
  }
// notifyNodesInserted

  void notifyNodesRemoved(TreePath parentPath, int index, File file) {
    lastParent = null;
    TreeModelEvent event = new TreeModelEvent(
        this,
        parentPath,
        new int[] {index},
        new Object[] {file});

    for (int i = treeModelListeners.size(); i-- > 0;) {
      ((TreeModelListener) treeModelListeners.get(i)).treeNodesRemoved(event);
    }
  }
// notifyNodesRemoved

/////////////////////////////////////////////////////////////////////////////
// Initial tree settings:
/////////////////////////////////////////////////////////////////////////////

  private void configureTree() {
    setEditable(true);
    // The root filter is hidden, so its getRoots() entries form the first visible level.
    setRootVisible(false);
  }

}
// DirectoryTree
