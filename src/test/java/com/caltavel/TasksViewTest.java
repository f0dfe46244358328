/*
 * Drives the task views against a real store in a temporary file. openPlan sets the current user,
 * opens the store, inserts the project Plan and loads it into a ProjectController. The tests add
 * tasks through the controller, reach the views' private parts by reflection and act on the Swing
 * event thread. They then check the project, the table or tree, and the trash.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.concept.Task;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.models.ProjectModel;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tasks view lists the project's tasks, deletes the selected one to the trash, and the trash
 * pane restores it.
 */
public class TasksViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultDataAccess da;
    private DataServices ds;
    private Project project;

    @After
    public void closeStore() {
        System.clearProperty("com.caltavel.user.id");
        if (da != null && !da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
    }

    /**
     * getDeclaredField searches only the object's runtime class, so the named field must be
     * declared on that class itself, not inherited.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The owner's project "Plan" in a new store, loaded by a project controller. */
    private ProjectController openPlan() throws Exception {
        // The application's look and feel is installed before any view is built.
        UIManager.setLookAndFeel("com.caltavel.ui.swing.CaltavelLookAndFeel");
        Person owner = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
        System.setProperty("com.caltavel.user.id", owner.getID());
        da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
        da.insert().user(owner);
        ds = new DataServices(da, owner);
        project = ConceptFactory.createProject("Plan", owner);
        da.insert().project(owner, project);
        // loadProject makes Plan the project that the controller's addTask calls in the tests add
        // to.
        ProjectController controller = new ProjectController(new ProjectModel(ds, null));
        controller.loadProject(project);
        return controller;
    }

    /** A tasks view of the controller's project; it reads only the inspector controller from its project view. */
    private static TasksView viewOf(final ProjectController controller) throws Exception {
        Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        // allocateInstance makes a ProjectView without running any constructor, so all its fields
        // keep default values; the tasks view is handed this bare instance.
        final ProjectView pv = (ProjectView) ((sun.misc.Unsafe) uf.get(null)).allocateInstance(ProjectView.class);
        final TasksView[] view = new TasksView[1];
        // The view is built and given its controller on the event thread, and the array carries it
        // back out.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            view[0] = new TasksView(pv);
            view[0].setController(controller);
        }});
        return view[0];
    }

    @Test
    public void aListedTaskIsDeletedToTheTrashAndRestored() throws Exception {
        final ProjectController controller = openPlan();
        controller.addTask("Call the printer");
        Task room = controller.addTask("Book the room");

        final TasksView.TreeTableView tasks = (TasksView.TreeTableView) field(viewOf(controller), "selectedProjectTasksView");
        final JTable table = tasks.getTreeTable();
        assertEquals(2, table.getRowCount());
        assertEquals("Call the printer", table.getValueAt(0, 0));
        assertEquals("Book the room", table.getValueAt(1, 0));

        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            table.setRowSelectionInterval(1, 1);
            tasks.deleteSelected();
        }});
        // Polls up to 50 times at 100 ms, about five seconds, for the task to leave the project,
        // so the test does not rely on the deletion having finished when deleteSelected returns.
        for (int i = 0; i < 50 && project.getTasks().contains(room); i++) Thread.sleep(100);
        // An empty task run with invokeAndWait returns only after every event queued before it, so
        // table updates posted to the event thread are handled before the checks.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertFalse(project.getTasks().contains(room));
        assertEquals(1, table.getRowCount());
        // The project's trash can is looked up by project id, and the deleted task in it by its
        // own id.
        assertNotNull(da.select().trash(project.getID()).get(room.getID()));

        final TrashPane trash = new TrashPane(da, new UserServices(ds), null);
        final JTable trashTable = (JTable) field(trash, "table");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            // The trash pane shows the same project trash, whose row 0 is the deleted task.
            trash.setTrashCan(da.select().trash(project.getID()));
            trashTable.setRowSelectionInterval(0, 0);
        }});
        assertEquals("Book the room", trashTable.getValueAt(0, 0));
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            // Runnable.run cannot throw checked exceptions, so the reflective lookup's exception
            // is wrapped in a RuntimeException, which invokeAndWait reports as an
            // InvocationTargetException.
            try { ((JButton) field(trash, "btnRestore")).doClick(); } catch (Exception e) { throw new RuntimeException(e); }
        }});
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertTrue(project.getTasks().contains(room));
        assertEquals(2, table.getRowCount());
        assertEquals(0, trashTable.getRowCount());
    }

    @Test
    public void aTaskAddedInTheViewGetsTheTitleTypedInItsRow() throws Exception {
        final ProjectController controller = openPlan();
        final TasksView view = viewOf(controller);
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { view.addTask(null); } });
        final JTable table = ((TasksView.TreeTableView) field(view, "selectedProjectTasksView")).getTreeTable();
        assertTrue(table.isEditing());
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            ((javax.swing.JTextField) table.getEditorComponent()).setText("Order flowers");
            // stopCellEditing commits the text typed in the editor, which becomes the first task's
            // title.
            table.getCellEditor().stopCellEditing();
        }});
        assertEquals("Order flowers", project.getTasks().get(0).getTitle());
    }

    // a member who may only read the project edits a task's text: nothing is saved, and the edit ends
    @Test
    public void anEditThatIsNotSavedEndsInTheAlternateView() throws Exception {
        ProjectController owner = openPlan();
        final Task task = owner.addTask("Call the printer");
        String text = task.getDescription();
        Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        da.insert().user(pat);
        // Pat is given Read permission only, so the reader controller below loads the same project
        // for someone who may not write.
        owner.addUser(pat, com.caltavel.security.acl.Permissions.Read(), false, false);
        // A second controller over the same store, with DataServices built for pat instead of the
        // owner.
        final ProjectController reader = new ProjectController(new ProjectModel(new DataServices(da, pat), null));
        reader.loadProject(project);
        final TasksViewAlternate view = new TasksViewAlternate();
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { view.setController(reader); } });
        final javax.swing.JTree tree = ((TasksViewAlternate.TreeTableView) field(view, "selectedProjectTasksView")).getTreeTable();
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            // Editing starts on row 0, the only task; the text is replaced in the
            // DefaultCellEditor's text field and stopEditing then ends the edit.
            tree.startEditingAtPath(tree.getPathForRow(0));
            ((javax.swing.JTextField) ((javax.swing.DefaultCellEditor) tree.getCellEditor()).getComponent()).setText("Call the shop");
            tree.stopEditing();
        }});
        assertFalse(tree.isEditing());
        assertEquals(text, task.getDescription());
    }

    @Test
    public void selectingATaskInTheAlternateViewEnablesDelete() throws Exception {
        final ProjectController controller = openPlan();
        controller.addTask("Call the printer");
        final TasksViewAlternate view = new TasksViewAlternate();
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { view.setController(controller); } });
        Object tasks = field(view, "selectedProjectTasksView");
        final javax.swing.JTree tree = ((TasksViewAlternate.TreeTableView) tasks).getTreeTable();
        // Selecting row 0 is enough to enable the delete action, read from the tree table view's
        // private field.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { tree.setSelectionRow(0); } });
        assertTrue(((javax.swing.Action) field(tasks, "deleteAction")).isEnabled());
    }
}
