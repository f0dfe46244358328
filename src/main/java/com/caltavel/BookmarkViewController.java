package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.DocumentController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.datatransfer.BookmarkTransfer;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.datatransfer.DocumentTransfer;
import com.caltavel.datatransfer.KTransferHandler;
import com.caltavel.datatransfer.ProjectTransfer;
import com.caltavel.exec.ExecFactory;
import com.caltavel.models.DocumentModel;
import com.caltavel.ui.toolbars.BookmarkBar;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

public class BookmarkViewController
{

  /**
   * Key in the user PropertyList that records whether the bar is shown; the constructor and
   * setViewVisible use the same literal.
   */
  public static final String VISIBILITY_PROPERTY_KEY = "com.caltavel.bookmarks.visible";

  private static Logger LOG = Logger.getLogger(BookmarkViewController.class);

  protected BookmarkBar bookmarkBar;

  protected DataServices ds;

  /**
   * Holds the bookmark list under "bookmarks"; loadBookmarks() creates it from the library home
   * directory when none has been set.
   */
  protected PropertyList model;

  /**
   * Default that getBookmarks() returns when the model has no "bookmarks" entry.
   */
  protected List EMPTY_LIST = new ArrayList();

  /**
   * Created for the first document opened and reused through setDocument for later ones.
   */
  protected DocumentController documentController;

  /**
   * One adapter instance is shared by every bookmark button.
   */
  protected MouseInputAdapter bookmarkButtonMouseAdapter;

  public BookmarkViewController()
  {
    this(new BookmarkBar());
  }

  public BookmarkViewController(BookmarkBar bookmarkBar)
  {
    this.bookmarkBar = bookmarkBar;
    // A width of 0 leaves the width to the layout; only the 20-pixel height is requested.
    bookmarkBar.setPreferredSize(new Dimension(0, 20));

    bookmarkBar.setTransferHandler(new BookmarkBarTransferHandler(bookmarkBar));

    this.bookmarkButtonMouseAdapter = new BookmarkButtonMouseAdapter();
    // Visibility defaults to true when the user setting is absent.
    getBookmarkBar().setVisible(PropertyList.forUser().get("com.caltavel.bookmarks.visible", true));
  }

  public void setDataServices(DataServices ds)
  {
    this.ds = ds;
  }

  public BookmarkBar getBookmarkBar()
  {
    return this.bookmarkBar;
  }

  public boolean isViewVisible()
  {
    return getBookmarkBar().isVisible();
  }

  public void setViewVisible(boolean visible) {
    getBookmarkBar().setVisible(visible);
    // The choice is stored in the user PropertyList, so the next constructor restores it.
    PropertyList.forUser().put("com.caltavel.bookmarks.visible", visible);
  }

  public void setModel(PropertyList model) {
    this.model = model;
  }

  public void loadBookmarks() {
    if (this.model == null)
      this.model = new PropertyList(Env.get("com.caltavel.library.home") + "Bookmarks.xml");
    else
      this.model = model;
    // A fixed URL bookmark is added on every load; addBookmark skips it when it is already stored,
    // so it appears only once.
    addBookmark("http://www.vendor.example/myaccount My Account");
    loadBookmarks(getBookmarks());
  }

  /**
   * Clears the bar and adds one button per entry, in list order; concept IDs that no longer
   * resolve are skipped but stay in the model.
   */
  protected void loadBookmarks(List bookmarks) {
    this.bookmarkBar.removeAll();
    Iterator itr = bookmarks.iterator();
    while (itr.hasNext()) {
      String id = (String)itr.next();
      if ((id.startsWith("http://")) || (id.startsWith("https://"))) {
        // URL bookmarks are stored as "<url> <label>"; the label is optional.
        String[] parts = id.split(" ", 2);
        String label = parts[0];
        // For example, "<url> My page" gets the label "My page"; an entry with no space uses the
        // URL itself as its label.
        if (parts.length > 1) label = parts[1];

        JButton button = this.bookmarkBar.add(new URLBookmarkAction(label, parts[0]));

        button.addMouseMotionListener(this.bookmarkButtonMouseAdapter);
        button.addMouseListener(this.bookmarkButtonMouseAdapter);
      }
      else {
        Concept concept = getConcept(id);
        if (concept != null) {
          JButton button = this.bookmarkBar.add(new ConceptBookmarkAction(concept));

          button.addMouseMotionListener(this.bookmarkButtonMouseAdapter);
          button.addMouseListener(this.bookmarkButtonMouseAdapter);
        }
      }
    }
    // validate() and repaint() make the rebuilt buttons appear after removeAll().
    this.bookmarkBar.validate();
    this.bookmarkBar.repaint();
  }

