/*
 * Each test opens a DefaultDataAccess on a new store file in a temporary folder and records the
 * type of every event and every error that its listeners receive. The tests drive its insert, add,
 * change, remove, restore, select and delete helpers, passing the acting person. They then assert
 * on the recorded event types, on the errors and on the objects' state. One test closes the store
 * and opens the file again through DataUtilities to check what was written.
 */
package com.caltavel.dataaccess;

import static org.junit.Assert.*;

import com.caltavel.concept.Child;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.DataUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data access tools over a store file in a temporary folder: each change fires its event to
 * the listeners, errors reach the error listeners, and what was stored reads back after the file
 * is opened again.
 */
public class DataAccessToolsTest {
    /**
     * Each test gets its own folder, deleted afterwards, so no store file carries over from one
     * test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Person owner = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
    /**
     * Event types in arrival order; the tests use contains or containsAll, so neither order nor
     * extra events affect them.
     */
    private final List<Integer> events = new ArrayList<Integer>();
    private final List<DataAccessError> errors = new ArrayList<DataAccessError>();
    private File file;
    private DefaultDataAccess da;

    @Before
    public void openStore() {
        // The tools tell the local user's changes apart by this setting.
        System.setProperty("com.caltavel.user.id", owner.getID());
        // A new path for each test, so each test starts with an empty store.
        file = new File(tmp.getRoot(), "test.odb");
        da = new DefaultDataAccess(file.getPath());
        // The listeners are registered before any call, so every event and error from the test is
        // recorded.
        da.addDataAccessListener(e -> events.add(e.getType()));
        da.addDataAccessErrorListener(e -> errors.add(e));
    }

    @After
    public void closeStore() {
        // Clearing the setting keeps this test's user id from reaching other tests that run in the
        // same JVM.
        System.clearProperty("com.caltavel.user.id");
        da.getPersistenceManager().close();
    }

    @Test
    public void insertedAndChangedConceptsReadBackAfterTheFileIsReopened() {
        Project project = ConceptFactory.createProject("Plan", owner);
        Task task = ConceptFactory.createTask("Call", owner);
        da.insert().concept(owner, project);
        da.add().task(owner, project, task);
        da.change().title(owner, project, "Plan B");
        da.change().dueDate(owner, project, 777L);
        // Passing the list's text as the message shows which errors arrived if the assertion
        // fails.
        assertTrue(errors.toString(), errors.isEmpty());
        assertTrue(events.toString(), events.containsAll(Arrays.asList(602, 105, 110, 301, 305)));
        // The object id is taken before the store is closed; the new persistence manager looks the
        // project up by this id.
        Object oid = da.getPersistenceManager().getObjectId(project);
        da.getPersistenceManager().close();
        // The factory is closed too, so the file is released before a second factory opens it.
        da.getPersistenceManager().getPersistenceManagerFactory().close();

        PersistenceManagerFactory pmf = DataUtilities.createPersistenceManagerFactory(file.getPath());
        PersistenceManager pm = pmf.getPersistenceManager();
        try {
            // The second argument asks the store to check that the object exists, rather than just
            // handing back a reference.
            Project back = (Project) pm.getObjectById(oid, true);
            assertEquals("Plan B", back.getTitle());
            assertEquals(777L, back.getDueDate());
            assertTrue(back.isOwner(owner.getID()));
            Task backTask = (Task) back.getTasks().get(0);
            assertEquals("Call", backTask.getTitle());
            // The task's first location is the very project instance read back, so the link
            // between them was stored in both directions.
            assertSame(back, backTask.getLocations().get(0));
        } finally {
            pm.close();
            pmf.close();
        }
    }

    @Test
    public void aRemovedTaskGoesToTheProjectsTrashAndIsRestored() {
        Project project = ConceptFactory.createProject("Plan", owner);
        Task task = ConceptFactory.createTask("Call", owner);
        da.insert().user(owner);
        da.insert().concept(owner, project);
        da.add().task(owner, project, task);
        da.remove().task(owner, project, task);
        // The project's trash is looked up by the project's id.
        Trash can = da.select().trash(project.getID());
        assertTrue(errors.toString(), errors.isEmpty());
        // Removing the task puts it in the trash, marks it as in the trash and takes it off the
        // project's task list; the restore below must undo all three.
        assertTrue(can.contains(task));
        assertTrue(task.inTrash());
        assertFalse(project.getTasks().contains(task));

        da.restore().concept(owner, project.getID(), task.getID());
        assertTrue(project.getTasks().contains(task));
        assertFalse(can.contains(task));
        assertFalse(task.inTrash());
        assertTrue(events.toString(), events.containsAll(Arrays.asList(205, 210, 109, 401)));
    }

