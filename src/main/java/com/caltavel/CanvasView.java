package com.caltavel;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.datatransfer.CanvasDropTargetListener;
import com.caltavel.datatransfer.CanvasTransferHandler;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.ConceptCanvasSelectionMap;
import com.caltavel.ui.ConceptSelectionModel;
import com.caltavel.ui.KCanvas;
import com.caltavel.ui.KCanvasEventHandler;
import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComponentFactory;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KGridLayer;
import com.caltavel.ui.KLine;
import com.caltavel.ui.KShapeManager;
import com.caltavel.ui.LineConnectionsDelegate;
import com.caltavel.ui.VisualPropertyConverter;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;
import com.caltavel.ui.inspector.ConceptInfoInspector;
import com.caltavel.ui.inspector.InspectorGroup;
import com.caltavel.user.User;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;
import edu.umd.cs.piccolox.swing.PScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Shows the loaded project's page on a canvas: one canvas component a child concept, placed by the
 * child's layout and drawn from its visual properties, lines for the relationships between them.
 * The concepts and components stay mapped both ways, the canvas selection is handed to the
 * concept selection model, and a shape added or a text edited on the canvas goes to the store
 * through the project controller. The canvas loader decides how a load looks (animated, scaled).
 */
public class CanvasView extends JPanel implements View {

	private static transient Logger LOG = Logger.getLogger(CanvasView.class);

	protected CanvasViewCanvas canvas;
	protected ProjectController controller;
	protected CanvasLoader canvasLoader;
	/** The concept to select once the page being loaded is drawn. */
	private Concept toSelect;
	protected ConceptSelectionModel selectionModel;
	protected ConceptCanvasSelectionMap selectionMap;
	protected KShapeManager shapeManager;
	protected InspectorWindowController inspectorWindowController;
	protected ProjectView projectView;
	protected VisualPropertyConverter visualPropertyConverter = new VisualPropertyConverter();
	protected PScrollPane scrollPane;
	protected User localUser;
	protected Point clickedPoint = new Point();
	/* the concept whose component the user is adding or editing on the canvas */
	private Concept editedConcept;

	public CanvasView(ProjectController controller) {
		this(controller, null, null, null);
	}

	public CanvasView(ProjectController controller, KShapeManager shapeManager, InspectorWindowController inspectorWindowController) {
		this(controller, shapeManager, inspectorWindowController, null);
	}

