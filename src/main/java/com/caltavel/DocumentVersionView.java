/*
 * Shows either a document's versions or its drafts in a two-column table, with action buttons
 * below it; the constructor's type picks which. The view observes the controller's model.
 * updateView reloads rows on the two event types it handles and whenever the controller or
 * document is set. It takes the model's versions or drafts list and passes it to
 * FilesTableVersionModel, which wraps each entry in a FileNode. Focus and selection listeners
 * toggle the sync, delete and open buttons. The button, double-click and renderer code read the
 * selected row's FileNode back from column 1 and act on its file through the controller.
 */
package com.caltavel;

import com.caltavel.concept.Document;
import com.caltavel.controllers.DocumentController;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.DocumentModel;
import com.caltavel.ui.swing.KColor;
import com.caltavel.ui.swing.KDefaultTableCellRenderer;
import com.caltavel.ui.util.Utilities;
import com.caltavel.versioning.Draft;
import com.caltavel.versioning.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public class DocumentVersionView extends JPanel implements Observer

{

   private static transient Logger LOG = Logger.getLogger (DocumentVersionView.class.getName ());

   /**
    * Values for type. init builds the versions layout only for VERSIONS_LIST and the drafts layout
    * for any other value, while clearAll and updateView test each constant explicitly.
    */
   public static final int VERSIONS_LIST   =   0;
   public static final int DRAFTS_LIST     =   1;

   private static final String REPLACE_TEXT = "Replace Your Version";


   protected DocumentController controller;
   /**
    * Fixed at construction. init creates only the buttons of one mode, so the other mode's button
    * fields stay null.
    */
   protected int type;

   protected JTable table;  
   protected FilesTableVersionModel model;

   protected JScrollPane filesListScrollPane;
   protected JPanel buttonPanel;

   protected JLabel cvTitle, 
                      cvCreated,
                      cvModified;


   protected JButton versionButton,
                     deleteButton,
                     rollbackButton,
                     syncVersionButton,
                     syncDraftButton,
                     openDraftButton;


   protected FocusController focusController;
   protected ListSelectionController listSelectionController;

   /**
    * The controller may be null. The view then stays empty until setDocumentController supplies
    * one.
    */
   public DocumentVersionView (int type, DocumentController controller)
   {
      this.controller = controller;
      setLayout (new BorderLayout ());
      this.type = type;

      model = new FilesTableVersionModel ();
      table = new JTable (model);
      table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
      table.addMouseListener (new OpenFileController ());

      // init creates focusController and listSelectionController, so it must run before the two
      // registrations below; run later, those fields would still be null when the listeners are
      // added.
      init ();

      table.addFocusListener (focusController);
      table.getSelectionModel ().addListSelectionListener (listSelectionController);

      // Column 0 holds the date. A minimum width of 0 lets both columns shrink freely when the
      // panel is narrow.
      table.getColumnModel ().getColumn (0).setMinWidth (0);
      table.getColumnModel ().getColumn (0).setPreferredWidth (25);

      table.getColumnModel ().getColumn (1).setMinWidth (0);
      // Column 1 cells hold FileNode objects rather than strings, so this renderer casts them and
      // draws the version label or possessor name.
      table.getColumnModel ().getColumn (1).setCellRenderer (new DocumentNameTableCellRenderer ());

      if (controller != null)
      {
        controller.getModel().addObserver (this);
      }

   }

   /**
    * Builds the button row for the current type and wraps the table in a scroll pane. Every button
    * starts disabled; updateView and the listeners enable them later. The sync command string
    * given to the two listeners is how enableSyncButton knows which sync button to toggle.
    */
   protected void init ()
   {
      ButtonActionController actionController = new ButtonActionController ();

      buttonPanel = new JPanel ();
      buttonPanel.setBorder (BorderFactory.createEmptyBorder (0, 15, 0, 15));

      ((FlowLayout)buttonPanel.getLayout ()).setAlignment (FlowLayout.RIGHT);
      ((FlowLayout)buttonPanel.getLayout ()).setVgap (5);
      ((FlowLayout)buttonPanel.getLayout ()).setHgap (0);

      // The versions layout gets sync, rollback, version and open buttons; the drafts layout gets
      // sync, delete and open. The right-aligned FlowLayout keeps them in the order they are
      // added.
      if (type == VERSIONS_LIST)
      {
         focusController = new FocusController ("syncversion");
         listSelectionController = new ListSelectionController ("syncversion");

         versionButton = new JButton ("Version");
         versionButton.setToolTipText ("Creates a new back-up of your document");

         // updateUI comes after the client property so that the UI delegate is reinstalled with
         // the property already set.
         versionButton.putClientProperty ("Button.small", "true");
         versionButton.updateUI ();

         versionButton.addActionListener (actionController);
         // Action commands are the strings matched in ButtonActionController.actionPerformed.
         versionButton.setActionCommand ("version");
         // Buttons are not focusable, so clicking one does not take focus from the table.
         // Otherwise FocusController.focusLost would disable the sync and delete buttons before
         // they were used.
         versionButton.setFocusable (false);
         versionButton.setOpaque (false);
         // Enabled by updateView only when the user owns a versionable document.
         versionButton.setEnabled (false);
         
         rollbackButton = new JButton ("Rollback");
         rollbackButton.setToolTipText ("Removes the last backup version");
         
         rollbackButton.putClientProperty ("Button.small", "true");
         rollbackButton.updateUI ();

         rollbackButton.addActionListener (actionController);
         rollbackButton.setActionCommand ("rollback");
         rollbackButton.setFocusable (false);
         rollbackButton.setOpaque (false);
         // updateView enables rollback only when the current version number is above 1.
         rollbackButton.setEnabled (false);
         
         syncVersionButton = new JButton (REPLACE_TEXT);
         syncVersionButton.setToolTipText ("Replaces your version with the selected Version");

         syncVersionButton.putClientProperty ("Button.small", "true");
         syncVersionButton.updateUI ();

         syncVersionButton.addActionListener (actionController);
         // "syncversion" is also the syncCmd handed to the focus and selection listeners, so
         // enableSyncButton maps it to this button.
         syncVersionButton.setActionCommand ("syncversion");
         syncVersionButton.setFocusable (false);
         syncVersionButton.setEnabled (false);
         syncVersionButton.setOpaque (false);
         syncVersionButton.setEnabled (false);

         openDraftButton = new JButton ("Open");
         openDraftButton.setToolTipText ("Opens the selected Version");

         openDraftButton.putClientProperty("Button.small", "true");
         openDraftButton.updateUI();

         openDraftButton.addActionListener (actionController);
         // Both layouts assign the same openDraftButton field and use the same "open" command.
         openDraftButton.setActionCommand ("open");
         openDraftButton.setFocusable (false);
         openDraftButton.setEnabled (false);
         openDraftButton.setOpaque (false);
         openDraftButton.setEnabled (false);

         buttonPanel.add (syncVersionButton);
         buttonPanel.add (rollbackButton);
         buttonPanel.add (versionButton);
         buttonPanel.add (openDraftButton);

         add (buttonPanel, BorderLayout.SOUTH);

      }
      else
      {
         focusController = new FocusController ("syncdraft");
         listSelectionController = new ListSelectionController ("syncdraft");
         
         deleteButton = new JButton ("Delete");
         deleteButton.setToolTipText ("Deletes the selected version");
         
         deleteButton.putClientProperty ("Button.small", "true");
         deleteButton.updateUI ();
         
         deleteButton.addActionListener (actionController);
         deleteButton.setActionCommand ("deletedraft");
         deleteButton.setFocusable (false);
         deleteButton.setAlignmentX (1f);
         deleteButton.setOpaque (false);
         deleteButton.setEnabled (false);
         
         syncDraftButton = new JButton (REPLACE_TEXT);
         syncDraftButton.setToolTipText ("Replaces your version with the selected Version");

         syncDraftButton.putClientProperty ("Button.small", "true");
         syncDraftButton.updateUI ();

         syncDraftButton.addActionListener (actionController);
         syncDraftButton.setActionCommand ("syncdraft");
         syncDraftButton.setFocusable (false);
         syncDraftButton.setEnabled (false);
         syncDraftButton.setOpaque (false);
         syncDraftButton.setEnabled (false);

         openDraftButton = new JButton ("Open");
         openDraftButton.setToolTipText ("Opens the selected Version");

         openDraftButton.putClientProperty("Button.small", "true");
         openDraftButton.updateUI();
               
         openDraftButton.addActionListener (actionController);
         openDraftButton.setActionCommand ("open");
         openDraftButton.setFocusable (false);
         openDraftButton.setEnabled (false);
         openDraftButton.setOpaque (false);
         openDraftButton.setEnabled (false);

         buttonPanel.add (syncDraftButton);
         buttonPanel.add (deleteButton);
         buttonPanel.add (openDraftButton);


         add (buttonPanel, BorderLayout.SOUTH);
      }

      // Vertical scrollbar always and horizontal never, so the table is sized to the viewport
      // width.
      filesListScrollPane = new JScrollPane (table,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      filesListScrollPane.setBorder (BorderFactory.createMatteBorder (1,1,1,1, KColor.COMPONENT_BORDER_COLOR));
      add (filesListScrollPane, BorderLayout.CENTER);
   }

   /**
    * Also mirrors the colour onto the button panel. The null check is needed because the JPanel
    * constructor can call setBackground while installing look-and-feel colours, before buttonPanel
    * exists. A null colour removes the "Panel.useBackground" property.
    */
   public void setBackground (Color c)
   {
      putClientProperty ("Panel.useBackground", (c != null)? "true" : null);

      if (buttonPanel != null)
      {
         buttonPanel.putClientProperty ("Panel.useBackground", (c != null)? "true" : null);
         buttonPanel.setBackground (c);
      }

      super.setBackground (c);
   }

   /**
    * Detaches from the old model before attaching to the new one, so only one model notifies this
    * view. A null controller empties the view through updateView.
    */
   public void setDocumentController (DocumentController controller)
   {
      if (this.controller != null)
         this.controller.getModel().removeObserver (this);

      this.controller = controller;
      if (this.controller != null)
      {
        this.controller.getModel().addObserver (this);
      }
     
      updateView ();
   }
   
   /**
    * Does nothing without a controller. Otherwise it sets the document as the concept model's
    * concept and reloads the rows.
    */
   public void setDocument (Document document)
   {
      if (controller != null)
      {
        controller.getConceptModel().setConcept (document);
        updateView ();
      }
   }

   /**
    * Only event types 322 and 203 trigger a refresh; every other type is ignored.
    */
   public void update (ModelUpdateEvent e)
   {
      switch (e.getType ())
      {
         case 322:
         {
            LOG.debug ("------- DOC VERSIONING INSPECTOR CHANGE_DOCUMENT -------");
            updateView ();
            break;
         }
         case 203:
         {
            LOG.debug ("------- DOC VERSIONING INSPECTOR REMOVE_DOCUMENT -------");
            updateView ();
            break;
         }
      }
   }


  

   /**
    * Empties the table and disables the mode's owner-only buttons. The sync and open buttons are
    * left to the selection and focus listeners.
    */
   protected void clearAll ()
   {
      model.setDrafts (null);

      if (type == VERSIONS_LIST)
      {
         versionButton.setEnabled (false);
         rollbackButton.setEnabled (false);
      }

      if (type == DRAFTS_LIST)
      {
         deleteButton.setEnabled (false);
      }
   }

   /**
    *  Updates the contents to reflect the selected document.
    */
   protected void updateView ()
   {
      // Without a controller the view is emptied. Otherwise the model must be a DocumentModel.
      if (controller == null)
      {
         clearAll ();
         return;
      }
      // Both a missing controller and a missing document lead to the same empty state through
      // clearAll.
      DocumentModel m = (DocumentModel)controller.getModel ();
      Document doc = m.getDocument ();
      if (doc == null)
      {
         clearAll ();
         return;
      }

      if (m.isVersionable ())
      {

      }

      // Both getVersions and getDrafts lists go through setDrafts, which casts each element to
      // Draft.
      if (type == VERSIONS_LIST)
      {
         model.setDrafts (m.getVersions ());
      } else
      {
         model.setDrafts (m.getDrafts ());
      }
      table.setEnabled (true);

      // Version and rollback are only offered to the owner of a versionable document. Rollback
      // also needs more than one version; for example, current version 1 leaves it disabled and
      // version 2 enables it.
      if (m.isOwner () && m.isVersionable ())
      {
         if (type == VERSIONS_LIST)
         {
            versionButton.setEnabled (true);
            if (m.getCurrentVersionNumber() > 1)
            {
              rollbackButton.setEnabled(true);
            } else
            {
              rollbackButton.setEnabled(false);
            }
         }

         // Moves the rectangle to start at the table's bottom edge, for example y 0 and height 160
         // gives y 160, so scrolling to it brings the last row into view.
         Rectangle r = table.getBounds ();
         r.setLocation (r.x, (int)(r.y + r.getHeight ()));
         table.scrollRectToVisible (r);
      }
      else
      {
         if (type == VERSIONS_LIST)
         {
            versionButton.setEnabled (false);
            rollbackButton.setEnabled (false);
         }
      }


      // After a reload the delete button stays off until a selection or focus event re-enables it.
      if (type == DRAFTS_LIST)
      {
         deleteButton.setEnabled (false);
      }
   }

   
   /**
    * Each row is a FileNode. Column 0 is a date and column 1 is the node itself; the header text
    * depends on the view type.
    */
   protected class FilesTableVersionModel extends AbstractTableModel
   {
      private List nodes = new ArrayList ();
      

      public FilesTableVersionModel ()
      {
   
      }

      /**
       * files must be non-null. Listeners are told that the old rows were removed and the new ones
       * inserted.
       */
      public void setFiles (File [] files)
      {
         int n = nodes.size ();
         nodes.clear ();

         for (int i = 0, s = files.length; i < s; i++)
         {
            nodes.add (new FileNode (files [i]));
         }

         fireTableRowsDeleted (0, n);
         fireTableRowsInserted (0, nodes.size ());
      }

      /**
       * A null list gives an empty table. Every element must be a Draft, or the cast throws
       * ClassCastException.
       */
      public void setDrafts (List drafts)
      {
         int n = nodes.size ();
         nodes.clear ();

         if (drafts != null)
         {
            for (int i = 0, s = drafts.size (); i < s; i++)
            {
               Draft d = (Draft)drafts.get (i);
               nodes.add (new FileNode (d));
            }
         }

         fireTableRowsDeleted (0, n);
         fireTableRowsInserted (0, nodes.size ());
      }

      public String getColumnName (int column)
      {
         switch (column)
         {
            case 0:
            {
              if (type == VERSIONS_LIST)
                return "Versioned";
              else
                return "Modified";
            }
            case 1:
            {
              if (type == VERSIONS_LIST)
                return "Versions";
              else
                return "Team Member";
            }
            default:
            return "";
         }
      }

      public int getColumnCount ()
      {
         return 2;
      }

      public int getRowCount ()
      {
         return nodes.size ();
      }

      /**
       * In column 0, versions show their versioned timestamp and drafts show their file's
       * lastModified time. File.lastModified returns 0 for a missing file. Column 1 returns the
       * node for the renderer and the handlers.
       */
      public Object getValueAt (int row, int column)
      {
         FileNode node = (FileNode)nodes.get (row);
         // getFile is called for every cell. It builds and caches the File from the draft's
         // location on first use.
         File file = node.getFile ();

         switch (column)
         {
            case 0:
            {
               if (type == VERSIONS_LIST)
                 return new CustomDateFormat (new Date (node.getVersioned ()));
               else
                 return new CustomDateFormat (new Date (file.lastModified ()));
            }
            case 1:
            {
               return node;
            }
            default:
            return "";
         }
      }
   }

   /**
    * Wraps either a Draft or a File. Only getFile works for both; the other accessors read the
    * draft, so a node built from a File would throw NullPointerException in them.
    */
   protected class FileNode
   {
      private Draft draft;
      private File file;


      public FileNode (Draft draft)
      {
        this.draft = draft;
      }

      public FileNode (File file)
      {
         this.file = file;
      }


      public File getFile ()
      {
         // Created lazily from the draft's location and then cached in the field.
         if (file == null)
           file = new File(draft.getLocation ());
         return file;
      }
      
      public String getPossessorName ()
      {
        return draft.getPossessor ().getName ();
      }
      
      public boolean isVersion ()
      {
        return draft instanceof Version;
      }

      /**
       * 0 for a plain draft, which is not a Version.
       */
      public long getVersioned ()
      {
         if (isVersion ())
          return ((Version)draft).getVersioned ();

         return 0;
      }

      public int getVersionNumber ()
      {
         // -1 marks a draft that is not a Version.
         if (isVersion ())
           return ((Version)draft).getVersionNumber ();
         return -1;
      }

      public String toString ()
      {
         return draft.getName ();
      }


   }


   /**
    *  Adjusts the table's selection colors on focus changes and enables
    *  or disables the buttons that act on the selected row.
    */
   protected class FocusController extends FocusAdapter
   {

      private String syncCmd;

      public FocusController (String syncCmd)
      {
        this.syncCmd = syncCmd;
      }

      /**
       * Uses the focused selection colours and re-enables the sync and delete buttons if a row is
       * still selected. The open button is left to the selection listener.
       */
      public void focusGained (FocusEvent e)
      {
         JTable tbl = (JTable)e.getSource ();
         tbl.setSelectionBackground (UIManager.getColor ("selectionBackground"));
         tbl.setSelectionForeground (UIManager.getColor ("selectionForeground"));
         enableButton (tbl);
      }

      /**
       * Losing focus switches to the unfocused selection colours and disables sync and delete
       * whatever the selection, so those actions are only offered while the table has focus.
       */
      public void focusLost (FocusEvent e)
      {
         JTable tbl = (JTable)e.getSource ();
         tbl.setSelectionBackground (UIManager.getColor ("noFocusSelectionBackground"));
         tbl.setSelectionForeground (UIManager.getColor ("noFocusSelectionForeground"));
         enableSyncButton (syncCmd, false);

         if (type == DRAFTS_LIST)
            deleteButton.setEnabled (false);
      }

      public void setCommand (String cmd)
      {
        syncCmd = cmd;
      }

      /**
       * Row -1 means no selection, so only an index of 0 or more enables the buttons.
       */
      protected void enableButton (JTable tbl)
      {
         int selRow = tbl.getSelectedRow ();
         if (selRow > -1)
         {
            enableSyncButton (syncCmd, true);
            if (type == DRAFTS_LIST)
              deleteButton.setEnabled (true);
         }
         else
         {
            enableSyncButton (syncCmd, false);
            if (type == DRAFTS_LIST)
               deleteButton.setEnabled (false);
         }
      }
   }

   protected class ListSelectionController implements ListSelectionListener
   {

      private String syncCmd;

      public ListSelectionController (String syncCmd)
      {
         this.syncCmd = syncCmd;
      }

      public void valueChanged (ListSelectionEvent e)
      {
         // Adjusting events are skipped, so the buttons update once per finished selection change.
         // The outer table is used rather than the event source.
         if (!e.getValueIsAdjusting ())
         {
            enableButton (table);
         }
      }

      public void setCommand (String cmd)
      {
         syncCmd = cmd;
      }

      /**
       * Unlike the focus version, this also toggles the open button, which both layouts create.
       */
      protected void enableButton (JTable list)
      {
         int selRow = list.getSelectedRow ();
         if (selRow > -1)
         {
            enableSyncButton (syncCmd, true);
            if (type == DRAFTS_LIST)
              deleteButton.setEnabled (true);

            openDraftButton.setEnabled (true);
         }
         else
         {
            enableSyncButton (syncCmd, false);
            if (type == DRAFTS_LIST)
               deleteButton.setEnabled (false);

            openDraftButton.setEnabled (false);
         }
      }

   }

   protected class OpenFileController extends MouseAdapter
   {
      /**
       * Only a press with click count 2 opens a row.
       */
      public void mousePressed (MouseEvent evt)
      {
         if (evt.getClickCount ()== 2)
         {
            JTable tbl = (JTable)evt.getSource ();
            int row = tbl.rowAtPoint (evt.getPoint ());
            // Double-click outside any row
            if (row < 0)
               return;
            // Column 1 holds the FileNode, so the file is reached through it.
            FileNode node = (FileNode)tbl.getValueAt (row, 1);
            if (node != null)
            {
               int result = openVersionOrDraft (node.getFile ());
               if (result != 0)
               {
                 // A non-zero result from the controller is printed and not shown to the user.
                 System.out.println ("--> OPEN FILE RETURN A NON-ZERO RESULT [" + result + "]");
               }
            }
         }
      }
   }

   /**
    * controller must be non-null here.
    */
   protected int openVersionOrDraft (File file)
   {
     return controller.openVersionOrDraft (file);
   }

   protected class ButtonActionController implements ActionListener
   {
      public void actionPerformed (ActionEvent evt)
      {
         // Dispatches on the action command set in init. The sync, delete and open branches use
         // table.getSelectedRow(). They rely on those buttons being enabled only while a row is
         // selected, because row -1 would make nodes.get throw.
         String cmd = evt.getActionCommand ();
         if ("version".equals (cmd))
         {
            System.out.println ("--> VERSION <--");
            controller.version ();

         } else if ("rollback".equals (cmd))
         {
           System.out.println ("--> ROLLBACK <--");
           
           try
           {
             // Only MissingResourceException from rollback is caught and printed; any other
             // exception propagates to the event dispatch thread.
             controller.rollback ();
           } catch (MissingResourceException x)
           {
             x.printStackTrace ();
           }
        } else if ("syncversion".equals (cmd))
         {
            // The branch continues only when confirmSyncDraft returns 0.
            int result = Confirmation.confirmSyncDraft ("Do you want to replace your version with the version you just selected?");
            if (result == 0)
            {
               FileNode node = (FileNode)table.getValueAt (table.getSelectedRow (), 1);
               syncDraftWithFile (node.getFile ());
            }
         }
         else if ("syncdraft".equals (cmd))
         {
            // Same path as syncversion; only the button and command differ.
            int result = Confirmation.confirmSyncDraft ("Do you want to replace your version with the version you just selected?");
            if (result == 0)
            {
               FileNode node = (FileNode)table.getValueAt (table.getSelectedRow (), 1);
               syncDraftWithFile (node.getFile ());
            }
         }
         else if ("deletedraft".equals (cmd))
         {
            int result = Confirmation.confirmSyncDraft ("Delete this version?");
            if (result == 0)
            {
               FileNode node = (FileNode)table.getValueAt (table.getSelectedRow (), 1);
               File f = node.getFile ();
               // Deletes the draft's file directly, then reloads the rows from the model.
               f.delete ();
               updateView();

            }
         } else if ("open".equals (cmd))
         {
            FileNode node = (FileNode)table.getValueAt (table.getSelectedRow (), 1);
            openVersionOrDraft (node.getFile ());
         }
       }
   }


   protected class DocumentNameTableCellRenderer extends KDefaultTableCellRenderer
   {

      Font font = getFont ();
      Font missingFileFont = new Font (getFont ().getName (), Font.ITALIC, getFont().getSize ());

      public DocumentNameTableCellRenderer ()
      {
         super();
      }

      public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
                                                    boolean hasFocus, int row, int column)
      {
         super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);

         // value is the FileNode returned for column 1.
         FileNode node = (FileNode)value;

         if (isSelected)
         {
            setBackground (table.getSelectionBackground());
            setForeground (table.getSelectionForeground());
         } else
         {
            // The background of unselected cells is left as the superclass renders it.
            setForeground(table.getForeground ());
         }


         setIcon (getIcon (node.getFile ()));

         // Versions show "Version " plus their number, for example "Version 3", and drafts show
         // the possessor's name. Both are truncated to the cell's current width.
         if (node.isVersion ())
         {
           setText (formatText ("Version " + node.getVersionNumber (),
             table.getCellRect (row, column, true).width));
         } else  {
           setText (formatText (node.getPossessorName (),
                   table.getCellRect (row, column, true).width));
         }
         return this;
      }

      public Icon getIcon (File file)
      {
        return null;
      }

      public String formatText (String name, int width)
      {
         // Truncation uses the renderer font's metrics, so the text fits the pixel width passed
         // in.
         return Utilities.truncateString (name, width, 1, getFontMetrics (getFont ()));
      }
   }



   /**
    * If the controller reports failure, a message suggests closing the user's version and trying
    * again.
    */
   protected void syncDraftWithFile (File f)
   {
      if (!controller.updateDraftToFile (f))
      {
         Confirmation.confirmMessage (
                 "Update Version", "Was unable to update your version with the selected version. If your version is open close it and try again.");
      }
   }

   /**
    * Picks the button by command. The other mode's button stays null but is never chosen, because
    * each mode's listeners carry that mode's own command.
    */
   protected void enableSyncButton (String syncCmd, boolean enabled)
   {
      if ("syncversion".equals (syncCmd))
         syncVersionButton.setEnabled (enabled);
      else if ("syncdraft".equals (syncCmd))
         syncDraftButton.setEnabled (enabled);


   }



}
