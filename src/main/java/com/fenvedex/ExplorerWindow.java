package com.fenvedex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jdo.JDODataStoreException;
import javax.jdo.Query;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
* Class ExplorerWindow is the main controller of the ObjectDB Explorer
* application. It owns the frame, the open database and the menu actions.
*/
public final class ExplorerWindow implements FocusListener, ActionTarget, EditableTree {

   public static final String appTitle = "ObjectDB Explorer";

   /** The singleton instance of ExplorerWindow */
   public static ExplorerWindow instance;

   private ExplorerFrame frame;

   /** A session with active database. null if no database is active. */
   private SessionManager database;

   private String databasePath; // Keep the path of the open database


   /** A clipboard to hold temporary objects references */
   private Clipboard referenceClipboard = new Clipboard("Reference Clipboard");

   /** Tracks the last active view */
   private ObjectView activeView; // Does not include dialogs and message boxes

   /** The Component that have focus while the mouse pops up a menu */
   private Component pendingFocus;

   /** Open (or create) a local database file - without a database server */
   public ActionItem openLocalAction = new ActionItem("Open Local...", KeyEvent.VK_O, ActionItem.shortcutKey(KeyEvent.VK_O), "open", "Open (or create) a local database file - without a database server", this);

   /** Open (or create) a remote database file - using a database server */
   public ActionItem openRemoteAction = new ActionItem("Open Remote...", KeyEvent.VK_R, null, "openRemote", "Open (or create) a remote database file - using a database server", this);

   /** Close the database */
   public ActionItem closeAction = new ActionItem("Close", KeyEvent.VK_C, null, null, "Close the database", this);

   /** Save changes into the database (commit transaction) */
   public ActionItem saveAction = new ActionItem("Save Changes", KeyEvent.VK_S, ActionItem.shortcutKey(KeyEvent.VK_S), "save", "Save changes into the database (commit transaction)", this);

   /** Save the database into a new file */
   public ActionItem saveAsAction = new ActionItem("Save As...", KeyEvent.VK_A, null, null, "Save the database into a new file", this);

   /** Discard changes to the database (rollback transaction) */
   public ActionItem discardAction = new ActionItem("Discard Changes", KeyEvent.VK_D, null, null, "Discard changes to the database (rollback transaction)", this);

   /** Refresh the persistent object cache */
   public ActionItem refreshAction = new ActionItem("Refresh Data", 102, null, null, "Refresh the persistent object cache", this);

   /** Load new persistent classes */
   public ActionItem loadClassesAction = new ActionItem("Load New Classes...", KeyEvent.VK_L, null, null, "Load new persistent classes", this);

   /** Quit the application */
   public ActionItem exitAction = new ActionItem("Exit", KeyEvent.VK_F9, null, null, "Quit the application", this);

   /** Cut the selected content into the clipboard */
   public ActionItem cutAction = new ActionItem("Cut", 116, ActionItem.shortcutKey(KeyEvent.VK_X), "cut", "Cut the selected content into the clipboard", this);

   /** Copy the selected content into the clipboard */
   public ActionItem copyAction = new ActionItem("Copy", KeyEvent.VK_C, ActionItem.shortcutKey(KeyEvent.VK_C), "copy", "Copy the selected content into the clipboard", this);

   /** Insert the clipboard content */
   public ActionItem pasteAction = new ActionItem("Paste", KeyEvent.VK_P, ActionItem.shortcutKey(KeyEvent.VK_V), "paste", "Insert the clipboard content", this);

   /** Delete the selected item */
   public ActionItem deleteAction = new ActionItem("Delete", KeyEvent.VK_D, ActionItem.plainKey(KeyEvent.VK_DELETE), "delete", "Delete the selected item", this);

   /** Rename the selected item */
   public ActionItem renameAction = new ActionItem("Rename...", 109, null, null, "Rename the selected item", this);

   /** Edit a string using a multi line editor */
   public ActionItem editMultiLineAction = new ActionItem("Edit Multi Line String...", KeyEvent.VK_E, null, null, "Edit a string using a multi line editor", this);

   /** Change the selected reference */
   public ActionItem setReferenceAction = new ActionItem("Set Reference...", KeyEvent.VK_S, null, null, "Change the selected reference", this);

   /** Define a new database root */
   public ActionItem createRootAction = new ActionItem("Create Root...", KeyEvent.VK_R, null, null, "Define a new database root", this);

   /** Construct new persistent objects */
   public ActionItem constructObjectsAction = new ActionItem("Construct Objects...", KeyEvent.VK_O, null, null, "Construct new persistent objects", this);

   /** Add objects to the selected collection */
   public ActionItem addToAction = new ActionItem("Add to...", KeyEvent.VK_A, null, null, "Add objects to the selected collection", this);

   /** Move the selected element to the top */
   public ActionItem moveToTopAction = new ActionItem("Move to Top", 0, ActionItem.shortcutKey(KeyEvent.VK_HOME), null, "Move the selected element to the top", this);

   /** Move the selected element backward */
   public ActionItem moveBackwardAction = new ActionItem("Move Backward", 0, ActionItem.navigationKey(KeyEvent.VK_UP), null, "Move the selected element backward", this);

   /** Move the selected element foreward */
   public ActionItem moveForwardAction = new ActionItem("Move Foreward", 0, ActionItem.navigationKey(KeyEvent.VK_DOWN), null, "Move the selected element foreward", this);

   /** Move the selected element to the bottom */
   public ActionItem moveToBottomAction = new ActionItem("Move to Bottom", 0, ActionItem.shortcutKey(KeyEvent.VK_END), null, "Move the selected element to the bottom", this);