	public CanvasView(ProjectController controller, KShapeManager shapeManager, InspectorWindowController inspectorWindowController,
			ProjectView projectView) {
		super(new BorderLayout());
		this.shapeManager = shapeManager;
		this.inspectorWindowController = inspectorWindowController;
		this.projectView = projectView;

		KCanvasEventHandler eventHandler = new KCanvasEventHandler();
		eventHandler.setShapeManager(shapeManager);
		canvas = new CanvasViewCanvas(eventHandler);
		selectionModel = new ConceptSelectionModel();
		// The map ties the concept selection model to the canvas selection handler, and the canvas
		// hears the model, so its "selected" property follows every selection change.
		selectionMap = new ConceptCanvasSelectionMap(selectionModel, canvas.getSelectionHandler());
		selectionModel.addConceptSelectionListener(canvas);

		eventHandler.addPropertyChangeListener("componentAdded", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				componentAdded((KComposite) e.getNewValue());
			}
		});
		eventHandler.addPropertyChangeListener("editing", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// A concept already set by startEditing or componentAdded is kept when editing
				// turns on; it is looked up from the handler only when none is set.
				if (Boolean.FALSE.equals(e.getNewValue())) {
					editingStopped();
				} else if (editedConcept == null) {
					// a shape tool's press on a shape edits that shape's title
					editedConcept = (Concept) selectionMap.getConcept(((KCanvasEventHandler) e.getSource()).getEditedComponent());
				}
			}
		});
		canvas.addInputEventListener(new PBasicInputEventHandler() {
			public void mousePressed(PInputEvent e) {
				Point2D p = e.getPosition();
				// The position is truncated toward zero, so a press at (12.7, -3.2) is stored as
				// (12, -3).
				clickedPoint = new Point((int) p.getX(), (int) p.getY());
			}
		});
		// a double-click on the shape of a project opens that project
		eventHandler.addPropertyChangeListener("doubleClicked", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				Concept c = (Concept) selectionMap.getConcept((PNode) e.getNewValue());
				if (c != null && (c.getType() == 1001 || c.getType() == 1007 || c.getType() == 1008)) {
					getProjectController().loadProject((Project) c);
				}
			}
		});
		// the release that ends a drag of shapes stores their new places, once the drag is done
		canvas.getLayer().addInputEventListener(new PBasicInputEventHandler() {
			public void mouseReleased(PInputEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// A copy of the selection is passed, so selection changes while the
						// layouts are stored do not alter the list being walked.
						storeLayouts(new ArrayList(canvas.getSelectionHandler().getSelection()));
					}
				});
			}
		});

		// drag and drop and the clipboard of the page go through the canvas's transfer handler;
		// a file or an address dropped, or added with File > Add Document..., becomes a document
		// of the page at the drop point
		CanvasTransferHandler transferHandler = new CanvasTransferHandler(this, new CanvasDropTargetListener() {
			public void importFiles(List files) {
				for (int i = 0; i < files.size(); i++) {
					// The drop point is read for every file, so several files dropped at once all
					// land on the same point.
					getProjectController().addChild(getProjectController().addDocument((File) files.get(i)), getDropLocation().x, getDropLocation().y);
				}
			}

			public void importURL(URL url) {
				getProjectController().addChild(getProjectController().addDocument(url, url.toString()), getDropLocation().x, getDropLocation().y);
			}
		});
		canvas.setTransferHandler(transferHandler);
		canvas.getSelectionHandler().setTransferHandler(transferHandler);

		scrollPane = new PScrollPane(canvas);
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);

		// This runs last: once the view observes the model, an update can redraw the canvas, which
		// must already exist.
		setController(controller);
	}

	// ------------------------------------------------------------------ MVC

	public void setModel(Model model) {
		if (controller != null) {
			controller.setModel(model);
		}
	}

	public Model getModel() {
		return (controller != null) ? controller.getModel() : null;
	}

	/**
	 * The view observes the controller's model; listeners of "controller" hear the old and the new
	 * one.
	 */
	public void setController(Controller controller) {
		ProjectController old = this.controller;
		// The view leaves the old model before joining the new one, so updates from a replaced
		// model are no longer drawn.
		if (old != null && old.getModel() != null) {
			old.getModel().removeObserver(this);
		}
		// A controller that is not a ProjectController throws ClassCastException here.
		this.controller = (ProjectController) controller;
		if (this.controller != null && this.controller.getModel() != null) {
			this.controller.getModel().addObserver(this);
		}
		firePropertyChange("controller", old, controller);
		// the page the new model already holds is drawn
		if (canvasLoader != null && getLoadedProject() != null) {
			loadProject(getLoadedProject());
		}
	}

	public Controller getController() {
		return controller;
	}

	public ProjectController getProjectController() {
		return controller;
	}

	public ProjectModel getProjectModel() {
		return (controller != null) ? controller.getProjectModel() : null;
	}

	/**
	 * A load (901) of a page, other than the notifications' own trigger, has the canvas loader
	 * draw that page; the selection of a project or document (805, 806) selects its shape; any
	 * other change of the data redraws the loaded page, on the event thread, where Piccolo paints.
	 */
	public void update(ModelUpdateEvent e) {
		if (e.getType() == ProjectModel.LOAD_PROJECT) {
			Concept c = ((ConceptUpdateEvent) e).getConcept();
			if (c instanceof Child) {
				// The event may carry the child entry that wraps the project; the wrapped concept
				// is what gets loaded.
				c = ((Child) c).getConcept();
			}
			if (c instanceof Project && !c.getID().equals(NotificationView.LOAD_ALTERNATIVE_VIEW_ID)) {
				loadProject((Project) c);
			}
		} else if (e.getType() == 805 || e.getType() == 806) {
			// a concept asked for (an alert opened) is selected on the page, and again once the page is drawn
			toSelect = ((ConceptUpdateEvent) e).getConcept();
			select(toSelect);
		} else if (getLoadedProject() != null && canvasLoader != null
				&& getLoadedProject().equals(canvasLoader.getProject())) {
			if (SwingUtilities.isEventDispatchThread()) {
				updateCanvas();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateCanvas();
					}
				});
			}
		}
		// Piccolo schedules its validation and repaint from the event thread only
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					canvas.getRoot().scheduleProcessInputsIfNeeded();
				}
			});
		}
	}

	// ------------------------------------------------------------------ loading

	public CanvasViewCanvas getCanvas() {
		return canvas;
	}

	public CanvasLoader getCanvasLoader() {
		return canvasLoader;
	}

	public void setCanvasLoader(CanvasLoader canvasLoader) {
		this.canvasLoader = canvasLoader;
		// Each call adds another listener to the loader; the first to run clears toSelect, so any
		// later one does nothing.
		canvasLoader.addCanvasLoadListener(new CanvasLoadAdapter() {
			public void loadFinished(CanvasLoadEvent e) {
				if (toSelect != null) {
					select(toSelect);
					toSelect = null;
				}
			}
		});
	}

	public Project getLoadedProject() {
		ProjectModel model = getProjectModel();
		return (model != null) ? model.getProject() : null;
	}

	/**
	 * Makes the project the model's, notes the page it was reached from, and has the canvas loader
	 * draw it.
	 */
	public void loadProject(Project project) {
		if (project == null || controller == null) {
			return;
		}
		Project previous = getLoadedProject();
		// Reloading the page already shown leaves its last-accessed location unchanged.
		if (previous != null && !previous.equals(project)) {
			setLastAccessedByConcept(project, previous);
		}
		// The model is set first because updateCanvas reads the project back through
		// getLoadedProject.
		getProjectModel().setProject(project);
		if (canvasLoader != null) {
			canvasLoader.loadProject(project);
		} else {
			updateCanvas();
		}
	}

	public void reload() {
		Project project = getLoadedProject();
		// Unlike loadProject, this does nothing when there is no canvas loader.
		if (project != null && canvasLoader != null) {
			canvasLoader.loadProject(project);
		}
	}

	/**
	 * The project keeps, first among its locations, the page it was last opened from.
	 */
	protected void setLastAccessedByConcept(Concept project, Concept concept) {
		ConceptTemplate locations = project.getLocations();
		// A page that is not among the project's locations is not recorded.
		if (locations != null && locations.contains(concept)) {
			locations.setLastAccessed(concept);
		}
	}

	/** Empties the canvas and the concept map. */
	public void reset() {
		selectionMap.clear();
		canvas.getLayer().removeAllChildren();
	}

	/**
	 * Draws the loaded project's children anew, lines last so that they find their ends.
	 */
	public void updateCanvas() {
		Project project = getLoadedProject();
		// The selection is copied first because the silent unselect and the reset empty the canvas
		// selection without telling the model.
		List selected = selectionModel.getSelectedCopy();
		canvas.getSelectionHandler().silentUnselectAll();
		reset();
		if (project == null || project.getChildren() == null) {
			return;
		}
		ConceptTemplate children = project.getChildren();
		List lines = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			Concept c = children.get(i);
			// A child may be a wrapper: its layout and visual properties come from c, the title
			// and relationships from the wrapped concept.
			Concept concept = (c instanceof Child) ? ((Child) c).getConcept() : c;
			if (concept == null) {
				continue;
			}
			if (concept instanceof Relationship) {
				lines.add(c);
				continue;
			}
			// a line drawn between two shapes is a relationship of both: it is drawn from its primary
			ConceptTemplate relationships = concept.getRelationships();
			for (int j = 0; relationships != null && j < relationships.size(); j++) {
				if (concept.equals(((Relationship) relationships.get(j)).getPrimary())) {
					lines.add(relationships.get(j));
				}
			}
			KComponent component = createComponent(c, concept);
			canvas.getLayer().addChild(component);
			selectionMap.put(concept, component);
		}
		for (int i = 0; i < lines.size(); i++) {
			Concept c = (Concept) lines.get(i);
			// For a relationship found through its primary, c is the relationship itself, so the
			// line's look comes from the relationship's own visual properties.
			Relationship r = (Relationship) ((c instanceof Child) ? ((Child) c).getConcept() : c);
			KComponent primary = selectionMap.getCanvasComponent(r.getPrimary());
			KComponent secondary = selectionMap.getCanvasComponent(r.getSecondary());
			// A relationship with an end that is not on the page draws no line.
			if (primary == null || secondary == null) {
				continue;
			}
			KLine line = KComponentFactory.createLine(c.getVisualProperty("lineType"));
			line.setProperties(visualProperties(c));
			// the line follows its ends when they move
			LineConnectionsDelegate ends = new LineConnectionsDelegate(primary, secondary, line);
			primary.addPropertyChangeListener(PNode.PROPERTY_TRANSFORM, ends);
			secondary.addPropertyChangeListener(PNode.PROPERTY_TRANSFORM, ends);
			canvas.getLayer().addChild(line);
			selectionMap.put(r, line);
		}
		List components = selectionMap.conceptSelectionToCanvasSelection(selected);
		// Concepts no longer on the page have no component and drop out of the restored selection
		// here.
		if (!components.isEmpty()) {
			canvas.getSelectionHandler().select(components);
		}
		// the redraw unselected silently: only concepts gone from the page leave the selection
		selectionModel.setSelected(selectionMap.canvasSelectionToConceptSelection(canvas.getSelectionHandler().getSelection()));
	}

	/**
	 * The component's kind comes from the "shape" visual property (documents are always document
	 * components), its place from the child's layout and its look from the other visual
	 * properties.
	 */
	protected KComponent createComponent(Concept child, Concept concept) {
		int shape = (concept instanceof Document) ? KComponent.DOCUMENT
				: visualPropertyConverter.convertFromString(child.getVisualProperty("shape"), Integer.valueOf(0)).intValue();
		KComposite component = KComponentFactory.createShape(shape);
		Map props = visualProperties(child);
		// setProperties is not called for an empty map, so the factory's defaults stand.
		if (!props.isEmpty()) {
			component.setProperties(props);
		}
		component.setText(concept.getTitle() != null ? concept.getTitle() : "");
		component.updateBounds();
		Layout layout = child.getLayout();
		if (layout != null) {
			component.setTransform(layout.getTransform());
		}
		// setIsReadOnly does not reach existing components; components drawn after it get the
		// read-only flag here.
		if (canvas.isReadOnly()) {
			component.setIsEditable(false);
		}
		return component;
	}

	protected Map visualProperties(Concept concept) {
		Map source = concept.getVisualProperties();
		// A concept without visual properties gets an empty map, never null.
		if (source == null || source.isEmpty()) {
			return new HashMap();
		}
		return visualPropertyConverter.createPropertiesFromStringValues(source, new HashMap());
	}

	// ------------------------------------------------------------------ editing

	public void setIsReadOnly(boolean readOnly) {
		canvas.setIsReadOnly(readOnly);
		// The event handler is editable exactly when the canvas is not read-only.
		canvas.getCanvasEventHandler().setIsEditable(!readOnly);
	}

	public void showScrollBars(boolean show) {
		scrollPane.setVerticalScrollBarPolicy(show ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
				: ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(show ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
				: ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public void startEditing(KComposite component) {
		if (component != null && !canvas.isReadOnly()) {
			editedConcept = (Concept) selectionMap.getConcept(component);
			canvas.getCanvasEventHandler().startEditing(component);
		}
	}

	/**
	 * A shape placed with the mouse becomes a new concept of the page, of the shape manager's kind,
	 * at that place.
	 */
	protected void componentAdded(KComposite component) {
		if (controller == null || getLoadedProject() == null) {
			return;
		}
		// The new concept starts with an empty title; editingStopped later stores the typed text
		// as its title.
		Concept concept = ConceptFactory.createConcept(1001, "", null);
		Map strings = visualPropertyConverter.convertPropertiesToStringValues(
				shapeManager != null ? shapeManager.getProperties() : new HashMap(), new HashMap());
		concept.setVisualProperties(strings);
		// The concept is mapped and marked as edited before addChild, so that if the page is
		// redrawn, the user's component can be found and put back below.
		selectionMap.put(concept, component);
		editedConcept = concept;
		Point2D offset = component.getOffset();
		// The offset is truncated to whole units, so (30.9, 12.4) is stored as (30, 12).
		controller.addChild(concept, (int) offset.getX(), (int) offset.getY());
		// the store's update has redrawn the page: the component being edited takes back its place
		KComponent redrawn = selectionMap.getCanvasComponent(concept);
		if (redrawn != null && redrawn != component) {
			canvas.getLayer().removeChild(redrawn);
			canvas.getLayer().addChild(component);
			selectionMap.put(concept, component);
		}
	}

	/** The edited text becomes the concept's title. */
	protected void editingStopped() {
		Concept concept = editedConcept;
		// Cleared before the title is written, so a repeated stop event finds no concept and
		// writes nothing.
		editedConcept = null;
		if (concept == null || controller == null) {
			return;
		}
		KComponent component = selectionMap.getCanvasComponent(concept);
		if (component instanceof KComposite) {
			String text = ((KComposite) component).getText();
			// Null or unchanged text writes nothing to the store.
			if (text != null && !text.equals(concept.getTitle())) {
				ConceptController c = new ConceptController(new ConceptModel(getProjectModel().getDataServices(), concept, false));
				c.setTitle(text);
			}
		}
	}

	/**
	 * Adds a shape of the user's chosen kind at the point, as a new concept of the page.
	 */
	public Concept addNewShape(int x, int y) {
		return addNewShape("", x, y);
	}

	public Concept addNewShape(String name, int x, int y) {
		Concept concept = ConceptFactory.createConcept(1001, name, null);
		// Without a shape manager the concept has no visual properties, and its shape kind falls
		// to the converter's default.
		if (shapeManager != null) {
			concept.setVisualProperties(visualPropertyConverter.convertPropertiesToStringValues(shapeManager.getProperties(), new HashMap()));
		}
		controller.addChild(concept, x, y);
		return concept;
	}

	// ------------------------------------------------------------------ mapping and selection

	public KComponent getCanvasComponentForConcept(Concept concept) {
		return selectionMap.getCanvasComponent(concept);
	}

	/** The page's child that holds the component's concept, or the concept when no child does. */
	public Concept getConceptForCanvasComponent(PNode component) {
		Concept concept = (Concept) selectionMap.getConcept(component);
		Concept child = (concept != null && getLoadedProject() != null) ? getLoadedProject().getChildren().get(concept) : null;
		return (child != null) ? child : concept;
	}

	/**
	 * Stores the place of each shape of the list that is no longer at its child's layout.
	 */
	protected void storeLayouts(List nodes) {
		Project project = getLoadedProject();
		Map moved = new HashMap();
		// With no loaded project the loop does not run and nothing is stored.
		for (int i = 0; i < nodes.size() && project != null; i++) {
			PNode node = (PNode) nodes.get(i);
			Concept concept = (Concept) selectionMap.getConcept(node);
			Concept child = (concept != null) ? project.getChildren().get(concept) : null;
			// getMatrix fills {m00, m10, m01, m11, m02, m12}; an unscaled shape moved to (40, 25)
			// gives {1, 0, 0, 1, 40, 25}.
			double[] m = new double[6];
			node.getTransform().getMatrix(m);
			// Only Child entries carry layouts, and an exactly equal matrix skips the store call.
			if (child instanceof Child && (child.getLayout() == null || !Arrays.equals(m, child.getLayout().getMatrix()))) {
				// Keyed by concept, so one concept reached through two nodes is stored once.
				moved.put(concept, m);
			}
		}
		for (Iterator it = moved.keySet().iterator(); it.hasNext();) {
			Concept concept = (Concept) it.next();
			getProjectModel().getDataAccess().change().layout(getProjectModel().getLocalUser(), project, concept, (double[]) moved.get(concept));
		}
	}

	public ConceptCanvasSelectionMap getConceptCanvasSelectionMap() {
		return selectionMap;
	}

	public ConceptSelectionModel getSelectionModel() {
		return selectionModel;
	}

	public void select(Concept concept) {
		KComponent component = getCanvasComponentForConcept(concept);
		if (component != null) {
			canvas.getSelectionHandler().select(component);
		}
	}

	public void unselectAll() {
		canvas.getSelectionHandler().unselectAll();
	}

	/** A free place in the visible part of the page, offset by x and y. */
	public Point getViewableLocation(int x, int y) {
		return canvas.getNextViewableLocation(x, y);
	}

	/** The last point pressed on the canvas, in the page's coordinates. */
	public Point getClickedPointTransformed() {
		return clickedPoint;
	}

	public VisualPropertyConverter getVisualPropertyConverter() {
		return visualPropertyConverter;
	}

	public void setLocalUser(User localUser) {
		this.localUser = localUser;
	}

	public User getLocalUser() {
		return localUser;
	}

	/**
	 * The canvas of this view: it answers with the selected concepts and the component of a
	 * concept, for drag and drop. Its "selected" property is the last selected concept (null for
	 * none), which the info inspectors follow.
	 */
	public class CanvasViewCanvas extends KCanvas implements Inspectable, ConceptSelectionListener {

		private InspectorGroup inspectorGroup;

		public CanvasViewCanvas(KCanvasEventHandler eventHandler) {
			super(eventHandler, new CanvasLayer());
		}

		public void selectionChanged(ConceptSelectionEvent e) {
			firePropertyChange("selected", null, getSelectedConcept());
		}

		protected Concept getSelectedConcept() {
			List selected = selectionModel.getSelected();
			// The last element of the list is the most recently selected concept.
			return selected.isEmpty() ? null : (Concept) selected.get(selected.size() - 1);
		}

		public InspectorGroup getInspectorGroup() {
			// Built once, on first request; while there is no controller this returns null.
			if (inspectorGroup == null && controller != null) {
				inspectorGroup = new InspectorGroup();
				ConceptController c = new ConceptController(controller);
				// The inspector starts from the selection at creation and then follows the
				// "selected" property.
				c.setConcept(getSelectedConcept());
				ConceptInfoInspector inspector = new ConceptInfoInspector(c);
				addPropertyChangeListener("selected", inspector);
				inspectorGroup.add(inspector);
			}
			return inspectorGroup;
		}

		public CanvasLayer getLayer() {
			return (CanvasLayer) super.getLayer();
		}

		public List getSelections() {
			return selectionModel.getSelected();
		}

		public KComponent getComponentForConcept(Concept concept) {
			return getCanvasComponentForConcept(concept);
		}

		public CanvasView getCanvasView() {
			return CanvasView.this;
		}
	}

	/**
	 * The page's layer; it draws what the page holds, without the grid, into an image to export:
	 * at its own size, scaled into a given size, or with a caption line above it.
	 */
	public static class CanvasLayer extends KGridLayer {

		public Image toExportableImage(Color background) {
			Rectangle2D b = contentBounds();
			// Rounded up so fractional bounds are not cut off: a width of 120.3 gives a 121-pixel
			// image.
			return toExportableImage((int) Math.ceil(b.getWidth()), (int) Math.ceil(b.getHeight()), background);
		}

		public Image toExportableImage(int width, int height, Color background) {
			// Each side is at least 1, because BufferedImage rejects a zero size.
			BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			paintContent(g, 0, width, height, background);
			g.dispose();
			return image;
		}

		public Image toExportableImage(Color background, String caption) {
			if (caption == null) {
				return toExportableImage(background);
			}
			Rectangle2D b = contentBounds();
			Font font = new Font("Dialog", Font.BOLD, 12);
			int top = 24;
			// At least 200 pixels wide so the caption fits; a narrower page is not stretched,
			// since the height ratio keeps the scale near 1.
			int width = Math.max((int) Math.ceil(b.getWidth()), 200);
			BufferedImage image = new BufferedImage(width, (int) Math.ceil(b.getHeight()) + top, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			// The content is drawn on a copy so that its translate and scale do not move the
			// caption.
			Graphics2D content = (Graphics2D) g.create();
			paintContent(content, top, width, (int) Math.ceil(b.getHeight()), background);
			content.dispose();
			g.setColor(Color.DARK_GRAY);
			g.setFont(font);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// The baseline at 16 keeps the caption inside the 24-pixel band above the content.
			g.drawString(caption, 6, top - 8);
			g.dispose();
			return image;
		}

		protected Rectangle2D contentBounds() {
			PBounds b = getUnionOfChildrenBounds(null);
			if (b.isEmpty()) {
				// An empty layer is treated as 1 x 1 so the scale below never divides by zero.
				b = new PBounds(0, 0, 1, 1);
			}
			return b;
		}

		/** Fills the area and paints the children scaled into width x height, from y = top. */
		protected void paintContent(Graphics2D g, int top, int width, int height, Color background) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(background != null ? background : Color.WHITE);
			// The fill covers the caption band too, so the whole image gets the background.
			g.fillRect(0, 0, width, height + top);
			Rectangle2D b = contentBounds();
			// The smaller ratio keeps the aspect: content 400 x 200 drawn into 200 x 200 gets
			// scale 0.5 and fills 200 x 100.
			double scale = Math.min(width / b.getWidth(), height / b.getHeight());
			g.translate(0, top);
			g.scale(scale, scale);
			// The shift brings the content's top-left corner to (0, top).
			g.translate(-b.getX(), -b.getY());
			PPaintContext context = new PPaintContext(g);
			for (int i = 0; i < getChildrenCount(); i++) {
				// Only the children are painted, so the layer's own painting is left out of the
				// image.
				getChild(i).fullPaint(context);
			}
		}
	}
}
