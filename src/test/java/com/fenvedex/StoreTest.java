/*
 * Exercises a file-backed object store through the standard JDO factory lookup, with each test
 * working against a fresh file in a temporary folder. Every manager comes from pm(), which records
 * it so tearDown can roll back and close whatever a test left open. Most tests first call storeTwo
 * to commit a parent and a child and keep only the child's id. They then reopen managers, and
 * sometimes the factory itself, to check what reached the file. The tests cover commits,
 * rollbacks, extents, optimistic conflicts, file reuse, refused operations and the streaming of a
 * null boolean value.
 */
package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvedex.jdo.OID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The store's jobs through JDOHelper and com.fenvedex.jdo.PMF, on a file in a temporary folder. */
public class StoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Nested under a data subfolder that the test does not create, so the first commit must create
	 * both the folder and the file.
	 */
	private File dbFile;
	private PersistenceManagerFactory pmf;
	/**
	 * Every manager handed out by pm(), kept so tearDown can close the ones a test left open,
	 * including those left open by a failed assertion.
	 */
	private final List open = new ArrayList();

	@Before
	public void setUp() {
		dbFile = new File(folder.getRoot(), "data/test.odb");
		pmf = factory();
	}

	@After
	public void tearDown() {
		for (Iterator i = open.iterator(); i.hasNext();) {
			PersistenceManager pm = (PersistenceManager) i.next();
			// Tests such as lifeCycleRulesAreEnforced end with transactions still active, and
			// closing a manager with an active transaction throws JDOUserException, so the
			// rollback has to come first.
			if (!pm.isClosed()) {
				if (pm.currentTransaction().isActive())
					pm.currentTransaction().rollback();
				pm.close();
			}
		}
	}

	/**
	 * Each call builds a new factory over the same path, which is how
	 * createCloseReopenKeepsObjects simulates opening the store again.
	 */
	private PersistenceManagerFactory factory() {
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", dbFile.getPath());
		return JDOHelper.getPersistenceManagerFactory(props);
	}

	private PersistenceManager pm() {
		PersistenceManager pm = pmf.getPersistenceManager();
		open.add(pm);
		return pm;
	}

	/** Stores a parent and a child referring to it; returns the child's ID. */
	private Object storeTwo() {
		// Only the child is passed to makePersistent; the parent is stored because the child
		// refers to it, as extentHoldsStoredObjects confirms by finding both names.
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		StoreItem parent = new StoreItem("parent", 1, new Date(1000L), new ArrayList(), null);
		StoreItem child = new StoreItem("child", 2, new Date(2000L), new ArrayList(Arrays.asList("a", "b")), parent);
		pm.makePersistent(child);
		pm.currentTransaction().commit();
		// The id is taken after commit and before close, and it stays usable by later managers.
		Object id = pm.getObjectId(child);
		// Closing here makes callers read through a new manager rather than from this one's cached
		// instances.
		pm.close();
		return id;
	}

	// ---- jobs ----

	@Test
	public void createCloseReopenKeepsObjects() {
		Object id = storeTwo();
		assertTrue(dbFile.isFile());
		// Replaces the factory so the read below goes through a newly opened store rather than any
		// state the first factory kept.
		pmf = factory();
		StoreItem child = (StoreItem) pm().getObjectById(id, true);
		assertEquals("child", child.getName());
	}

	@Test
	public void persistedFieldsCollectionsDatesAndReferencesComeBack() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		assertEquals(2, child.getCount());
		assertEquals(new Date(2000L), child.getCreated());
		assertEquals(Arrays.asList("a", "b"), child.getTags());
		assertEquals(3, child.getScore(2));
		StoreItem parent = child.getParent();
		assertEquals("parent", parent.getName());
		assertEquals(new Date(1000L), parent.getCreated());
		// An object reached by following a reference is managed by the same manager that loaded
		// its referrer.
		assertSame(pm, JDOHelper.getPersistenceManager(parent));
	}

	@Test
	public void extentHoldsStoredObjects() {
		storeTwo();
		List names = new ArrayList();
		for (Iterator i = pm().getExtent(StoreItem.class, false).iterator(); i.hasNext();)
			names.add(((StoreItem) i.next()).getName());
		java.util.Collections.sort(names);
		assertEquals(Arrays.asList("child", "parent"), names);
	}

	@Test
	public void changeIsCommittedIncludingChangesInPlace() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		child.setName("renamed");
		// Neither of these changes goes through a setter on the item: one is made inside its list
		// and one through setScore, and both must still reach the file.
		child.getTags().add("c");
		child.setScore(0, 42);
		assertTrue(JDOHelper.isDirty(child));
		pm.currentTransaction().commit();
		pm.close();
		StoreItem again = (StoreItem) pm().getObjectById(id, true);
		assertEquals("renamed", again.getName());
		assertEquals(Arrays.asList("a", "b", "c"), again.getTags());
		assertEquals(42, again.getScore(0));
	}

	@Test
	public void changedAndNewObjectsCommitWhenANewOneIsDeleted() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		child.setName("changed");
		child.getParent().setName("changed too");
		// The object is made persistent and deleted within one transaction, so it must never
		// appear in the file, while the other new and changed objects still commit.
		StoreItem dropped = new StoreItem("dropped", 2, new Date(), new ArrayList(), null);
		pm.makePersistent(new StoreItem("a", 1, new Date(), new ArrayList(), null));
		pm.makePersistent(dropped);
		pm.makePersistent(new StoreItem("c", 3, new Date(), new ArrayList(), null));
		pm.deletePersistent(dropped);
		pm.currentTransaction().commit();
		pm.close();
		List names = new ArrayList();
		for (Iterator i = pm().getExtent(StoreItem.class, false).iterator(); i.hasNext();)
			names.add(((StoreItem) i.next()).getName());
		java.util.Collections.sort(names);
		assertEquals(Arrays.asList("a", "c", "changed", "changed too"), names);
	}

	@Test
	public void sortingAStoredListIsCommitted() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		// The list is reordered in place by a library call that never touches the item, so the
		// store has to detect the change itself.
		java.util.Collections.sort(((StoreItem) pm.getObjectById(id, true)).getTags(), java.util.Collections.reverseOrder());
		pm.currentTransaction().commit();
		pm.close();
		assertEquals(Arrays.asList("b", "a"), ((StoreItem) pm().getObjectById(id, true)).getTags());
	}

	@Test
	public void aLongListOfSmallNegativeNumbersIsStored() {
		// Two hundred copies of -1 as Long values in the tags list, so the stored list holds
		// numbers rather than strings.
		List numbers = new ArrayList(java.util.Collections.nCopies(200, Long.valueOf(-1)));
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		StoreItem item = new StoreItem("numbers", 1, new Date(1000L), numbers, null);
		pm.makePersistent(item);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(item);
		pm.close();
		assertEquals(numbers, ((StoreItem) pm().getObjectById(id, true)).getTags());
	}

	@Test
	public void valuesStoredFromThisManagerReportLaterChangesInPlace() {
		PersistenceManager pm = pm();
		// Optimistic mode lets the manager keep the item across commits, so the second transaction
		// below changes an instance stored by this same manager.
		pm.currentTransaction().setOptimistic(true);
		pm.currentTransaction().begin();
		StoreItem item = new StoreItem("item", 1, new Date(1000L), new ArrayList(Arrays.asList("a")), null);
		pm.makePersistent(item);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(item);
		pm.currentTransaction().begin();
		item.getTags().add("b");
		item.setScore(2, 9);
		// The Date is changed through its own setter, not replaced, so the store has to notice the
		// mutation of a value it already wrote.
		item.getCreated().setTime(3000L);
		pm.currentTransaction().commit();
		pm.close();
		StoreItem again = (StoreItem) pm().getObjectById(id, true);
		assertEquals(Arrays.asList("a", "b"), again.getTags());
		assertEquals(9, again.getScore(2));
		assertEquals(new Date(3000L), again.getCreated());
	}

	@Test
	public void optimisticChangesCommitAndAStaleChangeIsRefused() throws Exception {
		Object id = storeTwo();
		// Both managers read the child before either commits, so second holds the values as they
		// were before the two commits by first.
		PersistenceManager first = pm(), second = pm();
		first.currentTransaction().setOptimistic(true);
		second.currentTransaction().setOptimistic(true);
		first.currentTransaction().begin();
		second.currentTransaction().begin();
		StoreItem mine = (StoreItem) first.getObjectById(id, true);
		StoreItem stale = (StoreItem) second.getObjectById(id, true);
		assertEquals("child", stale.getName());
		Thread.sleep(5);
		mine.setName("first");
		first.currentTransaction().commit();
		first.currentTransaction().begin();
		mine.setName("first again");
		first.currentTransaction().commit();
		stale.setName("second");
		try {
			// By now first has committed twice since second read the object, so committing the
			// stale change must throw and leave the stored name untouched.
			second.currentTransaction().commit();
			fail("a change to an object changed since it was read");
		} catch (JDOUserException expected) {
		}
		assertEquals("first again", ((StoreItem) pm().getObjectById(id, true)).getName());
	}

	@Test
	public void deletePersistentRemovesFromExtent() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		pm.deletePersistent(pm.getObjectById(id, true));
		pm.currentTransaction().commit();
		pm.close();
		// Deleting the child does not remove the parent it refers to, so the extent, with
		// subclasses included, holds only the parent.
		Iterator i = pm().getExtent(StoreItem.class, true).iterator();
		assertEquals("parent", ((StoreItem) i.next()).getName());
		assertFalse(i.hasNext());
	}

	@Test
	public void oidStringRoundTripFindsObject() {
		Object id = storeTwo();
		// The id's string form parses back to an equal id that locates the same object.
		Object parsed = OID.valueOf(id.toString());
		assertEquals(id, parsed);
		assertEquals("child", ((StoreItem) pm().getObjectById(parsed, true)).getName());
	}

	@Test
	public void extentInTransactionHasNewAndLacksDeletedObjects() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		pm.deletePersistent(pm.getObjectById(id, true));
		// Null date and tags are accepted for a new item.
		pm.makePersistent(new StoreItem("new", 0, null, null, null));
		List names = new ArrayList();
		for (Iterator i = pm.getExtent(StoreItem.class, false).iterator(); i.hasNext();)
			names.add(((StoreItem) i.next()).getName());
		// The extent inside the open transaction already omits the deleted child and lists the new
		// object after the stored one.
		assertEquals(Arrays.asList("parent", "new"), names);
	}

	// ---- rollback ----

	@Test
	public void rollbackRestoresChangedValuesAndDropsNewObjects() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		child.setName("changed");
		child.getTags().clear();
		StoreItem extra = new StoreItem("extra", 9, new Date(), new ArrayList(), null);
		pm.makePersistent(extra);
		// Rollback puts back the name and the cleared list on the same instance, and the object
		// made persistent during the transaction becomes transient.
		pm.currentTransaction().rollback();
		assertEquals("child", child.getName());
		assertEquals(Arrays.asList("a", "b"), child.getTags());
		assertFalse(JDOHelper.isPersistent(extra));
		pm.close();
		assertEquals("child", ((StoreItem) pm().getObjectById(id, true)).getName());
	}

	@Test
	public void rollbackOfDeleteKeepsObject() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		pm.currentTransaction().begin();
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		pm.deletePersistent(child);
		assertTrue(JDOHelper.isDeleted(child));
		pm.currentTransaction().rollback();
		assertFalse(JDOHelper.isDeleted(child));
		assertEquals("child", ((StoreItem) pm.getObjectById(id, true)).getName());
	}

	@Test
	public void rollbackWithRestoreValuesLeavesRetainedObjectsToEvict() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		// RetainValues keeps child's fields after commit, and NontransactionalRead allows reading
		// them with no transaction open. The empty transaction that is begun and rolled back sits
		// between that commit and the change made by the other manager.
		pm.currentTransaction().setRetainValues(true);
		pm.currentTransaction().setRestoreValues(true);
		pm.currentTransaction().setNontransactionalRead(true);
		pm.currentTransaction().begin();
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
		pm.currentTransaction().rollback();
		PersistenceManager other = pm();
		other.currentTransaction().begin();
		((StoreItem) other.getObjectById(id, true)).setName("other");
		other.currentTransaction().commit();
		// Without evicting, child would keep the retained name; after eviction its fields are read
		// again and show the other manager's commit.
		pm.evictAll();
		assertEquals("other", child.getName());
	}

	// ---- the database file ----

	@Test
	public void rewrittenFileKeepsTheLatestValues() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		long before = 0;
		// Two hundred commits, each rewriting the child's name; the length recorded after the
		// first must equal the length at the end, so rewriting a record does not grow the file.
		for (int n = 0; n < 200; n++) {
			pm.currentTransaction().begin();
			((StoreItem) pm.getObjectById(id, true)).setName("name " + n);
			pm.currentTransaction().commit();
			if (n == 0)
				before = dbFile.length();
		}
		pm.close();
		assertEquals("the record's page is reused", before, dbFile.length());
		StoreItem child = (StoreItem) pm().getObjectById(id, true);
		assertEquals("name 199", child.getName());
		// The rewrites must not break the child's stored reference to the parent.
		assertEquals("parent", child.getParent().getName());
	}

	// ---- error paths ----

	@Test
	public void closedManagerRefusesWork() {
		// Once closed, a manager refuses even currentTransaction(), with the fatal rather than the
		// ordinary user exception.
		PersistenceManager pm = pm();
		pm.close();
		try {
			pm.makePersistent(new StoreItem("x", 0, null, null, null));
			fail();
		} catch (JDOFatalUserException expected) {
		}
		try {
			pm.currentTransaction();
			fail();
		} catch (JDOFatalUserException expected) {
		}
	}

	@Test
	public void unknownIdIsNotFound() {
		storeTwo();
		try {
			// The string parses as an id, but no stored object has it, so the lookup fails with
			// JDOObjectNotFoundException instead of a user error.
			pm().getObjectById(OID.valueOf("999"), true);
			fail();
		} catch (JDOObjectNotFoundException expected) {
		}
	}

	@Test
	public void changesNeedAnActiveTransaction() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		try {
			pm.makePersistent(new StoreItem("x", 0, null, null, null));
			fail();
		} catch (JDOUserException expected) {
		}
		// Reading outside a transaction is allowed, but a setter on the loaded object, and a
		// commit with no begin, are both refused.
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		try {
			child.setName("outside");
			fail();
		} catch (JDOUserException expected) {
		}
		try {
			pm.currentTransaction().commit();
			fail();
		} catch (JDOUserException expected) {
		}
	}

	@Test
	public void lifeCycleRulesAreEnforced() {
		Object id = storeTwo();
		PersistenceManager pm = pm();
		PersistenceManager other = pm();
		pm.currentTransaction().begin();
		other.currentTransaction().begin();
		// Each case below is refused with JDOUserException while both transactions are still
		// active; tearDown then rolls them back.
		try {
			pm.makePersistent("not enhanced");
			fail();
		} catch (JDOUserException expected) {
		}
		StoreItem child = (StoreItem) pm.getObjectById(id, true);
		try {
			other.makePersistent(child);
			fail();
		} catch (JDOUserException expected) {
		}
		pm.deletePersistent(child);
		try {
			child.setName("after delete");
			fail();
		} catch (JDOUserException expected) {
		}
		try {
			pm.close();
			fail();
		} catch (JDOUserException expected) {
		}
		try {
			// A plain String where an id object is expected is refused rather than reported as not
			// found.
			pm.getObjectById("x1", true);
			fail();
		} catch (JDOUserException expected) {
		}
	}

	@Test
	public void missingFileIsNotCreatedWhenCreationIsOff() {
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), "none.odb").getPath());
		// With creation turned off, the missing file is reported when a manager is first
		// requested, not when the factory is built, and nothing is left on disk.
		props.setProperty("com.fenvedex.AllowCreateNew", "false");
		try {
			JDOHelper.getPersistenceManagerFactory(props).getPersistenceManager();
			fail();
		} catch (JDOUserException expected) {
		}
		assertFalse(new File(folder.getRoot(), "none.odb").exists());
	}

	@Test
	public void aNullBooleanStreamsBackAsNull() throws Exception {
		BooleanValue held = new BooleanValue();
		held.set((Object) null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		held.writeStream(new DataOutputStream(bytes));
		// Built with true, so the null read back proves readStream overwrites the starting value.
		BooleanValue read = new BooleanValue(true);
		read.readStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertNull(read.get());
	}
}