   /** Move the selected element to a specified position */
   public ActionItem moveToPositionAction = new ActionItem("Move to Position...", 0, ActionItem.shortcutKey(KeyEvent.VK_RIGHT), null, "Move the selected element to a specified position", this);

   /** Export the content of the database to XML file */
   public ActionItem exportXmlAction = new ActionItem("Export to XML...", KeyEvent.VK_E, null, null, "Export the content of the database to XML file", this);

   /** Import objects from an XML file into the database */
   public ActionItem importXmlAction = new ActionItem("Import from XML...", KeyEvent.VK_I, null, null, "Import objects from an XML file into the database", this);

   /** Start a database server on localhost */
   public ActionItem startServerAction = new ActionItem("Start Database Server", KeyEvent.VK_S, null, null, "Start a database server on localhost", this);

   /** Administrate a database server */
   public ActionItem serverAdminAction = new ActionItem("Server Administration...", KeyEvent.VK_A, null, null, "Administrate a database server", this);

   /** Change user setting in server configuration */
   public ActionItem userSettingAction = new ActionItem("User Setting...", 114, null, null, "Change user setting in server configuration", this);

   /** Upload a database file to a remote server */
   public ActionItem uploadAction = new ActionItem("Upload to Server...", KeyEvent.VK_U, null, null, "Upload a database file to a remote server", this);

   /** Download a database file from a remote server */
   public ActionItem downloadAction = new ActionItem("Download from Server...", KeyEvent.VK_D, null, null, "Download a database file from a remote server", this);

   /** Start rebuilding of all the class extents */
   public ActionItem rebuildExtentsAction = new ActionItem("Rebuild All Extents", KeyEvent.VK_E, null, null, "Start rebuilding of all the class extents", this);

   /** Start rebuilding of all the database indexes */
   public ActionItem rebuildIndexesAction = new ActionItem("Rebuild All Indexes", KeyEvent.VK_I, null, null, "Start rebuilding of all the database indexes", this);

   /** Start the garbage collector tool */
   public ActionItem startGarbageCollectorAction = new ActionItem("Start Garbage Collector", KeyEvent.VK_G, null, null, "Start the garbage collector tool", this);

   /** Stop the selected tool thread */
   public ActionItem stopThreadAction = new ActionItem("Stop Thread...", KeyEvent.VK_T, null, null, "Stop the selected tool thread", this);

   /** Set the configuration of the Explorer application */
   public ActionItem optionsAction = new ActionItem("Options...", KeyEvent.VK_O, null, null, "Set the configuration of the Explorer application", this);

   /** Use the active window to show the selected item */
   public ActionItem focusSelectionAction = new ActionItem("Focus Selection", KeyEvent.VK_F, null, "focus", "Use the active window to show the selected item", this);

   /** Show the selected item in a new object table window */
   public ActionItem openTableWindowAction = new ActionItem("Open Table Window", KeyEvent.VK_T, null, "table", "Show the selected item in a new object table window", this);

   /** Show the selected item in a new object browser window */
   public ActionItem openBrowserWindowAction = new ActionItem("Open Browser Window", KeyEvent.VK_B, null, "browser", "Show the selected item in a new object browser window", this);

   /** Display details about this program */
   public ActionItem aboutAction = new ActionItem("About", KeyEvent.VK_A, null, "about", "Display details about this program", this);

   /** Set the current window view */
   public ActionItem setViewAction = new ActionItem("Set View...", 0, null, null, "Set the current window view", this);

   /** Start rebuilding the class extent */
   public ActionItem rebuildClassExtentAction = new ActionItem("Rebuild Class Extent", KeyEvent.VK_E, null, null, "Start rebuilding the class extent", this);

   /** Start rebuilding the class indexes */
   public ActionItem rebuildClassIndexesAction = new ActionItem("Rebuild Class Indexes", KeyEvent.VK_I, null, null, "Start rebuilding the class indexes", this);

   /** Start rebuilding the field index */
   public ActionItem rebuildFieldIndexAction = new ActionItem("Rebuild Field Index", KeyEvent.VK_F, null, null, "Start rebuilding the field index", this);


   // The last request for a Popup Menu
   private RefreshingMenu pendingPopupMenu;

   private RefreshingMenu viewerMenu;


   public ExplorerWindow(String[] args) {

      // The singleton is set before the frame is built, because static helpers such as getFrame
      // and scheduleRefresh read instance.
      instance = this; // Intitialize singleton

      // Prepare the frame before loading a file
      frame = new ExplorerFrame(this);
      frame.init();

      // Open the database file whose path is supplied in command line
      if (args.length > 0) {
         // A path given on the command line always wins over the remembered last database. It is
         // opened as local, without credentials, and errors are reported.
         openDatabase(args[0], false, null, null, false);
      }
      // Open last local used database if allowed
      else if (AppContext.getInstance().isShowTabs()) {
         String lastPath = (String)  AppSettings.getInstance().getAttribute("LastLocalPath");
         if (lastPath != null) {
            // Passing isLast as true suppresses the error dialog. A stale remembered path then
            // fails quietly at startup and is only logged.
            openDatabase(lastPath, false, null, null, true);
         }
      }

      frame.show();
   }

