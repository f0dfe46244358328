/*
 * Drives the remarks view with a real project controller over a store in a temporary folder. It
 * counts the remark cells the view shows as notes are added and deleted, and checks that a deleted
 * note lands in the project's trash. The view gets a project view created without running its
 * constructor. The second test also sets that project view's canvas and routes canvas selection to
 * the remarks view. Each step runs on the event thread followed by one more empty pass. The
 * tear-down clears the system properties, disposes the frame and closes the store.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.controllers.ConceptController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.models.ProjectModel;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The remarks view shows a cell for each note of the project, added or deleted to the trash. */
public class RemarksViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultDataAccess da;
    /**
     * The frame shows the view on screen so that it lays out its cells, and close disposes it.
     */
    private JFrame frame;
    private Person owner;
    private Project project;

    @After
    public void close() throws Exception {
        System.clearProperty("com.caltavel.user.id");
        System.clearProperty("com.caltavel.preferences.home");
        if (frame != null) frame.dispose();
        if (da != null && !da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
    }

    /**
     * Only direct children of the view that are remark cells are counted, so cells nested inside
     * other children would not show up.
     */
    private static int cells(RemarksView view) {
        int n = 0;
        for (Component c : view.getComponents()) if (c instanceof RemarksView.RemarksUI.RemarkCell) n++;
        return n;
    }

    /** A store in the temporary folder with its owner and the project "Plan". */
    private void openStore() throws Exception {
        UIManager.setLookAndFeel("com.caltavel.ui.swing.CaltavelLookAndFeel");
        System.setProperty("com.caltavel.preferences.home", tmp.newFolder("prefs").getPath());
        owner = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        System.setProperty("com.caltavel.user.id", owner.getID());
        da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
        da.insert().user(owner);
        project = ConceptFactory.createProject("Plan", owner);
        da.insert().project(owner, project);
    }

    /** The view reads only the inspector controller and the canvas view from its project view. */
    private static ProjectView projectView() throws Exception {
        // allocateInstance creates a ProjectView without running any constructor, so its fields
        // keep default values such as null; only fields set afterwards, like canvasView in the
        // second test, hold anything.
        Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        return (ProjectView) ((sun.misc.Unsafe) uf.get(null)).allocateInstance(ProjectView.class);
    }

    /**
     * The second empty task runs after anything the first one queued on the event thread, so
     * follow-up updates are done before the caller counts cells.
     */
    private static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
    }

    @Test
    public void aNoteAddedOrDeletedShowsInTheView() throws Exception {
        openStore();
        // The model starts with no project, which is loaded separately, whereas the second test
        // hands the project to the model directly.
        final ProjectController controller = new ProjectController(new ProjectModel(new DataServices(da, owner), null));
        controller.loadProject(project);
        final ConceptController notes = new ConceptController(controller);
        notes.setConcept(project);
        // This note exists before the view does, so the single cell expected below comes from
        // loading the project again once the view has its controller.
        notes.addRemark("First note");

        final ProjectView pv = projectView();
        final RemarksView[] view = new RemarksView[1];
        run(new Runnable() { public void run() {
            view[0] = new RemarksView(pv);
            view[0].setController(controller);
            frame = new JFrame("remarks");
            frame.add(new JScrollPane(view[0]));
            frame.setSize(300, 300);
            frame.setVisible(true);
            controller.loadProject(project);
        }});
        assertEquals(1, cells(view[0]));

        final Remark[] second = new Remark[1];
        run(new Runnable() { public void run() { second[0] = notes.addRemark("Second note"); } });
        assertEquals(2, cells(view[0]));

        // removeConcept on the note is expected to move it into the project's trash, which is
        // looked up by its id below.
        run(new Runnable() { public void run() { notes.removeConcept(second[0]); } });
        assertEquals(1, cells(view[0]));
        assertNotNull(da.select().trash(project.getID()).get(second[0].getID()));
    }

    // the canvas redraws the page on the store's change and selects the shape again before the
    // view hears of the note
    @Test
    public void aNoteAddedToTheSelectedShapeIsListedOnce() throws Exception {
        openStore();
        final ProjectController controller = new ProjectController(new ProjectModel(new DataServices(da, owner), project));
        final Concept idea = ConceptFactory.createConcept(1001, "Budget", owner);
        // The shape is placed at 40, 60 on the project's page before the canvas exists.
        controller.addChild(idea, 40, 60);
        final CanvasView canvas = new CanvasView(controller);
        // The loader only redraws the canvas, and getProject returns whatever the canvas has
        // loaded.
        canvas.setCanvasLoader(new CanvasLoader() {
            public void loadProject(Project p) { canvas.updateCanvas(); }
            public Project getProject() { return canvas.getLoadedProject(); }
        });
        final ProjectView pv = projectView();
        Field cf = ProjectView.class.getDeclaredField("canvasView");
        cf.setAccessible(true);
        // Only canvasView is set on the constructor-less project view; the remarks view reads it
        // from there.
        cf.set(pv, canvas);
        final RemarksView[] view = new RemarksView[1];
        final ConceptController notes = new ConceptController(controller);
        notes.setConcept(idea);
        final Remark[] note = new Remark[1];
        run(new Runnable() { public void run() {
            view[0] = new RemarksView(pv);
            view[0].setController(controller);
            // Registered for canvas selection events, so selecting the shape below reaches the
            // remarks view.
            canvas.getSelectionModel().addConceptSelectionListener(view[0]);
            frame = new JFrame("remarks");
            frame.add(new JScrollPane(view[0]));
            frame.setSize(300, 300);
            frame.setVisible(true);
            // Loading, selecting and adding the note happen in this order within one task, so the
            // redraw and reselection described above come before the view handles the note.
            canvas.loadProject(project);
            canvas.select(idea);
            note[0] = notes.addRemark("Check the budget figures");
        }});
        // One cell, not two: the reselection and the note's own event must not both list the same
        // note.
        assertEquals(1, cells(view[0]));
        run(new Runnable() { public void run() { notes.removeConcept(note[0]); } });
        // Deleting the only note must leave no cells behind.
        assertEquals(0, cells(view[0]));
    }
}
