/*
 * Exercises the concept model directly, without a store. Each test builds concepts through
 * ConceptFactory and checks types, copies, nesting, relationships, keywords, lineage, layouts, the
 * trash and the access rules. The two people are created for each test instance, and the temporary
 * folder supplies real files where a document needs one.
 */
package com.caltavel.concept;

import static org.junit.Assert.*;

import com.caltavel.concept.keyword.Keyword;
import com.caltavel.concept.lineage.Lineage;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The concept jobs: the factory, copies, nesting, relationships and lines, keywords, lineage,
 * layout and the trash; then the access rules they rest on.
 */
public class ConceptsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Person owner = UserFactory.createPerson("Jane", "Doe", "jane.doe@mail.example");
    private final Person other = UserFactory.createPerson("John", "Roe", "john.roe@mail.example");

    @Test
    public void factoryCreatesConceptsOwnedByTheirPerson() throws Exception {
        File file = tmp.newFile("plan.txt");
        // Five bytes are written, so the document's size is expected to be 5.
        Files.write(file.toPath(), "12345".getBytes());
        Concept[] concepts = { ConceptFactory.createProject("Plan", owner), ConceptFactory.createTask("Call", owner),
                ConceptFactory.createDocument(file, owner), ConceptFactory.createRemark("Note", owner) };
        // The expected type codes line up with the concepts array by index.
        int[] types = { 1001, 1005, 1002, 1006 };
        for (int i = 0; i < concepts.length; i++) {
            assertEquals(types[i], concepts[i].getType());
            assertTrue(concepts[i].isOwner(owner.getID()));
            assertTrue(concepts[i].checkPermission(owner.getID(), Permissions.WRITE));
        }
        Document doc = (Document) concepts[2];
        assertEquals("plan.txt", doc.getTitle());
        assertEquals(file.getPath(), doc.getDocumentPath());
        assertEquals(5, doc.getSize());
        // The no-argument createLine makes a line titled "line" and takes no owner argument.
        assertEquals(1010, ConceptFactory.createLine().getType());
        assertEquals("line", ConceptFactory.createLine().getTitle());
        assertNotEquals(concepts[0].getID(), concepts[1].getID());
    }

    @Test
    public void aSerializedDocumentKeepsItsSizeExtensionAndType() throws Exception {
        File file = tmp.newFile("plan.txt");
        Files.write(file.toPath(), "12345".getBytes());
        Document doc = ConceptFactory.createDocument(file, owner);
        doc.setExt(".txt");
        // Extension and type are set after creation, so the round trip below checks that values
        // set later survive, not only those from the factory.
        doc.setType(1007);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(doc);
        out.close();
        // The round trip goes through standard Java serialization into a byte array and back.
        Document copy = (Document) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(5, copy.getSize());
        assertEquals(".txt", copy.getExt());
        assertEquals(1007, copy.getType());
    }

    @Test
    public void aCopyHasItsOwnIdAndAcl() {
        Project project = ConceptFactory.createProject("Plan", owner);
        project.setDueDate(5000L);
        project.putVisualProperty("shape", "oval");
        // Copying through createConcept keeps the data but not the identity: the id and the access
        // list differ, while the owner stays the same.
        Project copy = (Project) ConceptFactory.createConcept(project);
        assertNotEquals(project.getID(), copy.getID());
        assertEquals("Plan", copy.getTitle());
        assertEquals(5000L, copy.getDueDate());
        assertEquals("oval", copy.getVisualProperty("shape"));
        assertTrue(copy.isOwner(owner.getID()));
        assertNotSame(project.getAcl(), copy.getAcl());
        // Granting on the copy leaves the source as it was.
        copy.addPrincipal(owner.getID(), AclUserFactory.createAclUser(other), Permissions.Read());
        assertTrue(copy.checkPermission(other.getID(), Permissions.READ));
        assertFalse(project.checkPermission(other.getID(), Permissions.READ));
    }

    @Test
    public void tasksNestUnderAProject() {
        Project project = ConceptFactory.createProject("Plan", owner);
        Task task = ConceptFactory.createTask("Call", owner);
        Task step = ConceptFactory.createTask("Dial", owner);
        project.addTask(task);
        task.addTask(step);
        // Adding the same step twice leaves one entry.
        task.addTask(step);
        // getTasks looks a task up both by id and by index.
        assertSame(task, project.getTasks().get(task.getID()));
        assertEquals(1, task.getSize());
        assertSame(step, ((Task) project.getTasks().get(0)).getTasks().get(0));
    }

    @Test
    public void relationshipsAndLinesJoinTwoConcepts() {
        Project a = ConceptFactory.createProject("Alpha", owner);
        Task b = ConceptFactory.createTask("Beta", owner);
        // Argument order sets the roles: the first concept is primary and the second secondary,
        // and the title joins both titles.
        Relationship r = ConceptFactory.createRelationship(a, b, Relationship.DEPENDENCY);
        a.addRelationship(r);
        b.addRelationship(r);
        assertEquals("Alpha and Beta Relationship", r.getTitle());
        assertEquals(Relationship.ROLE_PRIMARY, r.getRole(a));
        assertEquals(Relationship.ROLE_SECONDARY, r.getRole(b));
        assertSame(r, b.getRelationships().get(0));
        assertTrue(r.isOwner(owner.getID()));
        // Removing a leaves one node, and the assertion below shows that b no longer counts as in
        // the relationship once it is alone.
        r.removeNode(a);
        assertEquals(1, r.getSize());
        assertFalse(r.inRelationship(b));

        // A drawn line is a child of the project that keeps its shape in visual properties.
        Line line = ConceptFactory.createLine();
        line.putVisualProperty("lineDirection", "1");
        a.addChild(new Child(line, new Layout(5.0, 6.0)));
        // getChildren is keyed by the line concept, and the Child hands back the line's id and
        // visual properties.
        Child child = (Child) a.getChildren().get(line);
        assertEquals("1", child.getVisualProperty("lineDirection"));
        assertEquals(line.getID(), child.getID());
    }

    @Test
    public void keywordsKeepOneEntryPerWord() {
        Task task = ConceptFactory.createTask("Call", owner);
        task.getKeywords().add(new Keyword("Budget"));
        // "budget" with a different category is still taken as the same word as "Budget", so only
        // two entries remain, with Travel at index 1.
        task.getKeywords().add(new Keyword("budget", Keyword.CATEGORY));
        task.getKeywords().add(new Keyword("Travel"));
        assertEquals(2, task.getKeywords().getList().size());
        assertEquals("Travel", task.getKeywords().get(1).getText());
        // Index 2 is past the end, and get answers with null there.
        assertNull(task.getKeywords().get(2));
    }

    @Test
    public void lineageRunsFromTheRootToTheConcept() {
        Project root = ConceptFactory.createRoot("Home", owner);
        Project sub = ConceptFactory.createProject("Plan", owner);
        Task task = ConceptFactory.createTask("Call", owner);
        sub.addLocation(root);
        task.addLocation(sub);
        Lineage lineage = new Lineage(task);
        // The path begins with the root's title and ends with the task's, each part set off by a
        // slash.
        assertEquals("/Home/Plan/Call", lineage.getPath().toString());
        // The last part of type 1001 along the path is sub, next to the task, while the first part
        // is the root.
        assertSame(sub, lineage.getLastPathPartForConceptType(1001).getConcept());
        assertSame(root, lineage.getFirstPathPart().getConcept());
    }

    @Test
    public void layoutsHoldPositions() {
        Project project = ConceptFactory.createProject("Plan", owner);
        project.getLayout().setTranslate(10.0, 20.0);
        assertEquals(10.0, project.getLayout().getTransform().getTranslateX(), 0.0);
        // A Layout built from another Layout's string form keeps its translation, so (50, 100)
        // gives a y translation of 100.
        Layout parsed = new Layout(new Layout(50.0, 100.0).toString());
        assertEquals(100.0, parsed.getTransform().getTranslateY(), 0.0);
        Child child = new Child(project, parsed);
        assertSame(parsed, child.getLayout());
    }

    @Test
    public void aConceptPutInTheTrashIsFoundThereAndRestored() {
        Project project = ConceptFactory.createProject("Plan", owner);
        Trash trash = ConceptFactory.createTrash(owner, project.getID());
        Document doc = ConceptFactory.createDocument(new File(tmp.getRoot(), "gone.txt"), owner);
        assertTrue(trash.put(doc));
        // inTrash follows whether the trash is among the document's locations, so the location is
        // added here and taken away after the removal.
        doc.addLocation(trash);
        assertTrue(doc.inTrash());
        assertSame(doc, trash.get(doc.getID()));
        assertSame(doc, trash.remove(doc));
        doc.getLocations().remove(trash);
        assertFalse(doc.inTrash());
        assertFalse(trash.contains(doc));
    }

    // Rules and error paths

    @Test
    public void permissionsFollowTheAcl() {
        Project project = ConceptFactory.createProject("Plan", owner);
        assertFalse(project.checkPermission(other.getID(), Permissions.READ));
        assertFalse(project.isOwner(other.getID()));
        // Only the owner grants, and only the owner hands over ownership.
        assertFalse(project.addPrincipal(other.getID(), AclUserFactory.createAclUser(other), Permissions.Owner()));
        // The owner's grant of Read to other succeeds and makes the project count as public.
        assertTrue(project.addPrincipal(owner.getID(), AclUserFactory.createAclUser(other), Permissions.Read()));
        assertTrue(project.checkPermission(other.getID(), Permissions.READ));
        assertFalse(project.checkPermission(other.getID(), Permissions.WRITE));
        assertTrue(project.isPublic());
        // A non-owner handing ownership to itself is refused.
        assertFalse(project.setOwner(other.getID(), other.getID()));
        // Removing other's entry, done as owner, takes away both the read right and the public
        // flag.
        assertTrue(project.removeEntry(owner.getID(), other.getID()));
        assertFalse(project.checkPermission(other.getID(), Permissions.READ));
        assertFalse(project.isPublic());
    }

    @Test
    public void aConceptWithoutAclIsGovernedByItsLocation() {
        Project project = ConceptFactory.createProject("Plan", owner);
        Line line = ConceptFactory.createLine("link");
        // With neither an access list nor a location the line grants nothing, and it is its own
        // location of the access list.
        assertFalse(line.checkPermission(owner.getID(), Permissions.READ));
        assertSame(line, line.getLocationOfAcl());
        line.addLocation(project);
        assertFalse(line.hasAcl());
        // Once placed in the project, the line takes its permissions from the project's access
        // list, so the owner may write it.
        assertSame(project, line.getLocationOfAcl());
        assertTrue(line.checkPermission(owner.getID(), Permissions.WRITE));
        // A project created with a null owner grants the owner no reading.
        assertFalse(ConceptFactory.createProject("Open", null).checkPermission(owner.getID(), Permissions.READ));
    }

    @Test
    public void trashRefusesWhatItCannotDo() {
        Trash trash = ConceptFactory.createTrash(owner);
        Task task = ConceptFactory.createTask("Call", owner);
        // Removing or getting a concept that is not in the trash gives null.
        assertNull(trash.remove(task));
        assertNull(trash.get(task.getID()));
        assertTrue(trash.put(task));
        // A second put of the same task is refused and leaves the size at 1.
        assertFalse(trash.put(task));
        assertNull(trash.remove(1));
        assertEquals(1, trash.getSize());
    }

    @Test
    public void conceptsAreTheSameByIdAndUnknownTypesAreNotCreated() {
        Task task = ConceptFactory.createTask("Call", owner);
        Task copy = new Task(task);
        // Equality and hash code follow the id, so the copy made by the Task constructor equals
        // the original.
        assertEquals(task, copy);
        assertEquals(task.hashCode(), copy.hashCode());
        // equals also accepts the bare id, and a Child equals the concept it wraps.
        assertTrue(task.equals(task.getID()));
        assertTrue(new Child(task, new Layout()).equals(task));
        // An unknown type code yields null instead of a concept.
        assertNull(ConceptFactory.createConcept(4242, "x", owner));
    }
}