  /**
   * Before quitting the frame, check for unsaved changes
   */
   public void close() {

      try {
         // Check for unsaved changes
         try {
            if (hasUnsavedChanges() && !confirmSave()) return;
         } catch (Exception e) {
            showMessageDialog("Save Error", e);
            return;
         }

       // The frame is disposed before the database is closed, and closing is silent, so no second
       // save prompt appears. Any later exception is swallowed, so the process always reaches
       // System.exit unless the user cancels a prompt or saving fails.
       frame.dispose();

       // Close the database if open
         if (database != null && !closeDatabase(true)) return;
      } catch (Exception e) {
         // Ignore exceptions (do not prevent closing the window)
      }

      System.exit(0);
   }

  /**
   * Opens a database
   */
   public boolean openDatabase(String path, boolean readOnly, String username, String password, boolean isLast) {

      // Any database already open is closed first, with a save prompt. Cancelling the prompt
      // keeps it open and nothing new is opened.
      if (database != null && !closeDatabase(false)) return false;

      try {

         // database is assigned only when the session constructor returns, so a failed constructor
         // leaves it null.
         database = new SessionManager(path, readOnly, username, password);
         onDatabaseOpened(path);
         return true;

      }  catch (Throwable e) {
         Logger.getRoot().logFatal(e);
         if (!isLast) showMessageDialog("Database Open Error", e,
               "Error opening database file '"+path+"'\n"+e.getMessage(), false);
         // This is reached with a non-null database when opening succeeded but onDatabaseOpened or
         // a later step threw. The half-opened session is then closed.
         if (database != null) database.close();
         database = null;
         // Refresh reason 15 is the value used for every open and close state change in this
         // class.
         refresh(15);
         return false;
      }
   }

   public void onDatabaseOpened(String path) {

      // The path is remembered together with the writable flag, so it can be reopened at the next
      // start.
      AppSettings.getInstance().setLastLocalPath(path,isWritable());
      AppContext.clearInstance();

      databasePath = path;
      refresh(15);
   }

  /**
   * Closes current database
   */
   public boolean closeDatabase(boolean silent) {

      if (database == null) return false;

     // A silent close skips the save prompt. Unsaved changes are dropped without a commit.
     if (!silent && hasUnsavedChanges() && !confirmSave()) return false;
     database.close();
     database = null;
     databasePath = null;

     getViewContainer().closeAll(); // Close all open windows
     refresh(15);

     // Only a user-initiated close forgets the last path. The silent close made on exit keeps it,
     // so the same file can be reopened at the next start.
     if (!silent) {
     AppSettings.getInstance().removeAttribute("LastLocalPath");
     AppSettings.saveSettings();
     }

     return true;
  }

