/*
 * Stores an Acl with its owner and an entry through JDO, then reads it back with new persistence
 * managers to check that it survives the round trip. The factory is built each time from
 * properties naming the com.fenvedex.jdo.PMF implementation and a store file in the test's
 * temporary folder, so all three managers reach the same file. The first manager persists the Acl
 * in a transaction and keeps the object ids. The second loads Jane and the Acl, checks their
 * fields and commits a permission change. The third checks that the change was kept.
 */
package com.caltavel.security.acl;

import static org.junit.Assert.*;

import com.caltavel.user.Email;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.io.File;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** People and Acls stored through com.fenvedex.jdo.PMF, as the program stores them. */
public class StoredAclTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PersistenceManagerFactory factory() {
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		// The store file lives in the temporary folder, which is new for each test.
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "people.odb").getPath());
		return JDOHelper.getPersistenceManagerFactory(props);
	}

	@Test
	public void aPersonAndAnAclComeBackFromTheStore() {
		Person jane = UserFactory.createPerson("Jane", "Tester", "jane@mail.example");
		Person bob = UserFactory.createPerson("Bob", "Barker", "bob@mail.example");
		Acl acl = AclFactory.createAcl("Plans", jane);
		acl.addEntry(jane.getID(), new AclEntry(AclUserFactory.createAclUser(bob), Permissions.Write()));

		PersistenceManager pm = factory().getPersistenceManager();
		pm.currentTransaction().begin();
		// Jane and Bob are stored with the Acl, since JDO also persists the objects an Acl
		// reaches.
		pm.makePersistent(acl);
		pm.currentTransaction().commit();
		// The ids are read before close, while the manager still handles these objects.
		Object aclID = pm.getObjectId(acl);
		Object janeID = pm.getObjectId(jane);
		pm.close();

		pm = factory().getPersistenceManager();
		try {
			Person p = (Person) pm.getObjectById(janeID, true);
			assertEquals("Jane Tester", p.getFormattedName());
			assertEquals("jane@mail.example", p.getPublicID());
			assertEquals(jane.getID(), p.getID());
			assertTrue(p.isBuddy());
			assertEquals("jane@mail.example", ((Email) p.getProfile().getContact(0)).getID());

			Acl stored = (Acl) pm.getObjectById(aclID, true);
			assertEquals("Plans", stored.getName());
			assertTrue(stored.isOwner(jane.getID()));
			// Within one manager the owner's user is the very Person loaded above, so assertSame
			// holds.
			assertSame(p, ((AclUser) stored.getOwner()).getUser());
			assertEquals(2, stored.getEntries().length);
			assertTrue(stored.checkPermission(bob.getID(), Permissions.WRITE));
			assertFalse(stored.checkPermission(bob.getID(), Permissions.DELETE));

			// A change in a transaction is kept.
			pm.currentTransaction().begin();
			// Made inside a transaction, so the commit writes the new rights to the store.
			stored.setPermissions(jane.getID(), bob.getID(), Permissions.Read());
			pm.currentTransaction().commit();
		} finally {
			pm.close();
		}

		pm = factory().getPersistenceManager();
		try {
			Acl stored = (Acl) pm.getObjectById(aclID, true);
			assertFalse(stored.checkPermission(bob.getID(), Permissions.WRITE));
			assertTrue(stored.checkPermission(bob.getID(), Permissions.READ));
		} finally {
			pm.close();
		}
	}
}