    @Test
    public void selectFindsStoredConceptsAndUsers() {
        Project project = ConceptFactory.createProject("Plan", owner);
        da.insert().user(owner);
        da.insert().concept(owner, project);
        // assertSame shows that select returns the inserted instance itself.
        assertSame(project, da.select().concept(project.getID()));
        assertSame(owner, da.select().user(owner.getPublicID()));
        assertEquals(1, da.select().roots().size());
        assertTrue(events.contains(801));
    }

    @Test
    public void aDeletedConceptLeavesTheStoreAndItsRelationships() {
        Project project = ConceptFactory.createProject("Plan", owner);
        Task task = ConceptFactory.createTask("Call", owner);
        da.insert().user(owner);
        da.insert().concept(owner, project);
        da.insert().concept(owner, task);
        Relationship r = ConceptFactory.createRelationship(project, task);
        da.add().relationship(owner, project, r);
        da.add().relationship(owner, task, r);
        // Deleting the relationship takes it off both concepts it was added to.
        da.delete().item(r);
        assertEquals(0, project.getRelationships().size());
        assertEquals(0, task.getRelationships().size());
        // The deleted task can no longer be selected, while the project it was linked to stays.
        da.delete().item(task);
        assertNull(da.select().concept(task.getID()));
        assertSame(project, da.select().concept(project.getID()));
    }

    // Error paths

    @Test
    public void linkingAConceptToItselfOrARelationshipIsAnError() {
        Project project = ConceptFactory.createProject("Plan", owner);
        da.insert().concept(owner, project);
        // A child that points at its own parent is refused: the first error is recorded and the
        // project gets no child.
        da.add().child(owner, project, new Child(project, new Layout()));
        Relationship r = ConceptFactory.createRelationship(project, ConceptFactory.createTask("Call", owner));
        // A relationship cannot be given a location either; this is the second error, and neither
        // attempt changes anything.
        da.add().location(owner, r, project);
        assertEquals(2, errors.size());
        assertEquals(101, errors.get(0).getDataAccessType());
        assertEquals(110, errors.get(1).getDataAccessType());
        assertEquals(0, project.getChildren().size());
        assertEquals(0, r.getLocations().size());
    }

    @Test
    public void restoringWhatIsNotInTheTrashChangesNothing() {
        Project project = ConceptFactory.createProject("Plan", owner);
        Task task = ConceptFactory.createTask("Call", owner);
        da.insert().concept(owner, project);
        // The project's trash is selected with the flag set; the task was never put in it, so the
        // restore below fires no 401 event and adds nothing.
        da.select().trash(project.getID(), true);
        da.restore().concept(owner, project.getID(), task.getID());
        assertFalse(events.contains(401));
        assertEquals(0, project.getTasks().size());
    }

    @Test
    public void aMemberWhoMayOnlyReadCannotRenameTheProject() {
        Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        Project project = ConceptFactory.createProject("Plan", owner);
        da.insert().user(owner);
        da.insert().user(pat);
        da.insert().concept(owner, project);
        // The second person becomes a member with read permission only.
        da.add().user(owner, project, pat, Permissions.Read());
        // The rename by the read-only member leaves the title as it was and ends with an error of
        // type -103.
        da.change().title(pat, project, "Plan B");
        assertEquals("Plan", project.getTitle());
        assertEquals(-103, errors.get(errors.size() - 1).getType());
    }

    @Test
    public void aStrangerCannotInsertARelationshipBetweenTheOwnersConcepts() {
        Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        Project project = ConceptFactory.createProject("Plan", owner);
        Task task = ConceptFactory.createTask("Call", owner);
        da.insert().concept(owner, project);
        da.insert().concept(owner, task);
        // The second person was never made a user or member, so this insert fires no
        // INSERT_RELATIONSHIP event, while the same call by the owner does.
        da.insert().relationship(pat, ConceptFactory.createRelationship(project, task));
        assertFalse(events.toString(), events.contains(DataAccessConstants.INSERT_RELATIONSHIP));
        da.insert().relationship(owner, ConceptFactory.createRelationship(project, task));
        assertTrue(events.toString(), events.contains(DataAccessConstants.INSERT_RELATIONSHIP));
    }

    @Test
    public void selectWithoutMatchFindsNothing() {
        da.insert().concept(owner, ConceptFactory.createProject("Plan", owner));
        // An unknown id gives null for both the concept and the trash, and a query that matches
        // nothing gives an empty result rather than null.
        assertNull(da.select().concept("no such id"));
        assertNull(da.select().trash("no such id"));
        assertTrue(da.select().query(Task.class, "getID().equals(\"x\")").isEmpty());
    }
}
