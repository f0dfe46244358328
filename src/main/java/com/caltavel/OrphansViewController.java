/*
 * Lists concepts that the local user does not own and that have no location: projects and
 * documents with an empty locations list. It shows them in a reusable non-modal dialog so the user
 * can place the selected ones on their home page or on the page loaded in the canvas. Every
 * data-access event marks that list stale, and one event type adds its source concept to the home
 * page at once. A separate, freshly built dialog announces a single item that has arrived from
 * another user. Every add path, whether a button, a dialog or the automatic add, ends in
 * addConceptToPage. Items can also be dragged out of the view, but nothing can be dropped into it.
 */
package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.datatransfer.ConceptTransfer;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.datatransfer.KTransferHandler;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.util.Resources;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

/**
 * Keeps the pending-items dialog and its list between calls, so the dialog is built once and the
 * list is queried again only when a data event has marked it stale.
 */
public class OrphansViewController {
  private static transient Logger LOG = Logger.getLogger(OrphansViewController.class);
  
  /**
   * Holds whichever button pane was built last; showDialog and showNewOrphanArrivedDialog both
   * overwrite it.
   */
  private ViewButtonPane viewButtonPane;
  /**
   * The pending-items dialog, created on the first showDialog and reused after that; arrival
   * dialogs use their own local dialog instead.
   */
  private JDialog dialog;
	/**
	 * A single list that getOrphans clears and refills, so any caller still holding an earlier
	 * result sees it change on the next query.
	 */
	private List orphansList;
  private Application application;
  private CanvasView canvasView;
  protected OrphansView view;
  /**
   * Starts true so that the first showDialog always runs the query.
   */
  private boolean viewIsDirty = true;
  
	/**
	 * The listener that exportDone detaches from a component once that component has been dragged
	 * out of the view.
	 */
	protected MouseInputAdapter orphanComponentMouseAdapter;
	
  public OrphansViewController(OrphansView view, Application application, CanvasView canvasView) {
    this.view = view;
    this.application = application;
    this.canvasView = canvasView;
    
    // Registered once per controller, so every data-access event from now on reaches
    // ViewUpdateController.
    application.getDataServices().getDataAccess().addDataAccessListener(new ViewUpdateController());
    
		orphansList = new ArrayList();
  }
  
  public OrphansView getView() {
    return this.view;
  }
  
  public Application getApplication() {
  	return this.application;
  }
  
  public CanvasView getCanvasView() {
    return this.canvasView;
  }
  
	/**
	 * Runs two queries with the same expression, embedding the local user's ID. For ID u1 the
	 * filter reads getLocations( ).size( ) == 0 && !isOwner("u1"). Projects come first in the
	 * result, then documents.
	 */
	public List getOrphans() {
		orphansList.clear();
		
    DataAccess da = application.getDataServices().getDataAccess();
    User localUser = application.getUserServices().getLocalUser();
    
    orphansList.addAll(da.select().query(Project.class, "getLocations( ).size( ) == 0 && !isOwner(\"" + localUser.getID() + "\")"));
    orphansList.addAll(da.select().query(Document.class, "getLocations( ).size( ) == 0 && !isOwner(\"" + localUser.getID() + "\")"));
    
    return orphansList;
  }
  
  /**
   * Called by showDialog when the list is stale, and posted to the event thread after an add to
   * the loaded page.
   */
  public void updateView() {
    this.view.setConcepts(getOrphans());
  }
  
  List newOrphans = new ArrayList();
  
  /**
   * Catches and logs every exception, so a failed automatic add never propagates back into the
   * data-access layer.
   */
  protected class ViewUpdateController implements DataAccessEventListener {
  	public void dataAccessCallback(DataAccessEvent dae) {
  		viewIsDirty = true;
  		try {
  			int eventType = dae.getType();
  			// Every event marks the list stale; beyond that only events of type 951 are handled, each
  			// adding the event's source concept to the home page straight away, with no dialog asking
  			// first.
  			if (eventType == 951) {
  				// The source must be a Concept; any other source throws ClassCastException, which
  				// the catch below logs.
  				Concept concept = (Concept) dae.getSource();
  				AutoAddToHome autoAddToHome = new AutoAddToHome(concept);
  				autoAddToHome.add();
  			}
  		} catch(Exception e) {
  			LOG.error("", e);
  		}
  	}
  }
  