  public List getBookmarks() {
    // addBookmark and removeBookmark change the returned list in place and then put it back.
    return this.model.get("bookmarks", this.EMPTY_LIST);
  }

  protected void addBookmark(String id)
  {
    List bookmarks = getBookmarks();
    // An ID that is already present is not stored twice.
    if (!bookmarks.contains(id)) {
      bookmarks.add(id);
    }
    // The list is written back even when nothing changed.
    this.model.put("bookmarks", bookmarks);
  }

  protected void addBookmark(Concept concept) {
    addBookmark(concept.getID());
    loadBookmarks(getBookmarks());
  }

  protected void removeBookmark(Concept concept)
  {
    removeBookmark(concept.getID());
    loadBookmarks(getBookmarks());
  }

  protected void removeBookmark(String id)
  {
    List bookmarks = getBookmarks();
    // Removes the first matching entry; an ID that is absent leaves the list as it was.
    bookmarks.remove(id);
    this.model.put("bookmarks", bookmarks);
  }

  /**
   * Projects are opened by firing a DataAccessEvent with code 901 that carries the project;
   * documents are opened through documentController; other concept types do nothing.
   */
  protected void openBookmark(Concept concept) {
    // a project bookmarked on its page is found as the page's child
    if (concept instanceof Child) concept = ((Child) concept).getConcept();
    if ((concept instanceof Project)) {
      DataAccess da = this.ds.getDataAccess();
      da.fireDataAccessEvent(new DataAccessEvent(da, null, concept, 901, null, null, false));
    }
    else if ((concept instanceof Document)) {
      if (this.documentController == null)
        this.documentController = new DocumentController(new DocumentModel(this.ds, (Document)concept));
      else {
        this.documentController.setDocument((Document)concept);
      }
      this.documentController.open();
    }
  }

  /**
   * Looks the concept up by ID through the data access layer; loadBookmarks skips any ID for which
   * this returns null.
   */
  protected Concept getConcept(String id) {
    DataAccess da = this.ds.getDataAccess();
    return da.select().concept(id);
  }

  /**
   * Records where a button was pressed and, while it is dragged, detects when the pointer leaves
   * the bar.
   */
  protected class BookmarkButtonMouseAdapter extends MouseInputAdapter
  {
    Point pressedPoint;

    protected BookmarkButtonMouseAdapter()
    {
    }

    public void mousePressed(MouseEvent e)
    {
      // Used as the cursor offset of the drag image, so the image stays where the user grabbed the
      // button.
      this.pressedPoint = e.getPoint();
    }

