/*
 * Stores instances of the program's own persistent classes (Person, Acl, Project with its tasks
 * and layout) through the JDO factory. It then reads them back by object id in a second manager
 * from a new factory over the same file. The ids taken after commit are the only link between the
 * two managers, so each assertion checks state that was written and reloaded.
 */
package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.concept.Task;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclFactory;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program's own persistent classes stored and read back through PMF. */
public class ProgramClassesStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call makes a new factory on the same program.odb in the test's temporary folder, so a
	 * later call reads what an earlier one wrote.
	 */
	private PersistenceManagerFactory factory() {
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "program.odb").getPath());
		return JDOHelper.getPersistenceManagerFactory(props);
	}

	@Test
	public void personAndAclComeBackInANewManager() {
		PersistenceManager pm = factory().getPersistenceManager();
		Person person = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
		Acl acl = AclFactory.createAcl("Project acl", person);
		pm.currentTransaction().begin();
		pm.makePersistent(person);
		pm.makePersistent(acl);
		pm.currentTransaction().commit();
		Object personId = pm.getObjectId(person);
		Object aclId = pm.getObjectId(acl);
		pm.close();

		pm = factory().getPersistenceManager();
		Person p = (Person) pm.getObjectById(personId, true);
		assertEquals("Alex Sample", p.getFormattedName());
		assertEquals("alex.sample@mail.example", p.getPublicID());
		Acl a = (Acl) pm.getObjectById(aclId, true);
		assertEquals("Project acl", a.getName());
		// The person given to createAcl holds permission 8 after reload.
		assertTrue(a.checkPermission(p.getID(), 8));
		int people = 0;
		for (Iterator i = pm.getExtent(Person.class, true).iterator(); i.hasNext(); i.next())
			people++;
		// Persisting the acl, which was built from the person, adds no second Person to the
		// extent.
		assertEquals(1, people);
		pm.close();
	}

	@Test
	public void projectWithTasksAndMovedLayoutComesBack() {
		Person owner = UserFactory.createPerson("Jane", "Doe", "jane.doe@mail.example");
		PersistenceManager pm = factory().getPersistenceManager();
		Project project = ConceptFactory.createProject("Concept One", owner);
		project.getTasks().add(ConceptFactory.createTask("Task A", owner));
		pm.currentTransaction().begin();
		pm.makePersistent(project);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(project);
		pm.currentTransaction().begin();
		// The layout's matrix field is marked dirty by name in the same transaction as
		// setTranslate, and the reload below checks that the translation was written.
		JDOHelper.makeDirty(project.getLayout(), "matrix");
		project.getLayout().setTranslate(0.0, 2.0);
		project.getTasks().add(ConceptFactory.createTask("Task B", owner));
		pm.currentTransaction().commit();
		pm.close();

		pm = factory().getPersistenceManager();
		Project p = (Project) pm.getObjectById(id, true);
		assertEquals("Concept One", p.getTitle());
		assertEquals(2.0, p.getLayout().getTransform().getTranslateY(), 0.0);
		assertEquals(2, p.getTasks().getConcepts().size());
		// Tasks come back in insertion order, so the one added in the second transaction is
		// second.
		assertEquals("Task B", ((Task) p.getTasks().getConcepts().get(1)).getTitle());
		pm.close();
	}
}