  /**
   * Adds one concept to the home page, then tells the user which kind of item was placed there.
   */
  class AutoAddToHome {
  	Concept concept;
  	public AutoAddToHome(Concept concept) {
  		this.concept = concept;
  	}
  	public void add() {
  		// The label is empty because this action is never shown on a button. The dialog is null,
  		// so there is nothing to hide, and the action never reads its event, so passing null is
  		// enough.
  		AddConceptToHomePageAction addConceptToHomePageAction = new AddConceptToHomePageAction("", null, concept, null);
  		addConceptToHomePageAction.actionPerformed(null);
  		
  		// The wording follows the type: 1006 is a comment, 1002 a document, 1005 a task, and 1001,
  		// 1007 and 1008 a project; anything else is an item. The title is cut to 25 characters.
  		switch (concept.getType()) {
  			case 1006:
  				Confirmation.confirmMessage("New Comment Added", "The new comment \"" + Utilities.truncateString(concept.getTitle(), 25) + "\" has been added to your home page.");
  				break;
  			case 1002:
  				Confirmation.confirmMessage("New Document Added", "The new document \"" + Utilities.truncateString(concept.getTitle(), 25) + "\" has been added to your home page.");
  				break;
  			case 1005:
  				Confirmation.confirmMessage("New Task Added", "The new task \"" + Utilities.truncateString(concept.getTitle(), 25) + "\" has been added to your home page.");
  				break;
  			case 1001:
  			case 1007:
  			case 1008:
  				Confirmation.confirmMessage("New Project Added", "The new project \"" + Utilities.truncateString(concept.getTitle(), 25) + "\" has been added to your home page.");
  				break;
  			default:
  				Confirmation.confirmMessage("New Item Added", "The new item \"" + Utilities.truncateString(concept.getTitle(), 25) + "\" has been added to your home page.");
  				break;
  		}

  	}
  }
  
  /**
   * Wraps updateView as a Runnable so it can be posted to the event thread.
   */
  class UpdateViewLater implements Runnable {
    public void run() {
      updateView();
    }
  }
  
  /**
   * Supports export only: canImport is always false and the drop listener refuses every drag and
   * drop.
   */
  protected class OrphanTransferHandler extends KTransferHandler {
    public OrphanTransferHandler(JComponent c) {
      super(c, new OrphanDropTargetListener());
    }
    
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
      return false;
    }
    
    /**
     * data is null when createTransferable found no concept, and in that case the component stays
     * in the view.
     */
    protected void exportDone(JComponent c, java.awt.datatransfer.Transferable data, int action) {
      if (data != null) {
        // remove the component
        view.remove(c);
        c.removeMouseListener(orphanComponentMouseAdapter);
        c.removeMouseMotionListener(orphanComponentMouseAdapter);
      }
    }
    