    public void mouseDragged(MouseEvent e)
    {
      // The point is converted to the bar's parent coordinates, in which its bounds are given.
      Point point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), BookmarkViewController.this.bookmarkBar.getParent());
      // Dragging a button out of the bar starts a drag and removes the bookmark.
      if (!BookmarkViewController.this.bookmarkBar.getBounds().contains(point))
      {
        JButton button = (JButton)e.getSource();
        // URL bookmarks cannot be dragged out; only concept buttons go on.
        if (!(button.getAction() instanceof BookmarkViewController.ConceptBookmarkAction)) return;
        BookmarkViewController.ConceptBookmarkAction action = (BookmarkViewController.ConceptBookmarkAction)button.getAction();

        Concept concept = action.getConcept();

        // The button is painted into an image of its own size, which becomes the drag image.
        BufferedImage img = BookmarkViewController.this.bookmarkBar.getGraphicsConfiguration().createCompatibleImage(button.getWidth(), button.getHeight());

        button.paint(img.getGraphics());
        ImageIcon icon = new ImageIcon(img);

        BookmarkViewController.BookmarkBarTransferHandler th = (BookmarkViewController.BookmarkBarTransferHandler)BookmarkViewController.this.bookmarkBar.getTransferHandler();

        th.setVisualRepresentation(icon);
        th.setCursorLocation(this.pressedPoint != null ? this.pressedPoint : e.getPoint());

        // 1 is TransferHandler.COPY.
        th.exportAsDrag(button, e, 1);

        // The bookmark is removed as soon as the drag starts, whatever the drop does, and the bar
        // is rebuilt without the button.
        BookmarkViewController.this.removeBookmark(concept);
      }
    }
  }

  /**
   * Sends drops on the bar to BookmarkBarDropTargetListener and accepts only the document, project
   * and concept flavors.
   */
  protected class BookmarkBarTransferHandler extends KTransferHandler
  {
    public BookmarkBarTransferHandler(JComponent c)
    {
      super(c, new BookmarkViewController.BookmarkBarDropTargetListener());
    }

    public boolean canImport(JComponent c, DataFlavor[] flavors)
    {
      int length = flavors.length;
      for (int i = 0; i < length; i++) {
        if (flavors[i].equals(DocumentTransfer.DOCUMENT_FLAVOR)) return true;
        if (flavors[i].equals(ProjectTransfer.PROJECT_FLAVOR)) return true;
        if (flavors[i].equals(ProjectTransfer.CONCEPT_FLAVOR)) return true;
      }
      return false;
    }

    protected void exportDone(JComponent c, Transferable data, int action)
    {
    }

    protected Transferable createTransferable(JComponent c) {
      Transferable transferable = null;
      transferable = new BookmarkTransfer(null);
      return transferable;
    }
  }

  /**
   * Labelled with the concept's title when the bar is built; a click opens the concept through
   * openBookmark.
   */
  protected class ConceptBookmarkAction extends AbstractAction
  {
    protected Concept concept;

    public ConceptBookmarkAction(Concept concept)
    {
      super(concept.getTitle());
      this.concept = concept;
    }

    public Concept getConcept() {
      return this.concept;
    }

    public void actionPerformed(ActionEvent e) {
      System.out.println(this.concept.getTitle());
      BookmarkViewController.this.openBookmark(this.concept);
    }
  }

  protected class URLBookmarkAction extends AbstractAction
  {
    protected String url;

    public URLBookmarkAction(String label, String url)
    {
      super(label);
      this.url = url;
    }

    public String getURL() {
      return this.url;
    }

    /**
     * Passes the URL to the executor from ExecFactory, which opens it.
     */
    public void actionPerformed(ActionEvent e) {
      System.out.println(getURL());
      ExecFactory.getExec().execDocument(getURL());
    }
  }

  protected class BookmarkBarDropTargetListener extends DefaultDropTargetListener
  {
    /**
     * Accepts the same three flavors as canImport, both while dragging over the bar and on drop.
     */
    public boolean acceptDrag(DropTargetDragEvent e)
    {
      if (e.isDataFlavorSupported(DocumentTransfer.DOCUMENT_FLAVOR)) return true;
      if (e.isDataFlavorSupported(ProjectTransfer.PROJECT_FLAVOR)) return true;
      if (e.isDataFlavorSupported(ProjectTransfer.CONCEPT_FLAVOR)) return true;

      return false;
    }

    public boolean acceptDrop(DropTargetDropEvent e) {
      if (e.isDataFlavorSupported(DocumentTransfer.DOCUMENT_FLAVOR)) return true;
      if (e.isDataFlavorSupported(ProjectTransfer.PROJECT_FLAVOR)) return true;
      if (e.isDataFlavorSupported(ProjectTransfer.CONCEPT_FLAVOR)) return true;
      return false;
    }

    /**
     * Unwraps type 1004 Child entries, then bookmarks projects and documents; each accepted item
     * rebuilds the bar, and each other item shows its own message.
     */
    public void importConcepts(List concepts)
    {
      for (int j = 0; j < concepts.size(); j++) {
        Concept c = (Concept)concepts.get(j);

        int type = c.getType();

        if (type == 1004) {
          c = ((Child)c).getConcept();
          type = c.getType();
        }

        if ((c instanceof Project)) {
          BookmarkViewController.this.addBookmark(c);
        } else if ((c instanceof Document)) {
          BookmarkViewController.this.addBookmark(c);
        } else {
          Confirmation.confirmMessage("Bookmarks", "This item can't be added to the bookmark bar.");
        }
      }
    }
  }
}