   private boolean confirmSave() {

      int res = ComponentBinder.showConfirmDialog(getFrame(), "Save changes to database?", "ObjectDB Explorer", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

      if (res == JOptionPane.CANCEL_OPTION) return false;
      // NO returns true without committing, so the caller goes on and the changes are lost. Only
      // CANCEL, or closing the dialog if that maps to CANCEL, stops the operation.
      if (res == JOptionPane.YES_OPTION) database.commit();

      return true;
   }

  /**
   * Refresh persistent data
   */
   public void refreshAll() {
      try {
         // Get current state of persistent cache
         if (database != null) database.refresh();

         // The application metadata is reloaded after the database cache is refreshed, so it
         // matches the new persistent state.
         AppContext.getInstance().resetViews();
         ChangeTracker.getInstance().clearCaches();

         frame.refresh(refreshAll);
      } catch (JDODataStoreException e) {
         // This may happen when the database file is a wrong type file
         showMessageDialog("Data Store Error", e);
      } // Continue with the current frame contents
   }

   /**
    * Repaint frame according to status change
    * @param reason The refresh flags
    */
   public void refresh(int reason) {
      // Flag 16 alone (and with 2 or 4) tells of a change made through a view
      if ((reason & REFRESH_VIEWS) != 0 && reason != refreshAll && database != null) database.markDirty();
      try {
         frame.refresh(reason);
      } catch (JDODataStoreException e) {
         // This happens when the database file is a wrong type file
            closeDatabase(false);
         // The database is closed first so the frame stops showing it. The exception is then
         // rethrown, and callers such as openDatabase see the failure.
         throw e;
      }
   }

   /**
    * Sends a refresh request to all the Frames
    */
   public void refreshViews() {
      if (frame != null) {
         // The change tracker is reset before the views repaint, so they redraw from a clean
         // tracked state.
         ChangeTracker.getInstance().clearCaches();
         frame.refreshViews();
      }

   }

   /**
    * Posts a refresh request after a short delay
    */
   public static void scheduleRefresh() {

      // The 50 ms one-shot timer fires on the event thread. Several refresh requests in quick
      // succession each schedule their own refresh. instance must already be set when the timer
      // fires.
      Timer timer = new Timer(50, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            instance.refreshViews();
         }
      });
      timer.setRepeats(false);
      timer.start();
   }

  //-----------------------------------------------------------------------
  // Getters and Setters

   public SessionManager getDatabase() {
     return database;
   }

   public String getPath() {
      return databasePath;
   }

   public Clipboard getReferenceClipboard() {
         return referenceClipboard;
   }

   public DesktopPane getViewContainer() {
      return frame.getObjectPanel();
   }

   public Navigator getNavigator() {
      return frame.getStatusBar();
   }

   public boolean isDatabaseOpen() {
      return (database != null);
   }

   public boolean isWritable() {
      return database != null && database.isWritable();
   }

   public boolean isRemote() {
      return database != null && database.isRemote();
   }

   public boolean isFullEdition() {
      return true;
   }

   public boolean isLocalDatabase() {
      return database != null && !database.isRemote();
   }

   public boolean hasUnsavedChanges() {
      return (database != null && database.isDirty());
   }

   public boolean isReadOnly() {
      return database != null && !database.canUpdate();
   }

   public void showNotSupported() {
      JOptionPane.showMessageDialog(getFrame(), "Operation is not supported by this ObjectDB edition", "Not Supported", JOptionPane.INFORMATION_MESSAGE);
   }

   public void runTool(ToolThread thread) {
      frame.attachThread(thread);
   }

   /**
    * Displays an error dialog for the root cause of the exception.
    */
   public static void showMessageDialog(String title, Throwable e) {

      // Prefer a low-level exception or error over a high-level wrapper
      while (e.getCause() != null) e = e.getCause();

      // Display a dialog describing the current error
      JOptionPane.showMessageDialog((instance != null)? getFrame():null, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
      logError(e);

   }

   public static void showMessageDialog(String title, Throwable e, String msg, boolean logError) {

      // Display a dialog describing the current error
      JOptionPane.showMessageDialog((instance != null)? getFrame():null, msg, title, JOptionPane.ERROR_MESSAGE);
      logError(e);

   }

   /**
    * Close database without prompting for save
    */
   public boolean closeDatabaseQuietly() {
      if (database != null) {
         // The session is dropped without calling close and without any save prompt. The views are
         // closed and the frame refreshed, as in closeDatabase.
         database = null;
         databasePath = null;
         getViewContainer().closeAll();
         refresh(15);
         return true;
      }
      return false;
   }

   /**
    * Appends the stack trace to the error log file
    */
   public static void logError(Throwable e) {
      try {
         // The file is opened in append mode relative to the working directory. Any failure while
         // logging is ignored so it cannot hide the original error.
         PrintWriter out = new PrintWriter(new FileWriter("objectdb-explorer.err", true));
         try {
            out.println();
            out.println("On "+new Date()+":");
            e.printStackTrace(out);
         } finally {
            out.close();
         }
      } catch (Throwable th) {}
   }

  /** Get the frame as a Component for the sake of use as Owner parameter */
   public static ExplorerFrame getFrame() {
      return (instance != null)? instance.frame:null;
   }

   /**
    * Add a focus listener to each of the sub-components to follow selected control
    */
   public void addFocusListenerRecursive(Component comp, boolean recursive) {
      comp.addFocusListener(this);
      if (recursive && comp instanceof Container) {
         Component[] subComps = ((Container) comp).getComponents();
         // Children are visited from the last to the first, and each registers this window as its
         // focus listener.
         for (int i=subComps.length;i-->0;) addFocusListenerRecursive(subComps[i], true);
      }
   }

   /**
    * Notifies Explorer that a new component gained a focus to follow the active Viewer
    * or if a Dialog is the active component.
    */
   public void focusGained(FocusEvent e) {

      // Ignore focus gained while a focus owner is kept for a popup menu
    if (pendingFocus != null) return;

    Object focusSource = e.getSource();

    // Ignore focus events that are not received by a component
    if (!(focusSource instanceof Component)) return;

    Component focusContainer = (Component) focusSource;

    // Deselect frame when the focus is outside the view container
    if (!getViewContainer().isAncestorOf(focusContainer)) {
      getViewContainer().deselectFirstFrame();
    }

    // Refine search to innermost view
    while (focusContainer != null && !(focusContainer instanceof ObjectView)) {
      focusContainer = focusContainer.getParent();
    }

    // Set new active view
    setActiveView((ObjectView) focusContainer);
   }

   /**
    * Set the current active view (null when the focus is not in a view).
    */
   public void setActiveView(ObjectView view) {

    // Do nothing if this is the active view
    if (view == activeView) return;

    // Let the old and new views know that their status has changed
    if (activeView != null) activeView.commit();
    activeView = view;
    if (activeView != null) activeView.rollback();
   }

   public void focusLost(FocusEvent e) { /* Not in use */ }


   /**
    * Returns the currently active view or a null value if not active
    */
   public ObjectView getActiveView() {
      return activeView;
   }

   /**
    * Unset the active view state (e.g. when disposing view)
    */
   public void clearActiveView() {
      activeView = null;
   }

   /**
    * Keeps the object that currently has focus
    */
   public void captureFocusOwner() {
      // This is done to remember the current focus before focus is lost
      // when the mouse pops up a menu
      setPendingFocus(getFrame().getFocusOwner());
   }

   // For use with the captureFocusOwner() and restorePendingFocus()
   public void setPendingFocus(Component focusOwner) {
      pendingFocus = focusOwner;
   }

   /**
    * Restores the focus to the component that was kept by captureFocusOwner().
    */
   public void restorePendingFocus() {
      if (pendingFocus != null) {
         pendingFocus.requestFocus();
         // The remembered owner is cleared after the request, so later focus events are tracked
         // normally again.
         pendingFocus = null;
      }
   }

   public void showPopupMenu(RefreshingMenu menu, Point p) {

      Dimension dim = getFrame().getToolkit().getScreenSize();
      Dimension menuSize = menu.getPopupMenu().getPreferredSize();

      // Avoid displaying the menu outside the screen edges
      if (p.x+menuSize.width>dim.width) p.x -= menuSize.width;
      // The 42 pixels reserved at the bottom keep the menu above the lower screen area, so a menu
      // that would reach into it is flipped upward. For example, on a screen 1080 high, a 300 high
      // menu at y=800 moves to y=500.
      if (p.y+menuSize.height>dim.height-42) p.y -= menuSize.height;

      // Refresh and show
      final ExplorerFrame frame = getFrame();
      // The edge checks above work in screen coordinates. Only after clamping is the point
      // converted to frame coordinates, which the show call below expects.
      SwingUtilities.convertPointFromScreen(p, frame);

      pendingPopupMenu = menu;

      final Point point = p;
      // Refreshing and showing are deferred to the event queue, so the menu items' enabled state
      // is recomputed just before the menu appears.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            menu.refresh();
            menu.getPopupMenu().show(frame, point.x, point.y);
         }
      });
   }

   /**
    * Hides the pending popup menu after a short delay
    */
   public void hidePopupMenu() {

      // Hide the shared pop-up menu after a short period (in case one is shown)
      if (pendingPopupMenu != null) {
         // The menu is copied to a local before the field is cleared. The timer therefore hides
         // this menu, even if another popup request replaces pendingPopupMenu within the 500 ms
         // delay.
         final RefreshingMenu menu =  pendingPopupMenu;
         pendingPopupMenu = null;
         Timer timer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               menu.getPopupMenu().setVisible(false);
            }
         });
         timer.setRepeats(false);
         timer.start();
       }
   }

   public RefreshingMenu getViewerMenu() {

      // The viewer menu is built once on first use and then shared. Later calls return the same
      // instance, and its items are refreshed when it is shown.
      if (viewerMenu == null) {
         viewerMenu = new RefreshingMenu("Viewer", 0, null);
         viewerMenu.addItem(focusSelectionAction);
         viewerMenu.addItem(openBrowserWindowAction);
         viewerMenu.addItem(openTableWindowAction);
         viewerMenu.addSeparator();
         viewerMenu.addItem(createRootAction);
         viewerMenu.addItem(editMultiLineAction);
         viewerMenu.addItem(setReferenceAction);
         viewerMenu.addItem(addToAction);
         viewerMenu.addSeparator();
         viewerMenu.addItem(cutAction);
         viewerMenu.addItem(copyAction);
         viewerMenu.addItem(pasteAction);
         viewerMenu.addItem(deleteAction);
         viewerMenu.addSeparator();
         viewerMenu.addItem(setViewAction);
      }

      return viewerMenu;
   }


   /**
   * Opens one of the object viewers to display the current object
   */
   public void openSelected(TreeItem[] items, int viewMode) {

      Object target;
      String title;

      // Any count other than one, including an empty selection, is shown as an array of the
      // selected objects under the title "Selected Objects".
      if (items.length != 1) { // Use selection
         Object[] group = new Object[items.length];
         for (int i=group.length;i-->0;) group[i] = items[i].getObject();
         target = group;
         title = "Selected Objects";
      }

      else { // Use current item
         TreeItem selection = items[0];

         // A class node opens its extent instead of an object view.
         if (selection instanceof ClassNode) {
            openExtentView((ClassMeta) selection.getObject(), viewMode);
            return;
         }
         else {
            target = selection.getObject();
            title = selection.getTitle();
         }
      }

      openObjectView(target, title, viewMode, null);
   }

   public void openObjectView(Object target, String title, int viewMode, Query query) {

      JComponent component;
      if (useTableView(viewMode)) component = new ObjectTable(target, title);
      else component = new BrowserView(target, title);

      new QueryFrame(getViewContainer(), query, component);
   }

   public void openRootViews(Object[] target, int viewMode) {

      QueryFrame[] frames = new QueryFrame[target.length];

      // cnt counts only the views that were built without error, so the first cnt entries of
      // frames are filled and the rest stay null. The roots are visited from the last to the
      // first.
      int cnt = 0; for (int i=target.length;i-->0;) {
         try {
            JComponent component;
            if (useTableView(viewMode)) component = new ObjectTable((String)target[i]);
            else component = new BrowserView((String)target[i]);
            frames[cnt++] = new QueryFrame(getViewContainer(), null, component);
         }
         catch (Throwable th) {

            showMessageDialog("Root View Error", th);

            // Continue and try to display other roots
         }
      }

      // Tiling happens only when at least two root views opened. A single view keeps its default
      // placement, and none means nothing to arrange.
      if (cnt > 1) {
         getViewContainer().tileFrames(frames, true);
      }
   }

   public void openExtentView(ClassMeta meta, int viewMode) {

      try {
         JComponent component;
         String title = "Extent of "+meta.toString();
         if (useTableView(viewMode)) component = new ObjectTable(meta, title);
         else component = new BrowserView(meta, title);

         new QueryFrame(getViewContainer(), null, component);
      }
      catch (Throwable th) {

         showMessageDialog("Extent View Error", th);
      }
   }

   public Object lookup(String name) {
      // The name is the string form of the object's persistent id
      Object id = com.fenvedex.jdo.OID.valueOf(name);
      // Return the object with that id
      return ExplorerWindow.instance.getDatabase().getObjectById(id, true);
   }

   private static boolean useTableView(int viewMode) {
      // Mode 1 forces the table view and mode 2 the browser view. These match openWindow(1) and
      // openWindow(2) in dispatchViewAction. Any other value falls back to the user's default
      // setting.
      switch (viewMode) {
         case 1: return true;
         case 2: return false;
      }

      // When a specific mode was not specified explicitly check the display settings
      return (AppContext.getInstance().isShowSummary());
   }

   //------------------ Action handlers -------------------

   public void openLocalDatabase() {

      DatabaseFileChooser chooser = new  DatabaseFileChooser(getFrame(), true);
      chooser.setTitle("Open Local Database");
      chooser.setFileOps(new DatabaseFileFilter());
      chooser.setDirectory("local-selected-path");
      chooser.setFileFilter(DatabaseFileChooser.odbFilter());
      chooser.showReadOnly();
      chooser.show();

      // The chosen path is read 50 ms later by a one-shot timer on the event thread. A null path
      // means the user cancelled, and nothing is opened. The option checkbox selects a read-only
      // open.
      Timer fileChooserTimer = new Timer(50, new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            String path = chooser.getPath();
            if (path != null) {
                openDatabase(path, chooser.isReadOnly(),null,null,false);
            }
         }
      });
      fileChooserTimer.setRepeats(false);
      fileChooserTimer.start();
   }

   public void openRemoteDatabase() {
      if (!isFullEdition()) showNotSupported();
      else new OpenRemoteDialog(frame, true).show();
   }

   public void closeDatabaseAction(SessionManager session) {
      closeDatabase(false);
   }

   public void saveDatabase(SessionManager session) {
      if (session != null) { // Ignore when no database is open
         try {
            session.commit();
            session.clearDirty();
         }
         catch (Throwable e) {
            showMessageDialog("Save Error", e);
         }

         // The frame is refreshed even when the commit threw and the error was shown.
         this.refresh(refreshAll);
      }
   }

   public void saveDatabaseAs(SessionManager session) {
   if (session == null || !session.isWritable()) return; // Ignore when no writable database is open


      DatabaseFileChooser chooser = new  DatabaseFileChooser(getFrame(), true);
      chooser.setTitle("Save Database As");
      chooser.setFileOps(new DatabaseFileFilter());
      chooser.setDirectory("local-selected-path");
      chooser.setFileFilter(DatabaseFileChooser.odbFilter());
      chooser.setOpenButtonText("Save");
      chooser.show();

      String newPath = chooser.getPath();
      if (newPath != null) saveDatabaseToFile(session,newPath);
   }


   public boolean saveDatabaseToFile(SessionManager session, String newPath) {
      // Check if file exists
      File f = new File(newPath);
      if (f.exists()) {
         int res = ComponentBinder.showConfirmDialog(getFrame(),
            "File '"+f.getName()+"' already exists\nReplace existing file?",
            "Save Database As", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

         if (res != JOptionPane.YES_OPTION)
            return false;
      }
    try {
         String oldDBFile = databasePath;

         // The copy is skipped when the target is the current database file. Both paths are
         // compared in absolute form.
         if (!new File(databasePath).getAbsolutePath().equals(f.getAbsolutePath())) { // let's not copy to the exact same place !
            // The changes are written first, then the file is copied and the copy is opened as
            // the current and remembered database.
            session.commit();
            closeDatabase(true);
            DatabaseFileFilter.copyFile(oldDBFile,newPath);
            return openDatabase(newPath, false, null, null, false);
         }

         session.commit();
         onDatabaseOpened(newPath);
         refresh(refreshAll);
         return true;

      } catch (IOException e) {
         showMessageDialog("Save As Error", e);
         return false;
      }
   }

   public void discardChanges(SessionManager session) {
      if (session != null) { // Ignore when no database is open
         // Schema changes are discarded before the connection is rolled back. The cache is then
         // cleared and everything refreshed, so the views show the stored state again.
         session.getMetadata().rollbackChanges();
         session.rollback(); // rollback the database connection
         AppContext.clearInstance();
         refreshAll();
      }
   }

   public void loadClasses() {

      DatabaseFileChooser chooser = new  DatabaseFileChooser(getFrame(), true);
      chooser.setTitle("Class Loading");
      chooser.setFileOps(new DatabaseFileFilter());
      chooser.setDirectory("local-selected-path");
      chooser.setFileFilter(DatabaseFileChooser.classFilter());
      chooser.setOpenButtonText("Load");
      chooser.enableMultiSelection();
      chooser.show();

      // A null array means the chooser was cancelled.
      String[] paths = chooser.getSelectedFiles();
      if (paths == null) return; // cancelled

      try {
         File[] files = new File[paths.length];
         for (int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
            // All chosen files are checked before any enhancement starts. A single missing file
            // aborts the whole load with no change to the class path.
            if (!files[i].exists()) {
               JOptionPane.showMessageDialog(getFrame(), "Class file '"+paths[i]+"' cannot be found.", "Class Upload Error", JOptionPane.ERROR_MESSAGE);
               return;
            }
         }

         ClassEnhancer enhancer = new ClassEnhancer();
         enhancer.prepare();
         enhancer.configure();
         enhancer.enhance(null, Arrays.asList(files), false);

         URL[] urls = enhancer.getResult().getUrls();
         String[] classNames = enhancer.getResult().getClassNames();

         // Prepend new class path entries (bottom to top)
         AppContext context = AppContext.getInstance();
         List classPath = context.toURLs();
         // Each new URL is inserted at index 0 while walking from the last URL to the first, so
         // the new entries keep their order at the head of the class path. For example, urls [a,
         // b, c] on an existing path [x] gives [a, b, c, x]. URLs already on the path are skipped
         // and keep their current position.
         for (int i=urls.length;i-->0;) { if (!classPath.contains(urls[i])) classPath.add(0,urls[i]); }
         context.setClassPathFromURLs(classPath);
         AppContext.saveIfLoaded();

         // The database is refreshed before the new classes are registered, and the metadata is
         // reloaded after registration, so the schema and the metadata agree.
         database.refresh(); // Get database to consistent state
         database.getMetadata().registerManagedClasses(classNames); // Register the new classes

         context.resetViews(); // Get internal MetaData to consistent state
         ChangeTracker.getInstance().clearCaches();

         frame.refresh(refreshAll);

      } catch (Throwable th) {

         showMessageDialog("Class Upload Error", th);
      }
   }

   public void exportXml() {

      SessionManager session = getDatabase();

      // Export runs only for a writable open database. The export itself runs as a tool thread
      // attached to the frame, and this method returns at once.
      if (session == null || !session.isWritable()) return; // Ignore when no writable database is open

      DatabaseFileChooser chooser = new  DatabaseFileChooser(getFrame(), true);
      chooser.setTitle("Export Database to XML File");
      chooser.setFileOps(new DatabaseFileFilter());
      chooser.setDirectory("local-selected-path");
      chooser.setFileFilter(DatabaseFileChooser.xmlFilter());
      chooser.setOpenButtonText("Export");
      chooser.show();
      String path = chooser.getPath();

      if (path == null) return; // cancelled

      frame.attachThread(Utilities.startExport(database.getPersistenceManager(), path));
   }


   public void copyUnsupported() {
      showNotSupported();
   }

   public boolean checkNoUnsavedChanges() {
      if (this.hasUnsavedChanges()) {
         JOptionPane.showMessageDialog(getFrame(), "Please save or discard changes to the database.");
         return false;
      }
      return true;
   }

   public void showDeleteDialog(SessionManager session) {

      if (session == null) return; // Ignore when no database is open

      ObjectView view = getActiveView();
      TreeItem currentItem = (view != null)? view.getActions().getSingleSelection():null;
      // A selected item that is no longer valid is treated as no selection.
      if (currentItem != null && !currentItem.hasValue(true)) currentItem = null;

      ItemEditDialog dialog = new ItemEditDialog(frame, 0, currentItem, null);
      dialog.show();
   }

   public void showRenameDialog(SessionManager session) {

      if (session == null) return; // Ignore when no database is open

      ItemEditDialog dialog = new ItemEditDialog(frame, 1, null, null);
      dialog.show();
   }

   public void editMultiLineUnsupported() throws Exception {
      showNotSupported();
   }

   public void setReferenceUnsupported() {
      showNotSupported();
   }

   public void createRootUnsupported() {
      showNotSupported();
   }

   public void showConstructDialog() {
      if (!isFullEdition()) showNotSupported();
      else {
         FileTransferDialog dialog = new FileTransferDialog(frame, true, true);
         dialog.show();
      }
   }

   public void showAddToDialog() {
      if (!isFullEdition()) showNotSupported();
      else {
         FileTransferDialog dialog = new FileTransferDialog(frame, true, false);
         dialog.show();
      }
   }

   public void rebuildAllExtents() {

      frame.attachThread(Utilities.startExtentBuilder(database.getPersistenceManager(), null)); // all classes
   }

   public void rebuildExtent(String className) {

      // showConfirmDialog returns 0 for YES. The builder runs only when there are no unsaved
      // changes or the user chose YES; NO, CANCEL and closing the dialog all abort.
      if (hasUnsavedChanges()
            && JOptionPane.showConfirmDialog(getFrame(),
                  "Database has been modified since last save.\n"+
                  "Run Extent Builder anyway?", "Extent Builder",
                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;

      frame.attachThread(Utilities.startExtentBuilder(database.getPersistenceManager(), className));
   }

   public void rebuildIndex(String className, String fieldName) {

      if (hasUnsavedChanges()
            && JOptionPane.showConfirmDialog(getFrame(),
                  "Database has been modified since last save.\n"+
                  "Run Index Builder anyway?", "Index Builder",
                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;
     
      frame.attachThread(Utilities.startIndexBuilder(database.getPersistenceManager(), className, fieldName));
   }

   public void startGarbageCollector() {

      if (hasUnsavedChanges()
            && JOptionPane.showConfirmDialog(getFrame(),
                  "Database has been modified since last save.\n"+
                  "Run GC anyway?", "Garbage Collector",
                  JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;
     
      ToolThread thread = Utilities.startGarbageCollector(database.getPersistenceManager());
      frame.attachThread(thread);

      // When the collector finishes, the frame is refreshed with reason 1 so the views reflect the
      // collected objects.
      thread.invokeOnFinish(new Runnable() {
         public void run() { refresh(REFRESH_CLASSES); }
      });
   }

   public void showOptions() {
      OptionsDialog dialog = new OptionsDialog(frame, true);
      dialog.show();
   }

   //-----------------------------------------------------------------------

   public void dispatchAction(ActionItem action) throws Exception {

      // Layer 1 - Dispatch global actions

      if (action == openLocalAction) openLocalDatabase();
      else if (action == openRemoteAction) openRemoteDatabase();
      else if (action == closeAction) closeDatabaseAction(getDatabase());
      else if (action == saveAction) saveDatabase(getDatabase());
      else if (action == saveAsAction) saveDatabaseAs(getDatabase());
      else if (action == discardAction) discardChanges(getDatabase());
      else if (action == refreshAction) {if (checkNoUnsavedChanges()) refreshAll();}
      else if (action == loadClassesAction) {if (checkNoUnsavedChanges()) loadClasses();}
      else if (action == exportXmlAction) {if (checkNoUnsavedChanges()) exportXml();}
      else if (action == importXmlAction) {if (checkNoUnsavedChanges()) copyUnsupported();}
      else if (action == exitAction) close();

      // Dialogs and unsupported operations
      else if (action == constructObjectsAction) showRenameDialog(getDatabase());
      else if (action == createRootAction) showDeleteDialog(getDatabase());
      else if (action == startServerAction) editMultiLineUnsupported();
      else if (action == serverAdminAction) setReferenceUnsupported();
      else if (action == userSettingAction) createRootUnsupported();
      else if (action == uploadAction) showConstructDialog();
      else if (action == downloadAction) showAddToDialog();

      // Tools
      else if (action == rebuildExtentsAction) rebuildAllExtents();
      else if (action == rebuildIndexesAction) rebuildIndex(null, null);
      else if (action == startGarbageCollectorAction) startGarbageCollector();
      else if (action == optionsAction) showOptions();

      // This check is not chained to the else-if chain above. Every action other than About,
      // including the global ones already handled there, also reaches the active view's dispatcher
      // whenever a view is active.
      if (action == aboutAction) {
         AboutDialog about = new AboutDialog(frame, "ObjectDB Database Explorer");
         about.show();
      } else if (activeView != null) dispatchViewAction(action, activeView.getActions());
   }

   //-----------------------------------------------------------------------
   // Dispatch object viewer action to the active viewer

   private void dispatchViewAction(ActionItem action, ObjectActions target) throws Exception {
      if (action == cutAction) target.cut();
      else if (action == copyAction) target.copy();
      else if (action == pasteAction) target.paste();

      else if (action == deleteAction) target.delete();
      else if (action == renameAction) target.onSelect();
      else if (action == editMultiLineAction) target.editValue();
      else if (action == setReferenceAction) target.showEditDialog();
      else if (action == addToAction) target.openSelected();

      else if (action == moveToTopAction) target.move(1);
      else if (action == moveBackwardAction) target.move(2);
      else if (action == moveForwardAction) target.move(3);
      else if (action == moveToBottomAction) target.move(4);
      else if (action == moveToPositionAction) target.move(5);

     // This is a separate if, not part of the chain above, so it is tested for every action. After
     // the view stops its thread, the frame is repainted with refresh reason 0.
     if (action == stopThreadAction) {target.onDetach(); instance.refresh(0);}

      // Child View Actions
      if (action == focusSelectionAction) target.onHide();
      else if (action == openBrowserWindowAction) target.setDisplayMode(2);
      else if (action == openTableWindowAction) target.setDisplayMode(1);
      else if (action == setViewAction) target.showProperties();

      else if (action == rebuildClassExtentAction) target.onActivate();
      else if (action == rebuildClassIndexesAction) target.onDeactivate();
      else if (action == rebuildFieldIndexAction) target.onRefresh();
   }

   //-----------------------------------------------------------------------

   /**
    * Check with the current view whether a certain action is enabled or not.
    * @param action The action to check
    * @return True if action is enabled, false otherwise
    */
   public boolean isActionEnabled(ActionItem action) {

      ObjectActions target = null;
      if (activeView != null) target = activeView.getActions();

      // Layer 1 - Enable global actions

      // Actions that are enabled when a database is open
      if (action == closeAction || action == refreshAction || action == loadClassesAction) return isDatabaseOpen();

      // Actions that are enabled when database is open and has unsaved changes
      if (action == saveAction || action == discardAction) return hasUnsavedChanges();

      // Actions that are enabled when database is writable
      if (action == saveAsAction || action == exportXmlAction || action == importXmlAction) return isWritable();

      // Layer 2 - Global actions enabled by a selection

      if (action == cutAction) return (target != null)? target.canCut() : false;
      if (action == copyAction) return (target != null)? target.canCopy() : false;
      if (action == pasteAction) return (target != null)? target.canPaste() : false;
      if (action == deleteAction) return (target != null)? target.canDelete() : false;

      if (action == renameAction || action == rebuildFieldIndexAction)
         return (target != null)? target.canRename() : false;

      if (action == editMultiLineAction) return (target != null)? target.canEditValue() : false;
      if (action == setReferenceAction) return (target != null)? target.canEditReference() : false;

      // Creating roots and constructing objects are enabled for any open local database, without
      // asking the active view.
      if (action == createRootAction || action == constructObjectsAction)
         return isLocalDatabase();

      if (action == addToAction) return (target != null)? target.canOpen() : false;

      if (action == moveToTopAction) return (target != null)? target.canMove(1) : false;
      if (action == moveBackwardAction) return (target != null)? target.canMove(2) : false;
      if (action == moveForwardAction) return (target != null)? target.canMove(3) : false;
      if (action == moveToBottomAction) return (target != null)? target.canMove(4) : false;
      if (action == moveToPositionAction) return (target != null)? target.canMove(5) : false;

     // Layer 3 - Global tools are enabled for a local database

      if (action==rebuildExtentsAction || action==rebuildIndexesAction || action==startGarbageCollectorAction) {
         return isLocalDatabase();
      }

     // Layer 4 - Class tools are enabled for a local database
     if (action == rebuildClassExtentAction || action == rebuildClassIndexesAction || action == rebuildFieldIndexAction) {
         // Only rebuildClassExtentAction and rebuildClassIndexesAction get here.
         // rebuildFieldIndexAction was already answered by the canRename check above.
         return isLocalDatabase();
      }

      if (action == stopThreadAction) return (target != null)? target.isMultiSelectable() : false;

      // Layer 5 - Enable available view actions
      if (action == focusSelectionAction) return (target != null)? target.canEnableDefault() : false;
      if (action == openBrowserWindowAction || action == openTableWindowAction) return (target != null)? target.canBatchEdit() : false;
      // Set View needs only an active view, with no further condition.
      if (action == setViewAction) return (target != null);

      // rebuildClassExtentAction is already answered by the local-database check above, so this
      // line is reached for no action.
      if (action == rebuildClassExtentAction) return (target != null)? target.canBatchEdit() : false;


      // All other menu events are enabled by default
      return true;
   }

}
