/*
 * Exercises template export and import from start to finish. An XMLTemplateGroup built with
 * headers writes chosen concepts to a file, and a new, empty XMLTemplateGroup reads that file into
 * another project of a store opened for each test. Each test builds concepts through the data
 * access, exports them, imports them into a fresh target project, then walks the target's children
 * to check titles, tasks, notes, layout, lines and ownership. Setup sets the user id and templates
 * home properties before the store opens, and teardown clears them and closes the persistence
 * manager. Two tests drive real Swing dialogs from a helper thread and are skipped on headless
 * machines.
 */
package com.caltavel.components.template;

import static com.caltavel.ui.UiTest.dialog;
import static com.caltavel.ui.UiTest.find;
import static org.junit.Assert.*;

import com.caltavel.ExportTemplate;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.ui.actions.ImportTemplateAction;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.PropertyList;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A project exported as a template file comes back, imported into another project, as new
 * concepts of the same shape.
 */
public class TemplateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Owner of every concept made here; its ID also goes into the user id property, and it is
     * inserted as the store's user.
     */
    private final Person owner = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
    private DefaultDataAccess da;

    @Before
    public void openStore() throws Exception {
        // System properties are shared by the whole JVM, so both are set per test and cleared
        // again in closeStore.
        System.setProperty("com.caltavel.user.id", owner.getID());
        // Points the templates home at a new Templates folder inside the temporary folder, so each
        // test starts with an empty one.
        System.setProperty("com.caltavel.templates.home", tmp.newFolder("Templates").getPath());
        da = new DefaultDataAccess(new File(tmp.getRoot(), "test.odb").getPath());
        da.insert().user(owner);
    }

    @After
    public void closeStore() {
        System.clearProperty("com.caltavel.user.id");
        System.clearProperty("com.caltavel.templates.home");
        // Closes the store before the temporary folder holding its file is deleted.
        da.getPersistenceManager().close();
    }

    @Test
    public void anExportedProjectIsImportedAgainWithItsTasksNotesAndPages() {
        Project plan = ConceptFactory.createProject("Launch", owner);
        da.insert().project(owner, plan);
        da.add().task(owner, plan, ConceptFactory.createTask("Book the hall", owner));
        da.add().remark(owner, plan, ConceptFactory.createRemark("Ask for a discount", owner));
        Project page = ConceptFactory.createProject("Guests", owner);
        da.insert().project(owner, page);
        // Adds the Guests project as a page of the plan; the six numbers are its layout matrix,
        // and the 40 at index 4 is checked again after import.
        da.add().child(owner, plan, page, new double[] { 1, 0, 0, 1, 40, 60 });

        // The headers carry the title, the description and the owner's formatted name; the first
        // two are read back from the file below.
        XMLTemplateGroup export = new XMLTemplateGroup(owner.getID(),
                XMLTemplateGroup.createDefaultTemplateFileHeaders("Event", "An event plan", owner.getFormattedName()), false);
        final List<Integer> exported = new ArrayList<Integer>();
        // Records every event type in the order it arrives, so the first and last can be checked.
        export.addTemplateEventListener(e -> exported.add(e.getType()));
        // exportTemplate returns the written file, which both the header check and the import
        // below read.
        File file = export.exportTemplate(Collections.singletonList(plan));
        assertEquals(Integer.valueOf(0), exported.get(0));
        assertEquals(Integer.valueOf(4), exported.get(exported.size() - 1));
        // Headers are read straight from the file without importing it; a missing key would give
        // the empty default and fail the check.
        PropertyList headers = Template.getTemplateFileHeaders(file);
        assertEquals("Event", headers.get("title", ""));
        assertEquals("An event plan", headers.get("description", ""));

        Project target = ConceptFactory.createProject("Home", owner);
        da.insert().project(owner, target);
        // The import uses a new, empty group, so nothing carries over from the export group.
        XMLTemplateGroup importer = new XMLTemplateGroup();
        importer.importTemplate(file, da, target, owner);
        // Four, as many as the concepts built above: plan, task, note and page.
        assertEquals(4, importer.size());

        // The imported plan is the target's first child, wrapped in a Child just as the page was.
        Project copy = (Project) ((Child) target.getChildren().get(0)).getConcept();
        // A new concept, not the object that was exported.
        assertNotSame(plan, copy);
        assertEquals("Launch", copy.getTitle());
        assertEquals("Book the hall", copy.getTasks().get(0).getTitle());
        assertEquals("Ask for a discount", copy.getRemarks().get(0).getTitle());
        Child pageChild = (Child) copy.getChildren().get(0);
        assertEquals("Guests", pageChild.getConcept().getTitle());
        // Compared exactly, with a delta of 0.0.
        assertEquals(40.0, pageChild.getLayout().getMatrix()[4], 0.0);
        // The copy belongs to the user who imported it.
        assertTrue(copy.isOwner(owner.getID()));
    }

    @Test
    public void aTasksNoteComesBackWithTheImportedTask() {
        Project plan = ConceptFactory.createProject("Launch", owner);
        da.insert().project(owner, plan);
        com.caltavel.concept.Task hall = ConceptFactory.createTask("Book the hall", owner);
        da.add().task(owner, plan, hall);
        // The note is added to the task rather than the project, so the import has to carry it one
        // level down.
        da.add().remark(owner, hall, ConceptFactory.createRemark("Ask for a discount", owner));
        File file = new XMLTemplateGroup(owner.getID(), XMLTemplateGroup.createDefaultTemplateFileHeaders("Event", "", "Alex"), false)
                .exportTemplate(Collections.singletonList(plan));

        Project target = ConceptFactory.createProject("Home", owner);
        da.insert().project(owner, target);
        new XMLTemplateGroup().importTemplate(file, da, target, owner);
        // Walks from the target's first child to its concept and that concept's first task.
        Concept task = ((Child) target.getChildren().get(0)).getConcept().getTasks().get(0);
        assertEquals("Ask for a discount", task.getRemarks().get(0).getTitle());
    }

    @Test
    public void aLineBetweenTwoTemplateShapesIsDrawnBetweenTheNewShapes() {
        Project yard = ConceptFactory.createProject("Yard", owner);
        da.insert().project(owner, yard);
        Project crane = ConceptFactory.createProject("Crane", owner);
        Project pier = ConceptFactory.createProject("Pier", owner);
        da.add().child(owner, yard, crane, new double[] { 1, 0, 0, 1, 10, 10 });
        da.add().child(owner, yard, pier, new double[] { 1, 0, 0, 1, 90, 10 });
        // as the line tool stores a line between two shapes
        Relationship line = ConceptFactory.createRelationship(crane, pier, 1);
        // One Relationship object is added to both of its shapes; the last assertion checks that
        // the import repeats this.
        da.add().relationship(owner, crane, line);
        da.add().relationship(owner, pier, line);
        // the selection box gives the line before or after its shapes
        File file = new XMLTemplateGroup(owner.getID(), XMLTemplateGroup.createDefaultTemplateFileHeaders("Dock kit", "", "Alex"), false)
                .exportTemplate(Arrays.asList(line, yard.getChildren().get(0), yard.getChildren().get(1)));

        Project target = ConceptFactory.createProject("Harbour", owner);
        da.insert().project(owner, target);
        // The line comes ahead of the shapes it joins in the export list, yet its copy has to end
        // up joined to the new shapes, not the old ones.
        new XMLTemplateGroup().importTemplate(file, da, target, owner);
        // Only two children: the exported line adds no shape of its own.
        assertEquals(2, target.getChildren().size());
        Concept newCrane = ((Child) target.getChildren().get(0)).getConcept();
        Concept newPier = ((Child) target.getChildren().get(1)).getConcept();
        // Order is kept, so the second child is the copy of Pier.
        assertEquals("Pier", newPier.getTitle());
        Relationship copy = (Relationship) newCrane.getRelationships().get(0);
        assertNotSame(line, copy);
        // The ends stay in order: primary on the crane copy, secondary on the pier copy.
        assertSame(newCrane, copy.getPrimary());
        assertSame(newPier, copy.getSecondary());
        // The relationship type number carries over unchanged.
        assertEquals(1, copy.getRelType());
        // Both new shapes share one relationship object, as both originals did.
        assertSame(copy, newPier.getRelationships().get(0));
    }

    @Test
    public void eachExportedConceptFinishesBeforeTheGroupSoCreateTemplatesProgressCloses() {
        XMLTemplateGroup export = new XMLTemplateGroup(owner.getID(),
                XMLTemplateGroup.createDefaultTemplateFileHeaders("Launch kit", "", "Alex"), false);
        // as ProjectView's Create Template listener counts: it closes at the group's FINISHED
        // once a FINISHED of each template inside the group has come
        final int[] built = { 1 };
        // Set at every FINISHED the group itself sends, so the last such event decides the
        // assertion.
        final boolean[] closed = { false };
        export.addTemplateEventListener(e -> {
            // The source tells an inner template's FINISHED from the group's own. Because built
            // starts at 1, closed is true only if at least size() inner FINISHED events came
            // first; with two templates, 1 + 2 = 3 meets 2 + 1.
            if (e.getType() == TemplateEvent.FINISHED && e.getSource() != export)
                built[0]++;
            else if (e.getType() == TemplateEvent.FINISHED)
                closed[0] = built[0] >= export.size() + 1;
        });
        // Two plain projects, never inserted into the store, are enough to export.
        export.exportTemplate(Arrays.asList(ConceptFactory.createProject("Booster Stage", owner),
                ConceptFactory.createProject("Payload Bay", owner)));
        assertTrue(closed[0]);
    }

    @Test
    public void aSecondExportOfTheSameTitleKeepsTheFirstFile() {
        Project plan = ConceptFactory.createProject("Launch", owner);
        PropertyList headers = XMLTemplateGroup.createDefaultTemplateFileHeaders("Event", "", "Alex");
        // Both exports use the same headers, and so the same title.
        File first = new XMLTemplateGroup(owner.getID(), headers, false).exportTemplate(Collections.singletonList(plan));
        File second = new XMLTemplateGroup(owner.getID(), headers, false).exportTemplate(Collections.singletonList(plan));
        // The files differ and both are still on disk, so the second export does not overwrite the
        // first.
        assertNotEquals(first, second);
        assertTrue(first.exists() && second.exists());
    }

    // File > Create Template...: its dialog closed by the window's close box makes no template,
    // also after a first template was made
    @Test
    public void aCreateTemplateDialogClosedByItsWindowMakesNoTemplate() throws Exception {
        // Skipped rather than failed on a machine without a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The answer runs on its own thread, started before the call, because the call waits while
        // its dialog shows.
        new Thread(() -> answer(true)).start();
        // Creating gives a template; a window close after that gives null.
        assertNotNull(ExportTemplate.showAsDialog(null, "Create A Template"));
        new Thread(() -> answer(false)).start();
        assertNull(ExportTemplate.showAsDialog(null, "Create A Template"));
    }

    // Use A Template with no template selected in its dialog: the import's progress dialog, which
    // the user can't close, closes by itself
    @Test(timeout = 10000)
    public void anImportOfNoTemplateClosesItsProgressDialog() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Project home = ConceptFactory.createProject("Home", owner);
        da.insert().project(owner, home);
        // Both constructor arguments are null, since the action is used here only for
        // importTemplates.
        ImportTemplateAction use = new ImportTemplateAction(null, null);
        // An empty list means no template is selected; the 10 second timeout fails the test if the
        // progress dialog stays open.
        use.setTemplateFiles(new ArrayList());
        // on the event thread, as the menu runs it: the dialog is modal, so this returns once it closes
        SwingUtilities.invokeAndWait(() -> use.importTemplates(da, home, owner));
    }

    /** Names the template and creates it, or closes the dialog by its window, once it shows. */
    private static void answer(boolean create) {
        try {
            // Looks up the shown dialog by its title.
            Dialog w = dialog("Create A Template");
            // Swing components are touched on the event thread, and invokeAndWait holds this
            // thread until the click or the close has run.
            SwingUtilities.invokeAndWait(() -> {
                if (create) {
                    ((JTextField) find(w, c -> c instanceof JTextField)).setText("Launch kit");
                    ((JButton) find(w, c -> c instanceof JButton && "Create Template".equals(((JButton) c).getText()))).doClick();
                } else {
                    // WINDOW_CLOSING is the event the window's close box sends.
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
            });
        } catch (Exception e) {
            // A Runnable cannot throw checked exceptions, so failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