    /**
     * Looks up the concept by the component's "id" client property and wraps it in a one-element
     * ConceptTransfer; returning null stops the drag.
     */
    protected java.awt.datatransfer.Transferable createTransferable(JComponent c) {
      String id = (String) c.getClientProperty("id");
      System.out.println("id=" + id);
      
      DataAccess da = application.getDataServices().getDataAccess();
      Concept concept = da.select().concept(id);
      
      if (concept != null) {
        List concepts = new ArrayList(1);
        concepts.add(concept);
        return new ConceptTransfer(concepts);
      }
      
      return null;
    }
  }
  
  protected class OrphanDropTargetListener extends DefaultDropTargetListener {
    public boolean acceptDrag(DropTargetDragEvent e) {
      return false;
    }
    
    public boolean acceptDrop(DropTargetDropEvent e) {
      return false;
    }
  }
  
  /**
   * Records where the press happened and starts a drag only after the pointer has left the view's
   * bounds.
   */
  protected class OrphanComponentMouseAdapter extends MouseInputAdapter {
    Point pressedPoint;
    
    public void mousePressed(MouseEvent e) {
      pressedPoint = e.getPoint();
    }
    
    public void mouseDragged(MouseEvent e) {
      Point point = e.getPoint();
      // The event point is in the dragged component's coordinates, and only y is shifted by the
      // view's top. For example, (10, 5) with the view at y 40 becomes (10, 45), which is then
      // tested against getBounds in the parent's coordinates.
      point.y += view.getLocation().y;
      
      if (!view.getBounds().contains(point)) {
        JComponent label = (JComponent) e.getSource();
        // Paints the component into a compatible image of its own size, and that snapshot becomes
        // the drag image.
        BufferedImage img = view.getGraphicsConfiguration().createCompatibleImage(label.getWidth(), label.getHeight());
        label.paint(img.getGraphics());
        
        ImageIcon icon = new ImageIcon(img);
        KTransferHandler th = (KTransferHandler) view.getTransferHandler();
        th.setVisualRepresentation(icon);
        // Using the press point keeps the image under the cursor where it was grabbed; the current
        // point is used if no press was recorded.
        th.setCursorLocation(pressedPoint != null ? pressedPoint : e.getPoint());
        th.exportAsDrag(label, e, DnDConstants.ACTION_COPY);
      }
    }
  }
  
  /**
   * Horizontal glue is added first, so the buttons sit at the right edge in a platform-dependent
   * order.
   */
  protected class ViewButtonPane extends JPanel {
    private JButton addToHomePageBtn;
    private JButton addToCurrentPageBtn;
    private JButton closeBtn;
    private JButton deleteBtn;
    
    public ViewButtonPane() {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      addToHomePageBtn = new JButton();
      addToCurrentPageBtn = new JButton();
      closeBtn = new JButton();
      deleteBtn = new JButton();
      
      add(Box.createHorizontalGlue());
      
      // The order is Close, Current page, Home page on most platforms, and the reverse on Mac OS
      // X.
      if (!Utilities.isMacOSX()) {
	      add(closeBtn);
        add(addToCurrentPageBtn);
        add(addToHomePageBtn);
      } else {
        add(addToHomePageBtn);
        add(addToCurrentPageBtn);
	      add(closeBtn);
      }
    }
    
    /**
     * Adding a component that is already in this panel moves it to the end, so this call reverses
     * the constructor's order after the glue. On non-Mac platforms the result is Home page,
     * Current page, Close.
     */
    public void setButtonLayoutToNewOrphanArrivedOrder() {
      if (!Utilities.isMacOSX()) {
        add(addToHomePageBtn);
        add(addToCurrentPageBtn);
        add(closeBtn);
      } else {
        add(closeBtn);
        add(addToCurrentPageBtn);
        add(addToHomePageBtn);
      }
    }
    
    /**
     * Setting an Action also takes the button's text, icon and enabled state from that action.
     */
    public void setAddToHomePageActionListener(Action action) {
      this.addToHomePageBtn.setAction(action);
    }
    
    public void setAddToCurrentPageActionListener(Action action) {
      this.addToCurrentPageBtn.setAction(action);
    }
    
    public void setCloseActionListener(Action action) {
      this.closeBtn.setAction(action);
    }
    
    public void setDeleteActionListener(Action action) {
      this.deleteBtn.setAction(action);
    }
    
    public JButton getCloseButton() {
      return closeBtn;
    }
    
    public JButton getAddToHomePageButton() {
      return addToHomePageBtn;
    }
    
    public JButton getAddToCurrentPageButton() {
      return addToCurrentPageBtn;
    }
  }
  
  // the item ui type name will be used later to replace the _TYPE_ phrase in the message
  private static String newOrphanArrivedMsg = "The _TYPE_ \"_NAME_\" has just arrived from \"_SENDER_\". This _TYPE_ needs to be added to a page before it can viewed or used.";
  
  /**
   * Type 1006 is named "note" here; every other type uses the concept's own typeToString.
   */
  protected String getTypeToString(Concept item) {
    if (item.getType() == 1006) return "note";
    return item.typeToString();
  }
  
  /**
   * Builds a new non-modal dialog on each call. The parent's window must be a Frame, or the cast
   * throws.
   */
  public void showNewOrphanArrivedDialog(Component parent, String title, Concept item, User sender) {
    Frame frame = (Frame) SwingUtilities.windowForComponent(parent);
    JDialog dialog = new JDialog(frame, title, false);
    // Runs when the window is closed from its title bar and when HandleLaterAction sends
    // WINDOW_CLOSING. It shows a reminder unless its key is already in the user's suppressed list,
    // and choosing yes-to-all adds that key. The add actions only hide the dialog, so they never
    // trigger this.
    dialog.addWindowListener(new WindowAdapter() {
    	public void windowClosing(WindowEvent e) {
   			PropertyList pList = PropertyList.forUser();
   			List list = pList.get("com.caltavel.dialogs.suppressed", new ArrayList());
 				if (!list.contains(OrphansViewController.class.getName() + ".HandleLaterDialog")) {
 					Confirmation.confirmMessageWithDisableOption("", "You can access this item later by going to the File menu and selecting Pending Items.");
 					if (Confirmation.isYesToAll()) {
   					list.add(OrphansViewController.class.getName() + ".HandleLaterDialog");
   					pList.put("com.caltavel.dialogs.suppressed", list);
 					}
 				}
    	}
    });
    dialog.setResizable(false);
    
    JPanel contentPane = new JPanel(new BorderLayout());
    contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    
    JTextArea infoTxtArea = new JTextArea();
    infoTxtArea.setLineWrap(true);
    infoTxtArea.setWrapStyleWord(true);
    infoTxtArea.setOpaque(false);
    infoTxtArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    String msg = newOrphanArrivedMsg;
    // The placeholders are replaced literally, so a title or name with '$' or '\\' is kept as is.
    msg = msg.replace("_NAME_", Utilities.truncateString(item.getTitle(), 25));
    msg = msg.replace("_SENDER_", sender.getFormattedName());
    // String.replace changes every occurrence, so both _TYPE_ slots are filled. For example, a
    // note titled Plan gives: The note "Plan" has just arrived from ... This note needs ....
    msg = msg.replace("_TYPE_", getTypeToString(item).toLowerCase());
    infoTxtArea.setText(msg);
    contentPane.add(infoTxtArea, BorderLayout.CENTER);
    
    viewButtonPane = new ViewButtonPane();
    // Reverses the constructor's button order for this dialog.
    viewButtonPane.setButtonLayoutToNewOrphanArrivedOrder();
    contentPane.add(viewButtonPane, BorderLayout.SOUTH);
    
    JLabel iconLbl = new JLabel(Resources.getInstance().getIconResource("caltavel.gif"));
    iconLbl.setVerticalAlignment(SwingConstants.NORTH);
    contentPane.add(iconLbl, BorderLayout.WEST);

    viewButtonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
    // Each action is bound to this one item and dialog, and the add actions hide the dialog once
    // the item is placed.
    viewButtonPane.setCloseActionListener(new HandleLaterAction("Handle Later", null, dialog));
    viewButtonPane.setAddToCurrentPageActionListener(new AddConceptToCurrentPageAction("Add To Current Page", null, item, dialog));
    viewButtonPane.setAddToHomePageActionListener(new AddConceptToHomePageAction("Add To Home Page", null, item, dialog));
    dialog.setContentPane(contentPane);
    // Pressing Enter adds the item to the home page.
    dialog.getRootPane().setDefaultButton(viewButtonPane.getAddToHomePageButton());
    dialog.setSize(new Dimension(525, 175));
    dialog.setLocationRelativeTo(null);
    // The dialog is non-modal, so show returns at once and focus then moves to the Handle Later
    // button.
    dialog.show();
    
    viewButtonPane.getCloseButton().grabFocus();
  }
  
  public void showDialog(Component parent, String title) {
    if (dialog == null) {
      Frame frame = (Frame) SwingUtilities.windowForComponent(parent);
      dialog = new JDialog(frame, title, false);
      
      viewButtonPane = new ViewButtonPane();
      viewButtonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
      viewButtonPane.setCloseActionListener(new CloseAction("Close", null, dialog));
      
      // Both add actions start disabled, and each has its own ActionEnabler that turns it on only
      // while the view has a selection.
      AbstractAction addToCurrentPageAction = new AddToCurrentPageAction("Add To Current Page", null);
      addToCurrentPageAction.setEnabled(false);
      getView().addListSelectionListener(new ActionEnabler(addToCurrentPageAction));
      
      AbstractAction addToHomePageAction = new AddToHomePageAction("Add To Home Page", null);
      addToHomePageAction.setEnabled(false);
      getView().addListSelectionListener(new ActionEnabler(addToHomePageAction));
      
      viewButtonPane.setAddToCurrentPageActionListener(addToCurrentPageAction);
      viewButtonPane.setAddToHomePageActionListener(addToHomePageAction);
      
      JPanel contentPane = new JPanel(new BorderLayout());
      contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
      contentPane.add(view, BorderLayout.CENTER);
      contentPane.add(viewButtonPane, BorderLayout.SOUTH);
      
      dialog.setContentPane(contentPane);
      // Here Enter closes the dialog, unlike the arrival dialog, where Enter adds the item.
      dialog.getRootPane().setDefaultButton(viewButtonPane.getCloseButton());
      dialog.setSize(new Dimension(550, 350));
      dialog.setLocationRelativeTo(null);
    }

    // The list is queried again only when a data-access event has come since the last show; later
    // refreshes also come from addConceptToPage.
    if (viewIsDirty) {
      updateView();
      viewIsDirty = false;
    }
    
    dialog.show();
    viewButtonPane.getAddToCurrentPageButton().grabFocus();
  }
  
  /**
   * Accepts only types 1001, 1002 and 1006, logging and skipping the rest. The page is cast to
   * Project, so it must be one. The item goes at the offset of a stored orphan-insert-layout if
   * that parses, and otherwise at the canvas's clicked point.
   */
  protected void addConceptToPage(Concept concept, Concept page) {

  	if (concept.getType() != 1001 && concept.getType() != 1002 && concept.getType() != 1006) {
  		LOG.info("Did not add concept to page. [type=" + concept.typeToString() + "]");
  		return;
  	}
  	
    ProjectController projController = new ProjectController(new ProjectModel(application.getDataServices(), (Project) page));
    
    Layout layout = null;
    
    try {
    	// If the property is absent or malformed, the resulting exception is caught below and the
    	// clicked point is used instead. The value is read as comma-separated numbers, parsed into
    	// doubles in order.
    	String value = concept.getVisualProperty("orphan-insert-layout");
    	String[] values = value.split(",");
    	double[] matrix = new double[values.length];
    	for (int i = 0; i < matrix.length; i++)
    		matrix[i] = Double.valueOf(values[i]).doubleValue();
    	layout = new Layout(matrix);
    	
    	// reset visual property to null if layout data is available
    	DataAccess da = application.getDataServices().getDataAccess();
    	da.silentMode(true);
    	// Clears the property on behalf of the concept's owner, so later adds of this concept fall
    	// back to the clicked point.
    	da.change().visualProperty(this.application.getUserServices().getUser(concept.getAcl().getOwner().getID()), concept, "orphan-insert-layout", null);
    } catch(Exception e) {
    	LOG.error("Unable to retrieve the orphan-insert-layout data and will use the default layout data.");
    }

    int x = canvasView.getClickedPointTransformed().x;
    int y = canvasView.getClickedPointTransformed().y;
    
    if (layout != null) {
    	x = layout.getOffset().x;
    	y = layout.getOffset().y;
    }
    
    projController.addChild(concept, x, y);
    
    // Selection and refresh happen only when the target page is the one loaded in the canvas, and
    // they are posted to run after this method returns.
    if (page.equals(canvasView.getLoadedProject())) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          canvasView.select(concept);
          updateView();
        }
      });
    }

    // Disposes of the controller straight after addChild; the posted selection runs only after
    // this.
    projController.dispose();
  }
  
  /**
   * Looks up the home page again on every click and adds each selected item to it, in selection
   * order.
   */
  class AddToHomePageAction extends AbstractAction {
    public AddToHomePageAction(String label, Icon icon) {
      super(label, icon);
    }
    
    public void actionPerformed(ActionEvent e) {
      DataAccess da = application.getDataServices().getDataAccess();
      Person localUser = (Person) application.getUserServices().getLocalUser();
      Concept home = da.select().concept(localUser.getHomeID());
      List selectedItems = getView().getSelectedItems();
      for (int i = 0; i < selectedItems.size(); i++) {
        Concept concept = (Concept) selectedItems.get(i);
        addConceptToPage(concept, home);
      }
    }
  }
  
  /**
   * Uses whatever project the canvas has loaded at click time as the target for every selected
   * item.
   */
  class AddToCurrentPageAction extends AbstractAction {
    public AddToCurrentPageAction(String label, Icon icon) {
      super(label, icon);
    }
    
    public void actionPerformed(ActionEvent e) {
      List selectedItems = getView().getSelectedItems();
      for (int i = 0; i < selectedItems.size(); i++) {
        Concept concept = (Concept) selectedItems.get(i);
        addConceptToPage(concept, canvasView.getLoadedProject());
      }
    }
  }
  
  /**
   * Only hides the dialog, so showDialog can show the same instance again.
   */
  class CloseAction extends AbstractAction {
    private JDialog dialog;
    
    public CloseAction(String label, Icon icon, JDialog dialog) {
      super(label, icon);
      this.dialog = dialog;
    }
    
    public void actionPerformed(ActionEvent e) {
      dialog.hide();
    }
    
    public JDialog getDialog() {
      return this.dialog;
    }
  }

  /**
   * Sends WINDOW_CLOSING first so the window listener's reminder runs, then hides the dialog
   * through CloseAction.
   */
  class HandleLaterAction extends CloseAction {
    public HandleLaterAction(String label, Icon icon, JDialog dialog) {
      super(label, icon, dialog);
    }
    
    public void actionPerformed(ActionEvent e) {
      getDialog().dispatchEvent(new WindowEvent(getDialog(), WindowEvent.WINDOW_CLOSING));
      super.actionPerformed(e);
    }
  }
  

  /**
   * Bound to one concept; dialog may be null, as with AutoAddToHome, and then nothing is hidden.
   */
  class AddConceptToHomePageAction extends AbstractAction {
    private Concept concept;
    private JDialog dialog;
    
    public AddConceptToHomePageAction(String label, Icon icon, Concept concept, JDialog dialog) {
      super(label, icon);
      this.concept = concept;
      this.dialog = dialog;
    }
    
    public void actionPerformed(ActionEvent e) {
      DataAccess da = application.getDataServices().getDataAccess();
      Person localUser = (Person) application.getUserServices().getLocalUser();
      Concept home = da.select().concept(localUser.getHomeID());
      addConceptToPage(concept, home);
      if (dialog != null) dialog.hide();
    }
  }
  
  /**
   * Places its single concept on the canvas's currently loaded project, then hides the dialog if
   * one was given.
   */
  class AddConceptToCurrentPageAction extends AbstractAction {
    private Concept concept;
    private JDialog dialog;
    
    public AddConceptToCurrentPageAction(String label, Icon icon, Concept concept, JDialog dialog) {
      super(label, icon);
      this.concept = concept;
      this.dialog = dialog;
    }
    
    public void actionPerformed(ActionEvent e) {
      addConceptToPage(concept, canvasView.getLoadedProject());
      if (dialog != null) dialog.hide();
    }
  }
  
  /**
   * Ignores selection events that are still adjusting, then enables the action only while at least
   * one item is selected.
   */
  class ActionEnabler implements ListSelectionListener {
    private AbstractAction action;
    
    public ActionEnabler(AbstractAction action) {
      this.action = action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        action.setEnabled(!getView().getSelectedItems().isEmpty());
      }
    }
  }
  
}
