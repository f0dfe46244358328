package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.models.ProjectModel;
import com.caltavel.ui.KComponent;
import com.caltavel.ui.KComposite;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The canvas view shows a project's page from the store: one shape a concept, where its layout
 * puts it, and a concept added to the page through the controller shows up on the canvas. It
 * needs a screen: run it under xvfb-run.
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
		System.setProperty("com.caltavel.user.id", owner.getID());
		da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
		da.insert().user(owner);
		project = ConceptFactory.createProject("Plan", owner);
		da.insert().project(owner, project);
		controller = new ProjectController(new ProjectModel(new DataServices(da, owner), project));
		controller.addChild(ConceptFactory.createConcept(1001, "Idea", owner), 10, 20);
		controller.addChild(ConceptFactory.createConcept(1001, "Step", owner), 200, 40);
	}

	@After
	public void closeStore() {
		System.clearProperty("com.caltavel.user.id");
		if (!da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
	}

	private static Concept child(Project p, String title) {
		for (int i = 0; i < p.getChildren().size(); i++) {
			Concept c = p.getChildren().get(i);
			if (title.equals(c.getTitle())) return c;
		}
		return null;
	}

	@Test
	public void loadsAProjectsConceptsAsShapes() throws Exception {
		// the canvas takes drops, which needs a screen (xvfb-run)
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final CanvasView[] view = new CanvasView[1];
		final CountDownLatch loaded = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				view[0] = new CanvasView(controller);
				ScaleAnimatedCanvasLoader loader = new ScaleAnimatedCanvasLoader(view[0]);
				view[0].setCanvasLoader(loader);
				loader.addCanvasLoadListener(new CanvasLoadAdapter() {
					public void loadFinished(CanvasLoadEvent e) {
						loaded.countDown();
					}
				});
				view[0].loadProject(project);
			}
		});
		assertTrue("the page was loaded", loaded.await(20, TimeUnit.SECONDS));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				KComponent idea = view[0].getCanvasComponentForConcept(child(project, "Idea"));
				KComponent step = view[0].getCanvasComponentForConcept(child(project, "Step"));
				assertEquals("Idea", ((KComposite) idea).getText());
				assertEquals("Step", ((KComposite) step).getText());
				assertEquals(200.0, step.getOffset().getX(), 0.01);
				assertEquals(child(project, "Idea").getID(), view[0].getConceptForCanvasComponent(idea).getID());

				// a concept added through the controller shows up on the loaded page
				view[0].addNewShape("Risk", 50, 300);
				Concept risk = child(project, "Risk");
				assertNotNull(risk);
				assertEquals("Risk", ((KComposite) view[0].getCanvasComponentForConcept(risk)).getText());
			}
		});
	}
}
