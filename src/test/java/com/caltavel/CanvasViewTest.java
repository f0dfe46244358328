package com.caltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.ui.KLine;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;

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
		assertSame(idea, view.getConceptForCanvasComponent(ideaShape));
		assertEquals(3, view.getCanvas().getLayer().getChildrenCount());
		assertTrue(view.getCanvas().getLayer().getChild(2) instanceof KLine);

		view.select(idea);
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
		final CanvasView view = new CanvasView(controller, shapes, null);
		// a loader that draws at once, so the store's update redraws the page as in the program
		view.setCanvasLoader(new CanvasLoader() {
			public void loadProject(Project p) { view.updateCanvas(); }
			public Project getProject() { return view.getLoadedProject(); }
		});
		view.loadProject(project);
		view.setSize(400, 300);
		view.validate();
		view.getCanvas().setBounds(0, 0, 400, 300);
		new com.caltavel.ui.actions.ToolsAction("Shapes", null, view.getCanvas(), shapes).getAction(2)
				.actionPerformed(new java.awt.event.ActionEvent(this, 1001, "Ellipse"));
		java.awt.Component c = view.getCanvas();
		// on the event thread, as the program takes a press: the canvas also takes queued input there
		javax.swing.SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, 0L,
				java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 120, 90, 1, false, java.awt.event.MouseEvent.BUTTON1)));
		assertEquals(1, project.getChildren().size());
		KComposite shape = view.getCanvas().getCanvasEventHandler().getEditedComponent();
		assertSame(shape, view.getCanvasComponentForConcept(((com.caltavel.concept.Child) project.getChildren().get(0)).getConcept()));
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			shape.setText("Budget");
			view.getCanvas().stopEditing();
		});
		assertEquals("Budget", ((com.caltavel.concept.Child) project.getChildren().get(0)).getConcept().getTitle());
		assertEquals(1, view.getCanvas().getLayer().getChildrenCount());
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
}
