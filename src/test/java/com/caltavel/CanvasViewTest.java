package com.caltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.datatransfer.CanvasTransferHandler;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KLine;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A project opens on the canvas: its children, added through the project controller into a store
 * in a temporary folder, stand on the page as components mapped to their concepts, at their
 * layout, with lines for their relationships; selection and renaming go back to the concepts.
 * Runs under a display only.
 */
public class CanvasViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Person owner = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
	private DefaultDataAccess da;
	private ProjectController controller;
	private Project project;

	@Before
	public void openStore() {
		// the canvas takes drops, which needs a display (xvfb-run on a machine without one)
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("com.caltavel.user.id", owner.getID());
		da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
		da.insert().user(owner);
		project = ConceptFactory.createProject("Plan", owner);
		da.insert().project(owner, project);
		controller = new ProjectController(new ProjectModel(new DataServices(da, owner), project));
	}

	@After
	public void closeStore() {
		System.clearProperty("com.caltavel.user.id");
		System.clearProperty("com.caltavel.preferences.home");
		System.clearProperty("com.caltavel.library.home");
		if (da != null && !da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
	}

	@Test
	public void projectOpensOnTheCanvasWithItsShapesAndLines() {
		Concept idea = ConceptFactory.createConcept(1001, "Idea", owner);
		idea.putVisualProperty("shape", "3");
		Concept sticky = ConceptFactory.createConcept(1006, "Remember", owner);
		sticky.putVisualProperty("shape", String.valueOf(KComponent.STICKY));
		controller.addChild(idea, new Layout(new Point(40, 60)));
		controller.addChild(sticky, 200, 80);
		controller.addChild(ConceptFactory.createRelationship(idea, sticky), 0, 0);

		CanvasView view = new CanvasView(controller);
		view.loadProject(project);

		assertSame(project, view.getLoadedProject());
		KComponent ideaShape = view.getCanvasComponentForConcept(idea);
		assertNotNull(ideaShape);
		assertEquals("Idea", ((KComposite) ideaShape).getText());
		assertEquals(40.0, ideaShape.getTransform().getTranslateX(), 0.01);
		assertTrue(view.getCanvasComponentForConcept(sticky) instanceof com.caltavel.ui.KSticky);
		assertSame(idea, ((Child) view.getConceptForCanvasComponent(ideaShape)).getConcept());
		assertEquals(3, view.getCanvas().getLayer().getChildrenCount());
		assertTrue(view.getCanvas().getLayer().getChild(2) instanceof KLine);

		view.select(idea);
		assertEquals(1, view.getSelectionModel().getSelectionCount());
		assertSame(idea, view.getSelectionModel().getSelected().get(0));
	}


	@Test
	public void theConceptAnOpenedAlertAsksForIsSelectedOnItsPage() {
		Concept idea = ConceptFactory.createConcept(1001, "Idea", owner);
		controller.addChild(idea, 40, 60);
		CanvasView view = new CanvasView(controller);
		view.loadProject(project);

		// as the notification view's selector asks for the alert's concept
		da.select().concept(idea);

		assertEquals(1, view.getSelectionModel().getSelectionCount());
		assertSame(idea, view.getSelectionModel().getSelected().get(0));
	}
	@Test
	public void aShapeAddedOnTheCanvasIsStoredAndItsEditedTextBecomesItsTitle() {
		CanvasView view = new CanvasView(controller, new com.caltavel.ui.KShapeManager(), null);
		view.loadProject(project);
		KComposite shape = view.getCanvas().getCanvasEventHandler().addComponent(new Point(30, 30));
		Concept concept = view.getConceptForCanvasComponent(shape);
		assertNotNull(concept);
		shape.setText("Budget");
		view.getCanvas().getCanvasEventHandler().stopEditing();
		assertEquals("Budget", concept.getTitle());
		assertEquals(1, project.getChildren().size());
	}

	@Test
	public void aShapeToolThenAPressOnThePageAddsTheShapeWithTheTypedTitle() throws Exception {
		com.caltavel.ui.KShapeManager shapes = new com.caltavel.ui.KShapeManager();
		final CanvasView view = openView(new CanvasView(controller, shapes, null));
		new com.caltavel.ui.actions.ToolsAction("Shapes", null, view.getCanvas(), shapes).getAction(2)
				.actionPerformed(new java.awt.event.ActionEvent(this, 1001, "Ellipse"));
		java.awt.Component c = view.getCanvas();
		// on the event thread, as the program takes a press: the canvas also takes queued input there
		javax.swing.SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0L,
				java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 120, 90, 1, false, java.awt.event.MouseEvent.BUTTON1)));
		assertEquals(1, project.getChildren().size());
		KComposite shape = view.getCanvas().getCanvasEventHandler().getEditedComponent();
		assertSame(shape, view.getCanvasComponentForConcept(((Child) project.getChildren().get(0)).getConcept()));
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			shape.setText("Budget");
			view.getCanvas().stopEditing();
		});
		assertEquals("Budget", ((Child) project.getChildren().get(0)).getConcept().getTitle());
		assertEquals(1, view.getCanvas().getLayer().getChildrenCount());
	}

	// the Item Info tab and Tools > Inspector listen to the canvas's "selected" property
	@Test
	public void theCanvasInspectorShowsTheSelectedShapeAndStoresItsChanges() {
		Concept idea = ConceptFactory.createConcept(1001, "Idea", owner);
		controller.addChild(idea, 40, 60);
		CanvasView view = new CanvasView(controller);
		view.loadProject(project);
		com.caltavel.ui.inspector.ConceptInfoInspector inspector = (com.caltavel.ui.inspector.ConceptInfoInspector)
				view.getCanvas().getInspectorGroup().getLoadedInspector();
		view.select(idea);
		assertSame(idea, ((com.caltavel.models.ConceptModel) inspector.getModel()).getConcept());
		((com.caltavel.controllers.ConceptController) inspector.getController()).setPriorityLevel(3);
		assertEquals(3, da.select().concept(idea.getID()).getPriorityLevel());
		view.unselectAll();
		assertEquals(null, ((com.caltavel.models.ConceptModel) inspector.getModel()).getConcept());
	}

	// Item Info's Completed button is off for a teammate's item that the user may only read, and on
	// again for the user's own next one
	@Test
	public void theCompletedButtonComesBackForAnItemTheUserMayChange() {
		Person bo = UserFactory.createPerson("Bo", "Other", "bo.other@mail.example");
		Concept theirs = ConceptFactory.createConcept(1001, "Theirs", bo);
		theirs.getAcl().addEntry(bo.getID(), com.caltavel.security.acl.AclEntryFactory.createAclEntry(
				com.caltavel.security.acl.AclUserFactory.createAclUser(owner), com.caltavel.security.acl.Permissions.Read()));
		Concept mine = ConceptFactory.createConcept(1001, "Mine", owner);
		controller.addChild(theirs, 40, 60);
		controller.addChild(mine, 200, 60);
		CanvasView view = new CanvasView(controller);
		view.loadProject(project);
		com.caltavel.ui.inspector.Inspector inspector = view.getCanvas().getInspectorGroup().getLoadedInspector();
		inspector.installChooserPanel();
		javax.swing.JButton completed = (javax.swing.JButton) com.caltavel.ui.UiTest.find(inspector,
				c -> c instanceof javax.swing.JButton && "completed".equals(((javax.swing.JButton) c).getActionCommand()));
		view.select(theirs);
		assertFalse(completed.isEnabled());
		view.unselectAll();
		view.select(mine);
		assertTrue(completed.isEnabled());
	}

	// history, the Collections button and a notification load a page by a load event (901), not
	// through the view: the canvas draws that page
	@Test
	public void aPageLoadedByTheControllerOrALoadEventIsDrawn() {
		Project other = ConceptFactory.createProject("Other", owner);
		da.insert().project(owner, other);
		da.add().child(owner, other, ConceptFactory.createConcept(1001, "Step", owner), new Layout(10, 10));
		final CanvasView view = new CanvasView(controller, null, null);
		view.setCanvasLoader(new CanvasLoader() {
			public void loadProject(Project p) { view.updateCanvas(); }
			public Project getProject() { return view.getLoadedProject(); }
		});
		view.loadProject(project);
		assertEquals(0, view.getCanvas().getLayer().getChildrenCount());

		controller.loadProject(other);
		assertSame(other, view.getLoadedProject());
		assertEquals(1, view.getCanvas().getLayer().getChildrenCount());

		da.fireDataAccessEvent(new com.caltavel.dataaccess.event.DataAccessEvent(da, null, project, 901, null, null, false));
		assertSame(project, view.getLoadedProject());
		assertEquals(0, view.getCanvas().getLayer().getChildrenCount());
	}

	// Use Template adds the template's shapes on its worker thread: the redraw shows without a mouse move
	@Test
	public void aPageRedrawnOffTheEventThreadIsRepainted() throws Exception {
		CanvasView view = openView();
		controller.addChild(ConceptFactory.createConcept(1001, "Step", owner), 10, 10);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertFalse(view.getCanvas().getRoot().getChildPaintInvalid());
	}

	/** A view that draws at once, as the program's loader does, sized so that the mouse can reach its shapes. */
	private CanvasView openView() {
		return openView(new CanvasView(controller));
	}

	private CanvasView openView(final CanvasView view) {
		view.setCanvasLoader(new CanvasLoader() {
			public void loadProject(Project p) { view.updateCanvas(); }
			public Project getProject() { return view.getLoadedProject(); }
		});
		view.loadProject(project);
		view.setSize(400, 300);
		view.validate();
		view.getCanvas().setBounds(0, 0, 400, 300);
		return view;
	}

	/** A mouse event on the canvas, on the event thread as the program gets it. */
	private void mouse(final CanvasView view, int id, int x, int y, int clicks) throws Exception {
		final MouseEvent e = new MouseEvent(view.getCanvas(), id, 0L, id == MouseEvent.MOUSE_CLICKED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
				x, y, clicks, false, MouseEvent.BUTTON1);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { view.getCanvas().dispatchEvent(e); } });
	}

	@Test
	public void aDoubleClickOnTheShapeOfAProjectOpensIt() throws Exception {
		Project step = ConceptFactory.createProject("Step", owner);
		controller.addChild(step, 40, 60);
		CanvasView view = openView();
		java.awt.geom.Rectangle2D b = view.getCanvasComponentForConcept(step).getFullBounds();
		mouse(view, MouseEvent.MOUSE_PRESSED, (int) b.getCenterX(), (int) b.getCenterY(), 2);
		mouse(view, MouseEvent.MOUSE_RELEASED, (int) b.getCenterX(), (int) b.getCenterY(), 2);
		mouse(view, MouseEvent.MOUSE_CLICKED, (int) b.getCenterX(), (int) b.getCenterY(), 2);
		assertSame(step, view.getLoadedProject());
	}

	// File > New Project... leaves the new shape edited: under the select tool a press elsewhere ends
	// the editing, which otherwise keeps a double-click from opening a project
	@Test
	public void aPressOffTheEditedShapeEndsTheEditing() throws Exception {
		Project step = ConceptFactory.createProject("Step", owner);
		controller.addChild(step, 40, 60);
		CanvasView view = openView();
		view.startEditing((KComposite) view.getCanvasComponentForConcept(step));
		mouse(view, MouseEvent.MOUSE_PRESSED, 300, 250, 1);
		assertFalse(view.getCanvas().isEditing());
	}

	// History > Add Project to Bookmarks Bar keeps the project's id, which the page's child shares
	@Test
	public void aBookmarkHoldingThePagesChildOpensItsProject() throws Exception {
		javax.swing.UIManager.setLookAndFeel("com.caltavel.ui.swing.CaltavelLookAndFeel");
		System.setProperty("com.caltavel.preferences.home", tmp.newFolder("preferences").getPath() + File.separator);
		Project step = ConceptFactory.createProject("Step", owner);
		controller.addChild(step, 40, 60);
		CanvasView view = openView();
		BookmarkViewController bookmarks = new BookmarkViewController();
		bookmarks.setDataServices(new DataServices(da, owner));
		bookmarks.openBookmark(project.getChildren().get(step));
		assertSame(step, view.getLoadedProject());
	}

	// History's visited pages and File's recent items open by the project's id, which the page's child shares
	@Test
	public void aVisitedPageOfHistoryOpensItsProject() throws Exception {
		System.setProperty("com.caltavel.library.home", tmp.newFolder("library").getPath());
		Project step = ConceptFactory.createProject("Step", owner);
		controller.addChild(step, 40, 60);
		CanvasView view = openView();
		DataServices ds = new DataServices(da, owner);
		new HistoryController((Application) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Application.class }, (proxy, method, args) -> ds)).open(step.getID());
		assertSame(step, view.getLoadedProject());
	}

	// as the line tool's ProjectLineEventHandler.dragComplete stores a line between two shapes
	@Test
	public void aLineBetweenTwoShapesIsARelationshipOfTheirChildrensConceptsAndIsDrawn() throws Exception {
		Concept a = ConceptFactory.createConcept(1001, "Design", owner);
		Concept b = ConceptFactory.createConcept(1001, "Build", owner);
		controller.addChild(a, 20, 20);
		controller.addChild(b, 200, 150);
		CanvasView view = openView();
		Child p = (Child) view.getConceptForCanvasComponent(view.getCanvasComponentForConcept(a));
		Child s = (Child) view.getConceptForCanvasComponent(view.getCanvasComponentForConcept(b));
		Relationship r = ConceptFactory.createRelationship(p.getConcept(), s.getConcept(), 0);
		ConceptController rController = new ConceptController(controller);
		rController.setConcept(p.getConcept());
		rController.addRelationship(r);
		rController.setConcept(s.getConcept());
		rController.addRelationship(r);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } }); // a change off the event thread is drawn there
		assertTrue(view.getCanvasComponentForConcept(r) instanceof KLine);
		assertEquals(3, view.getCanvas().getLayer().getChildrenCount());
	}

	@Test
	public void aShapeDraggedWithTheSelectToolKeepsItsNewPlace() throws Exception {
		Concept idea = ConceptFactory.createConcept(1001, "Idea", owner);
		controller.addChild(idea, 40, 60);
		CanvasView view = openView();
		java.awt.geom.Rectangle2D b = view.getCanvasComponentForConcept(idea).getFullBounds();
		int x = (int) b.getCenterX(), y = (int) b.getCenterY();
		mouse(view, MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(view, MouseEvent.MOUSE_DRAGGED, x + 20, y + 10, 1);
		mouse(view, MouseEvent.MOUSE_DRAGGED, x + 50, y + 30, 1);
		mouse(view, MouseEvent.MOUSE_RELEASED, x + 50, y + 30, 1);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } }); // the release stores later
		assertEquals(90.0, ((Child) project.getChildren().get(idea)).getLayout().getMatrix()[4], 0.01);
		// the store's change has redrawn the page
		assertEquals(90.0, view.getCanvasComponentForConcept(idea).getTransform().getTranslateX(), 0.01);
	}

	// File > Add Document... hands the file to the canvas's drop listener, as a drop on the canvas does
	@Test
	public void aFileAddedOrDroppedOnThePageBecomesOneOfItsDocumentsThere() throws Exception {
		File file = tmp.newFile("notes.txt");
		Files.write(file.toPath(), "Agenda".getBytes("UTF-8"));
		CanvasView view = openView();
		com.caltavel.datatransfer.DefaultDropTargetListener drop = ((CanvasTransferHandler) view.getCanvas().getTransferHandler()).getDropTargetListener();
		drop.setDropLocation(new Point(120, 90));
		drop.importFiles(new java.util.ArrayList(Arrays.asList(new File[] { file })));
		Concept document = project.getDocuments().get(0);
		assertEquals("notes.txt", document.getTitle());
		assertEquals(120.0, ((Child) project.getChildren().get(document)).getLayout().getMatrix()[4], 0.01);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } }); // a change off the event thread is drawn there
		assertNotNull(view.getCanvasComponentForConcept(document));
	}

	// the add action puts the new shape where the page was last clicked
	@Test
	public void aShapeAddedAfterAClickStandsWhereThePageWasClicked() throws Exception {
		CanvasView view = openView();
		com.caltavel.ui.actions.AddProjectAction action = new com.caltavel.ui.actions.AddProjectAction(view);
		mouse(view, MouseEvent.MOUSE_CLICKED, 120, 90, 1);
		Concept shape = action.addNewShape("Budget");
		assertEquals(120.0, ((Child) project.getChildren().get(shape)).getLayout().getMatrix()[4], 0.01);
	}

	// the overview's red frame stands over the part of the page that the canvas shows
	@Test
	public void theOverviewFramesThePartOfThePageInView() throws Exception {
		controller.addChild(ConceptFactory.createConcept(1001, "Far", owner), 900, 700);
		final CanvasView view = openView();
		view.setCanvasLoader(new CanvasLoader() {
			public void loadProject(Project p) { notifyCanvasLoadListenerofStart(); view.updateCanvas(); notifyCanvasLoadListenerofFinish(); }
			public Project getProject() { return view.getLoadedProject(); }
		});
		NavigatorView overview = new NavigatorView(view);
		overview.setBounds(0, 0, 150, 150);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		view.loadProject(project);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		edu.umd.cs.piccolo.PCamera camera = overview.getCamera();
		// as wide as the canvas's view, less the frame's 2 pixel border
		assertEquals(400.0, camera.localToView(camera.getChild(0).getBounds()).getWidth(), 3 / camera.getViewScale());
	}
}
