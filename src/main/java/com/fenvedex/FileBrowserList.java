/*
 * Shows the plain files of a directory, or the entries of an archive, as a Swing list for a
 * database file chooser. reload fills the list from the directory, applying the optional filter
 * and sorting the files. Menu items and keyboard shortcuts reach dispatchAction, which calls into
 * the chooser (actionHandler) and the file operations object; these collaborators and the
 * directory are supplied through setters before use. Renaming uses one inline text field placed
 * over the selected cell: startRename shows it, and Enter, Escape or focus loss end it through
 * finishRename.
 */
package com.fenvedex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A list of the files in a directory or archive
 */
public class FileBrowserList extends JList implements ActionListener,
                                                      MouseListener,
                                                      ActionTarget
{
   /**
    * The inline editor starts this many pixels right of the cell's left edge and is narrowed by
    * the same amount, so its right edge stays aligned.
    */
   private static final int EDIT_INSET = 16;

   //
   // Private fields
   //
   private DatabaseFileChooser actionHandler;
   /**
    * Performs the actual create, delete and rename work on disk.
    */
   private DatabaseFileFilter fileOperations;
   /**
    * reload and the new-database and paste actions depend on this; until it is set, those two
    * actions stay disabled.
    */
   private File directory;
   private FileFilter filter;
   /**
    * A single editor instance is reused for every rename.
    */
   private RenameField editor = new RenameField(this);
   /**
    * Each item sends its action back to this list through dispatchAction.
    */
   ActionItem
      newDatabaseItem = new ActionItem("New Database...", 0,
                                       null,
                                       "newDB",
                                       "Create a new database file", this),
      cutItem = new ActionItem("Cut", 0,
                               ActionItem.ctrlShortcut(KeyEvent.VK_X),
                               "cut",
                               "Cut the selected file and moves it to the clipboard", this),
      copyItem = new ActionItem("Copy", 0,
                                ActionItem.ctrlShortcut(KeyEvent.VK_C),
                                "copy",
                                "Copy the selected file to the clipboard", this),
      pasteItem = new ActionItem("Paste", 0,
                                 ActionItem.ctrlShortcut(KeyEvent.VK_V),
                                 "paste",
                                 "Paste clipboard content into the selected directory", this),
      deleteItem = new ActionItem("Delete", 0,
                                  ActionItem.plainShortcut(KeyEvent.VK_DELETE),
                                  "delete",
                                  "Delete the selected file", this),
      renameItem = new ActionItem("Rename...", 0,
                                  null,
                                  null,
                                  "Rename the selected file", this);

   //
   // Constructor
   //

   public FileBrowserList() {
      // initialize has an empty body, so the renderer and the null layout are the real setup.
      initialize();
      setCellRenderer(new FileCellRenderer(this));
      // A null layout keeps the absolute bounds that startRename gives the editor child.
      setLayout(null);

      // Register the keyboard shortcuts of the items:
      deleteItem.registerWith(this);
      cutItem.registerWith(this);
      copyItem.registerWith(this);
      pasteItem.registerWith(this);
      addMouseListener(this);
      // F2 arrives in actionPerformed as the "F2" command while the list has focus.
      registerKeyboardAction(this, "F2", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), JComponent.WHEN_FOCUSED);
   }

   public void setActionHandler(DatabaseFileChooser actionHandler) {
      this.actionHandler = actionHandler;
   }

   public void setFileOperations(DatabaseFileFilter fileOperations) {
      this.fileOperations = fileOperations;
   }

   public void setDirectory(File directory) {
      this.directory = directory;
   }

   public void setFilter(FileFilter filter) {
      this.filter = filter;
   }


   //
   //---------------------------  Menu Action Handler  ---------------------------
   //


   //
   // Perform the command
   //

   public void dispatchAction(ActionItem item) throws IOException {
      // If an item is disabled, ignore action events to prevent keyboard actions
      if (isActionEnabled(item)) {
         //
         if (item == this.newDatabaseItem) {
            // The new file is shown by reloading, then selected and opened for rename so the user
            // can name it at once.
            File file = fileOperations.createDatabase(directory);
            reload();
            setSelectedValue(file, true);
            startRename();
         } else
            //
         if (item == this.cutItem) {
            // Repainting lets the renderer show lightened icons for files in the chooser's
            // anchored selection.
            actionHandler.setSelectedItemsWithAnchor(getSelectedValues());
            repaint();
         } else
            //
         if (item == this.copyItem) {
            actionHandler.setSelectedItems(getSelectedValues());
         } else
            //
         if (item == this.pasteItem) {
            actionHandler.deleteSelected();
         } else
            //
         if (item == this.deleteItem) {
            // Any answer other than Yes, including closing the dialog, cancels the delete.
            if (ComponentBinder.showConfirmDialog(ExplorerWindow.getFrame(),
                                                  "Delete selected file[s] ?",
                                                  "File Deletion", JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION) {
               return ;
            }
            Object[] selection = getSelectedValues();
            File[] files = new File[selection.length];
            // The copy into File[] works because reload only puts File objects in the list.
            System.arraycopy(selection, 0, files, 0, selection.length);
            try {
               fileOperations.deleteFiles(files);
            } finally {
               // Reloading in finally keeps the list in line with the disk even when deleteFiles
               // throws partway through.
               reload();
            }
         } else
            //
         if (item == this.renameItem) {
            startRename();
         }
      }
   }

   //
   // Indicates whether a command's icon should be enabled or disabled.
   //

   public boolean isActionEnabled(ActionItem item) {
      // New database and paste need a target directory; every other item needs at least one
      // selected file.
      if (item == this.newDatabaseItem || item == this.pasteItem) {
         return this.directory != null;
      } else {
         return getSelectedValue() != null;
      }
   }

   //
   // Perform a command (on keyboard shortcuts) - only F2 is used here
   //

   public void actionPerformed(ActionEvent event) {
      //
      if ("F2".equals(event.getActionCommand())) {
         startRename();
      }
   }


   //
   //-------------------------  MouseListener Implementation  --------------------
   //


   public void mouseClicked(MouseEvent event) {
      // On double click invoke an "OK" command:
      if (actionHandler != null && event.getClickCount() >= 2
          && this.locationToIndex(event.getPoint()) >= 0) {
         // A double click counts only when it lands on a list cell, and it approves the chooser's
         // selection.
         actionHandler.approveSelection();
      }
   }

   // Empty mouse event handlers
   public void mouseEntered(MouseEvent event) {
   }
   public void mouseExited(MouseEvent event) {
   }
   public void mouseReleased(MouseEvent event) {
   }

   //
   // On right click bring a context sensitive menu
   //

   public void mousePressed(MouseEvent event) {
      if (actionHandler != null && (event.isPopupTrigger() || event.isMetaDown())) {
         // Choose an item:
         Point point = event.getPoint();
         int index = locationToIndex(point);
         // Right-clicking an unselected cell selects only that cell, while right-clicking inside
         // the current selection keeps a multiple selection intact.
         if (index >= 0 && !isSelectedIndex(index)) {
            this.setSelectedIndex(index);
         }
         if (index < 0) {
            // Clicking outside any cell clears the selection, so the file actions become disabled.
            getSelectionModel().clearSelection();
         }

         // Build and activate the menu:
         RefreshingMenu menu = new RefreshingMenu("", 0, null);
         menu.addItem(newDatabaseItem);
         menu.addSeparator();
         menu.addItem(cutItem);
         menu.addItem(copyItem);
         menu.addItem(pasteItem);
         menu.addItem(deleteItem);
         menu.addSeparator();
         menu.addItem(renameItem);
         actionHandler.showPopup(this, menu, point, true);
      }
   }

   //
   // Reload the list
   //
   public void reload() {
      ArrayList list = new ArrayList();
      // Archive entries are only filtered; directory entries are also skipped if they are
      // subdirectories.
      if (directory instanceof ArchiveFile) {
         ArchiveFile af = (ArchiveFile)directory;;
         File[] files = af.getEntries();
         for (int i = 0; i < files.length; i++) {
            if (filter == null || filter.accept(files[i])) {
               list.add(files[i]);
            }
         }
      } else {
         String[] files = directory.list();
         // File.list returns null when the directory cannot be read, which leaves the list empty.
         if (files != null) {
            for (int i = 0; i < files.length; i++) {
               File file = new File(directory, files[i]);
               if (!file.isDirectory()) {
                  if (filter == null || filter.accept(file)) {
                     list.add(file);
                  }
               }
            }
         }
      }

      // Sorting uses File's natural pathname order.
      Collections.sort(list);
      setListData(list.toArray());
   }


   //
   //---------------------------  File Cell Renderer  ----------------------------
   //

   static class FileCellRenderer extends DefaultListCellRenderer implements Serializable
   {
      //
      // Private fields
      //
      private ImageIcon fileIcon;
      private ImageIcon classIcon;
      private ImageIcon databaseIcon;
      private ImageIcon selectedFileIcon;
      private ImageIcon selectedClassIcon;
      private ImageIcon selectedDatabaseIcon;
      private final FileBrowserList browser;

      /**
       * Constructor
       */
      FileCellRenderer(FileBrowserList browser) {
         this.browser = browser;
         // Icons are loaded once per renderer, and the lightened variants are derived from them.
         fileIcon = Util.loadIcon("file.gif");
         classIcon = Util.loadIcon("classFile.gif");
         databaseIcon = Util.loadIcon("db.gif");
         selectedFileIcon = DatabaseFileChooser.lightenIcon(this.fileIcon.getImage());
         selectedClassIcon = DatabaseFileChooser.lightenIcon(this.classIcon.getImage());
         selectedDatabaseIcon = DatabaseFileChooser.lightenIcon(this.databaseIcon.getImage());
      }

      //
      // Get the rendering component
      //

      public Component getListCellRendererComponent(JList list, Object value, int index,
                                                    boolean isSelected, boolean cellHasFocus) {
         Component renderer = super.getListCellRendererComponent(list, value, index,
                                                                 isSelected, cellHasFocus);
         // Values that are not files are shown by the default renderer unchanged.
         if (!(value instanceof File)) {
            return renderer;
         }
         File f = (File)value;
         // Set displayed text:
         ((JLabel)renderer).setText(f.getName());

         // Find icon according to selection and file type:
         String path = f.getName();
         ImageIcon fileIcon;
         // "Selected" here means being in the chooser's anchored selection (for example after
         // Cut), not list selection.
         boolean selected = browser.actionHandler != null && browser.actionHandler.isInAnchoredSelection(f);
         // The suffix tests are case-sensitive, so ".ODB" gets the generic file icon.
         if (path.endsWith(".odb")) {
            fileIcon = (selected) ? this.selectedDatabaseIcon : this.databaseIcon;
         } else
            //
         if (path.endsWith(".class")) {
            fileIcon = (selected) ? this.selectedClassIcon : this.classIcon;
         } else
            //
         {
            fileIcon = (selected) ? this.selectedFileIcon : this.fileIcon;
         }

         // Bind an icon:
         JPanel result = new JPanel();
         result.setLayout(new BorderLayout());
         JLabel iconLabel = new JLabel(fileIcon);
         result.add(iconLabel, BorderLayout.WEST);
         result.add(renderer, BorderLayout.CENTER);
         return result;
      }
   }


   //
   //--------------------------  "Rename" Operations  ----------------------------
   //


   //
   // Start "Rename" operation
   //

   public void startRename() {
      // Get selected file:
      File file = (File)getSelectedValue();
      // With no selection there is nothing to rename, so the call does nothing.
      if (file == null) {
         return ;
      }

      // Init the inline editor:
      editor.setText(file.getName());
      // finishRename renames this remembered file, not whatever is selected when editing ends.
      editor.editedFile = file;

      // Bind the editor to the proper location:
      int index = getSelectedIndex();
      if (index < 0) {
         index = 0;
      }
      Rectangle bounds = getCellBounds(index, index);
      // Clipping to the visible area keeps the editor on screen. For example, cell bounds x=0 and
      // width 200 become editor x=16 and width 184.
      bounds = bounds.intersection(this.getVisibleRect());
      bounds.x += EDIT_INSET;
      bounds.width -= EDIT_INSET;
      editor.setBounds(bounds);

      // Activate the editor:
      this.add(editor);
      editor.setVisible(true);
      editor.requestFocus();
      // Selecting all the text lets typing replace the whole old name.
      editor.selectAll();
   }

   //
   // The inline editor class
   //
   private static class RenameField extends JTextField implements FocusListener, ActionListener
   {
      /**
       * startRename sets this before the editor is shown.
       */
      File editedFile;
      private final FileBrowserList browser;

      RenameField(FileBrowserList browser) {
         this.browser = browser;
         this.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createLineBorder(Color.black, 1),
             BorderFactory.createEmptyBorder(1, 1, 1, 1)));
         this.addFocusListener(this);
         // Enter commits the typed name; Escape cancels by passing null and gives focus back to
         // the list.
         this.registerKeyboardAction(this, "ENTER", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
         this.registerKeyboardAction(this, "ESC", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
      }

      public void actionPerformed(ActionEvent event) {
         if ("ENTER".equals(event.getActionCommand())) {
            browser.finishRename(getText());
         } else
            //
         if ("ESC".equals(event.getActionCommand())) {
            browser.finishRename(null);
            browser.requestFocus();
         }
      }

      /**
       * Losing focus also commits, so clicking elsewhere applies the typed name.
       */
      public void focusLost(FocusEvent event) {
         browser.finishRename(getText());
      }

      public void focusGained(FocusEvent event) {}
   }

   //
   // Finish the editor's performance
   //

   public void finishRename(String newName) {
      // finishRename can be reached again (for example, by focus loss after Enter hides the
      // editor), and the visibility check makes such later calls do nothing.
      if (editor.isVisible()) {
         editor.setVisible(false);
         if (newName != null) {
            try {
               // A name without a dot gets ".odb" added, so "sales" becomes "sales.odb" while
               // "sales.bak" stays unchanged.
               if (newName.indexOf('.') < 0) {
                  newName += ".odb";
               }
               // An unchanged name skips the rename, the reload and the reselection.
               if (!editor.editedFile.getName().equals(newName)) {
                  File file = fileOperations.renameFile(editor.editedFile, newName);
                  this.reload();
                  this.setSelectedValue(file, true);
                  this.requestFocus();
               }
            } catch (IOException e) {
               // On failure the editor is already hidden, so the typed name is dropped after the
               // error dialog.
               ExplorerWindow.showMessageDialog("File Operation Error", e);
            }
         }
      }
   }

   private void initialize() {
   }
}
