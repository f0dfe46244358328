/*
 * Drives the project, task, document, person, concept and navigation controllers against a store
 * in a temporary folder. Results are checked three ways: on the concept objects, in the store, and
 * in the events a ProjectModel observer collects. openStore sets the user id property, opens the
 * store, inserts the owner and a project, registers the observer and only then loads the project,
 * so the load is the first event recorded. The document tests also set a documents home property
 * for their own duration. The tests after the Rules mark check refusals: permissions, missing
 * versions and restoring what is not in the trash.
 */
package com.caltavel.controllers;

import static org.junit.Assert.*;

import com.caltavel.BasicDeleteController;
import com.caltavel.DataServices;
import com.caltavel.NavigationController;
import com.caltavel.Observer;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.event.ModelUpdateEvent;
import com.caltavel.models.PersonModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import com.caltavel.util.DataUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs the views run through the controllers, over a store in a temporary folder: each change
 * goes through the data access into the store, and the model tells its observers.
 */
public class ControllersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Person owner = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
    /**
     * Every ModelUpdateEvent the project model sends, in order; types() reduces them to their type
     * numbers.
     */
    private final List<ModelUpdateEvent> updates = new ArrayList<ModelUpdateEvent>();
    /**
     * Kept so the persistence test can reopen the same store file.
     */
    private File file;
    private DefaultDataAccess da;
    /**
     * Data services bound to the owner; the rules test builds a second one for another user.
     */
    private DataServices ds;
    private ProjectController controller;
    private Project project;

    @Before
    public void openStore() {
        System.setProperty("com.caltavel.user.id", owner.getID());
        file = new File(tmp.getRoot(), "test.odb");
        da = new DefaultDataAccess(file.getPath());
        da.insert().user(owner);
        ds = new DataServices(da, owner);
        project = ConceptFactory.createProject("Plan", owner);
        da.insert().project(owner, project);
        // The model is made without a project; loadProject below supplies it.
        ProjectModel model = new ProjectModel(ds, null);
        // Registered before loadProject so that the load's own event is recorded first, as
        // buildingAProject checks.
        model.addObserver(new Observer() {
            public void update(ModelUpdateEvent e) {
                updates.add(e);
            }
        });
        controller = new ProjectController(model);
        controller.loadProject(project);
    }

    @After
    public void closeStore() {
        System.clearProperty("com.caltavel.user.id");
        // The persistence test closes the manager itself, so it is closed here only if still open.
        if (!da.getPersistenceManager().isClosed()) da.getPersistenceManager().close();
    }

    private List<Integer> types() {
        List<Integer> types = new ArrayList<Integer>();
        for (ModelUpdateEvent e : updates) types.add(e.getType());
        return types;
    }

    @Test
    public void buildingAProjectChangesTheStoreAndTellsTheViews() throws Exception {
        Task task = controller.addTask("Call the printer");
        Remark remark = controller.addRemark("Bring samples");
        File brief = tmp.newFile("brief.txt");
        // A Document made from a freshly created, empty file.
        Document doc = controller.addDocument(brief);
        controller.setTitle("Plan B");

        // The task controller works through the project controller and is pointed at the task
        // before its setters run.
        TaskController taskController = new TaskController(controller);
        taskController.setConcept(task);
        taskController.setPriorityLevel(2);
        // Dates are plain long values, 5000 and 7000, read back exactly.
        taskController.setDueDate(5000L);
        taskController.setCompletionDate(7000L);

        assertEquals("Plan B", project.getTitle());
        assertSame(task, project.getTasks().get(0));
        assertSame(remark, project.getRemarks().get(0));
        assertSame(doc, controller.getProjectModel().getDocument(brief));
        assertEquals(2, task.getPriorityLevel());
        assertEquals(5000L, task.getDueDate());
        assertEquals(7000L, task.getCompletionDate());
        // Neither order nor repeats matter, only that each of these types was sent; on failure the
        // message shows every type received.
        assertTrue(types().toString(), types().containsAll(java.util.Arrays.asList(901, 105, 106, 103, 301, 308, 305, 306)));
        // The first event is the one loadProject sent in openStore, and it names the loaded
        // project.
        ConceptUpdateEvent loaded = (ConceptUpdateEvent) updates.get(0);
        assertEquals(901, loaded.getType());
        assertSame(project, loaded.getConcept());

        // The object id is taken before closing, because it is needed to find the project in the
        // reopened store.
        Object oid = da.getPersistenceManager().getObjectId(project);
        da.getPersistenceManager().close();
        // The manager and its factory are both closed before a new factory opens the same file, so
        // what follows is read from the store, not from objects already in memory.
        da.getPersistenceManager().getPersistenceManagerFactory().close();
        PersistenceManagerFactory pmf = DataUtilities.createPersistenceManagerFactory(file.getPath());
        PersistenceManager pm = pmf.getPersistenceManager();
        try {
            // The true argument asks JDO to validate the object against the store.
            Project back = (Project) pm.getObjectById(oid, true);
            assertEquals("Plan B", back.getTitle());
            assertEquals(1, back.getTasks().size());
            assertEquals(7000L, back.getTasks().get(0).getCompletionDate());
        } finally {
            // Closed in finally so that a failed assertion still releases the file.
            pm.close();
            pmf.close();
        }
    }

    @Test
    public void aDocumentIsVersionedAndAnOlderVersionReplacesTheCurrentOne() throws Exception {
        // Documents home points at a fresh folder and is cleared at the end of the test.
        System.setProperty("com.caltavel.documents.home", tmp.newFolder("documents").getPath());
        File brief = tmp.newFile("brief.txt");
        // The draft holds "first" when version 1 is taken and "second" when version 2 is taken.
        java.nio.file.Files.write(brief.toPath(), "first".getBytes());
        Document doc = controller.addDocument(brief);
        DocumentController documents = new DocumentController(controller);
        documents.setDocument(doc);
        // Checked before any version is taken.
        assertTrue(documents.isVersionable());

        documents.version();
        java.nio.file.Files.write(brief.toPath(), "second".getBytes());
        documents.version();
        assertEquals(2, documents.getDocumentModel().getCurrentVersionNumber());
        assertEquals(2, documents.getDocumentModel().getVersions().size());
        // Versioning leaves no drafts, and the local draft is still the file on disk it was made
        // from.
        assertTrue(documents.getDocumentModel().getDrafts().isEmpty());
        assertEquals(brief.getPath(), documents.getDocumentModel().getLocalDraft().getLocation());
        assertTrue(types().contains(322));

        // First entry of the version files; the next check shows it holds the first content.
        File first = documents.getDocumentModel().getVersionFiles()[0];
        // Writes that version's content back into the draft file, which then reads "first".
        assertTrue(documents.updateDraftToFile(first));
        assertEquals("first", new String(java.nio.file.Files.readAllBytes(brief.toPath())));
        // Rolling back moves the current version number from 2 to 1.
        documents.rollback();
        assertEquals(1, documents.getDocumentModel().getCurrentVersionNumber());
        System.clearProperty("com.caltavel.documents.home");
    }

    @Test
    public void aDeletedTaskGoesToTheTrashAndComesBack() throws Exception {
        Task task = controller.addTask("Call the printer");
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // finished is overridden to release the latch, so the test can wait for the deletion to
        // end.
        BasicDeleteController delete = new BasicDeleteController(ds, project, task) {
            public void finished() { done.countDown(); }
        };
        // No progress dialog is shown, so the delete needs no display.
        delete.showProgressDialog(false);
        delete.delete();
        // Waits at most ten seconds; a false result from await fails the test.
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, project.getTasks().size());
        // The trash is looked up by project ID and holds the task under its own ID.
        assertNotNull(da.select().trash(project.getID()).get(task.getID()));

        // Restoring puts the same task object back on the project.
        da.restore().concept(owner, project.getID(), task.getID());
        assertTrue(project.getTasks().contains(task));
    }

    @Test
    public void aPersonBecomesABuddyAndChangesType() {
        Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        da.insert().user(pat);
        PersonController people = new PersonController(new PersonModel(ds, pat));
        // Each setter writes through to the Person object itself.
        people.setIsBuddy(true);
        assertTrue(pat.isBuddy());
        people.setType("NON_CALTAVEL_PERSON");
        assertEquals("NON_CALTAVEL_PERSON", pat.getType());
    }

    @Test
    public void aMemberGetsPermissionsOnTheProject() {
        Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        da.insert().user(pat);
        // Read only: READ is granted and WRITE is not.
        controller.addUser(pat, Permissions.Read(), false, false);
        assertTrue(controller.isUserOnAcl(pat));
        assertTrue(project.checkPermission(pat.getID(), Permissions.READ));
        assertFalse(project.checkPermission(pat.getID(), Permissions.WRITE));
        // Changing to Write grants WRITE on the same project.
        controller.setUserPermissions(pat, Permissions.Write(), false, true);
        assertTrue(project.checkPermission(pat.getID(), Permissions.WRITE));
    }

    @Test
    public void aMemberAddedThroughAShapeOnThePageGetsThePagesDocumentsAndIsThenOnTheShapesTeam() throws Exception {
        Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        da.insert().user(pat);
        // A document on the page, made before the member is added.
        Document notes = controller.addDocument(tmp.newFile("notes.txt"));
        Concept wheel = ConceptFactory.createConcept(1001, "Wheel", null);
        // The wheel is placed on the page with a default Layout.
        controller.addChild(wheel, new com.caltavel.concept.Layout());
        // A ConceptController over the project controller, aimed at the wheel shape.
        ConceptController onPage = new ConceptController(controller);
        onPage.setConcept(wheel);
        assertFalse(onPage.isUserOnAcl(pat));
        // Adding through the shape also puts the member on the page document's ACL and on the
        // shape's own ACL.
        onPage.addUser(pat, Permissions.Write(), true, false);
        assertTrue(notes.getAcl().hasEntry(pat.getID()));
        assertTrue(onPage.isUserOnAcl(pat));
    }

    @Test
    public void thePageHeldAtTheStartIsWhereBackwardReturns() {
        NavigationController nav = new NavigationController();
        // The navigator takes the controller while it still shows Plan, so Plan is where backward
        // returns once Mill is loaded.
        nav.setController(controller);
        Project other = ConceptFactory.createProject("Mill", owner);
        da.insert().project(owner, other);
        controller.loadProject(other);
        nav.backward();
        assertSame(project, controller.getProjectModel().getProject());
        // Forward leads back to Mill.
        nav.forward();
        assertSame(other, controller.getProjectModel().getProject());
    }

    // Rules

    @Test
    public void onlyTheOwnerOrAWriterMayModifyAndOnlyTheOwnerMayShare() {
        Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
        da.insert().user(pat);
        controller.addUser(pat, Permissions.Read(), false, false);
        // A second controller on the same project, acting as the member through that member's own
        // DataServices.
        ProjectController patsController = new ProjectController(new ProjectModel(new DataServices(da, pat), project));
        // The owner may both modify and share.
        assertTrue(controller.canModify());
        assertTrue(controller.canShare());
        // A reader may do neither.
        assertFalse(patsController.canModify());
        assertFalse(patsController.canShare());
        controller.setUserPermissions(pat, Permissions.Write(), false, false);
        // Write lets the member modify but still not share; sharing stays with the owner.
        assertTrue(patsController.canModify());
        assertFalse(patsController.canShare());
    }

    @Test
    public void aMissingVersionIsNotOpenedAndRollingBackWithoutVersionsIsRefused() throws Exception {
        System.setProperty("com.caltavel.documents.home", tmp.newFolder("documents").getPath());
        DocumentController documents = new DocumentController(controller);
        documents.setDocument(controller.addDocument(tmp.newFile("brief.txt")));
        // A file that does not exist is not opened, and the call returns 1.
        assertEquals(1, documents.openVersionOrDraft(new File(tmp.getRoot(), "gone.txt")));
        try {
            // No version has been taken, so rollback throws MissingResourceException, which the
            // catch below expects.
            documents.rollback();
            fail("rolled back without a version");
        } catch (java.util.MissingResourceException expected) {
        }
        System.clearProperty("com.caltavel.documents.home");
    }

    @Test
    public void restoringWhatIsNotInTheTrashChangesNothing() {
        Task task = controller.addTask("Call the printer");
        // The task was never deleted, so the restore leaves the list at one task, with no second
        // copy.
        da.restore().concept(owner, project.getID(), task.getID());
        assertEquals(1, project.getTasks().size());
    }
}
