/*
 * Builds an object store in a temporary folder with one owner and a project that holds two added
 * documents. It then opens the documents view on that project's controller and checks that the
 * table lists both. Finally it deletes the second row and polls on the event thread until the
 * document has left the project, the table is down to one row and the project's trash holds it.
 * The tear-down clears the system properties the test sets and closes the store's persistence
 * manager if it is still open.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.models.ProjectModel;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The documents view lists the project's documents and deletes the selected one to the trash. */
public class DocumentsViewTest {
    /**
     * A fresh folder for each test holds the documents folder, the store file and the two added
     * files, and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so the tear-down can close its persistence manager even when the test fails
     * part way.
     */
    private DefaultDataAccess da;

    @After
    public void close() {
        System.clearProperty("com.caltavel.user.id");
        System.clearProperty("com.caltavel.documents.home");
        // The null check covers a failure before the store is opened, and the isClosed check keeps
        // close from being called on a closed manager.
        if (da != null && !da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
    }

    @Test
    public void aListedDocumentIsDeletedToTheTrash() throws Exception {
        UIManager.setLookAndFeel("com.caltavel.ui.swing.CaltavelLookAndFeel");
        // Set before the store and controller are created, and cleared in close so later tests
        // start without it.
        System.setProperty("com.caltavel.documents.home", tmp.newFolder("documents").getPath());
        Person owner = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        System.setProperty("com.caltavel.user.id", owner.getID());
        da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
        da.insert().user(owner);
        final Project project = ConceptFactory.createProject("Plan", owner);
        da.insert().project(owner, project);
        final ProjectController controller = new ProjectController(new ProjectModel(new DataServices(da, owner), null));
        controller.loadProject(project);
        controller.addDocument(tmp.newFile("brief.txt"));
        // Only the second document is kept, because it is the one the view deletes below.
        Document plan = controller.addDocument(tmp.newFile("plan.txt"));

        // A one-element array carries the view out of the anonymous class, which can only read
        // final locals.
        final DocumentsView[] view = new DocumentsView[1];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            view[0] = new DocumentsView(null);
            view[0].setController(controller);
        }});
        // The table view is a private field read by reflection, so renaming that field breaks this
        // lookup when the test runs, not when it compiles.
        Field f = DocumentsView.class.getDeclaredField("selectedProjectDocumentsView");
        f.setAccessible(true);
        final DocumentsView.TableView documents = (DocumentsView.TableView) f.get(view[0]);
        final JTable table = documents.getTable();
        assertEquals(2, table.getRowCount());
        // Row 1 is expected to hold the second added file, which the selection below relies on.
        assertEquals("plan.txt", table.getValueAt(1, 0).toString());

        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            // The menu bar asks the focused table for its menus, which makes the delete action.
            ((MenuBarControllerModel) table).getMenuBarModel();
            table.setRowSelectionInterval(1, 1);
            documents.deleteSelected();
        }});
        // The delete runs on the event thread's timer, so the store is read there too, between
        // its ticks, never beside them.
        final Object[] seen = { Boolean.TRUE, null, null };
        Runnable look = new Runnable() { public void run() {
            seen[0] = project.getDocuments().getConcepts().contains(plan);
            seen[1] = table.getRowCount();
            seen[2] = seen[0] == Boolean.TRUE ? null : da.select().trash(project.getID()).get(plan.getID());
        }};
        // At most 50 polls with a 100 ms pause each, about five seconds in all, and it stops early
        // once seen[0] turns false.
        for (int i = 0; i < 50 && seen[0] == Boolean.TRUE; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(look);
        }
        // A last read on the event thread makes all three values current whether the loop stopped
        // early or ran out.
        SwingUtilities.invokeAndWait(look);
        assertEquals(Boolean.FALSE, seen[0]);
        assertEquals(1, seen[1]);
        assertNotNull(seen[2]);
    }
}
