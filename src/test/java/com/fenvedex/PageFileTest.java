/*
 * Exercises BufferPool and its LocationIndex directly on files in a temporary folder: locations
 * kept across page splits, close and reopen, rollback to the last flush, and refusal of missing or
 * headerless files. The other tests go through the JDO factory named in the properties and store
 * StoreItem graphs. They then reopen the file with a new manager and compare a one-line summary
 * from read, so the assertions check what was written to disk and not what stayed in memory.
 */
package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvedex.jdo.PMImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The page file (BufferPool) and its location index, and the records and class schemes kept in it,
 * on files in a temporary folder.
 */
public class PageFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void locationsSurviveSplitsAndReopen() throws Exception {
		String path = new File(folder.getRoot(), "pages.odb").getPath();
		BufferPool pool = new BufferPool(path, false);
		LocationIndex index = (LocationIndex)pool.getComponent(4);
		for (long id = 1; id <= 20000; id++) {
			// Location id*7 makes every value checkable after reopen, and 20000 entries are enough
			// to split index pages, as the page-count assertion below checks.
			index.insert(id, (int)(id * 7));
		}
		index.setLocation(5, 123456);
		// remove returns the location the id held, 7*7 = 49.
		assertEquals(49, index.remove(7));
		assertTrue("index pages were split", pool.getPageCount() > 3);
		pool.close();

		pool = new BufferPool(path, false);
		index = (LocationIndex)pool.getComponent(4);
		for (long id = 1; id <= 20000; id++) {
			if (id != 5 && id != 7) {
				assertEquals(id * 7, index.getLocation(id));
			}
		}
		assertEquals(123456, index.getLocation(5));
		try {
			index.getLocation(7);
			fail("removed id found");
		} catch (JDODataStoreException e) {
			assertEquals("Object with ID #7 cannot be found.", e.getMessage());
		}
		pool.close();
	}

	@Test
	public void rollbackReturnsToTheLastFlush() throws Exception {
		String path = new File(folder.getRoot(), "rollback.odb").getPath();
		BufferPool pool = new BufferPool(path, false);
		LocationIndex index = (LocationIndex)pool.getComponent(4);
		for (long id = 1; id <= 100; id++) {
			index.insert(id, 1);
		}
		pool.flush();
		// Page count at the flush, which rollback must restore even after the 19900 further
		// inserts below have grown the file.
		int pages = pool.getPageCount();
		index.setLocation(50, 2);
		for (long id = 101; id <= 20000; id++) {
			index.insert(id, 3);
		}
		pool.rollback();
		assertEquals(pages, pool.getPageCount());
		assertEquals(1, index.getLocation(50));
		try {
			index.getLocation(101);
			fail("an id inserted after the flush survived the rollback");
		} catch (JDODataStoreException e) {
			assertEquals("Object with ID #101 cannot be found.", e.getMessage());
		}
		// The index stays usable after rollback, and this insert is kept through close and reopen.
		index.insert(101, 4);
		pool.close();
		pool = new BufferPool(path, false);
		assertEquals(4, ((LocationIndex)pool.getComponent(4)).getLocation(101));
		pool.close();
	}

	private PersistenceManager open(String name) {
		Properties props = new Properties();
		props.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.fenvedex.jdo.PMF");
		props.setProperty("javax.jdo.option.ConnectionURL", new File(folder.getRoot(), name).getPath());
		return JDOHelper.getPersistenceManagerFactory(props).getPersistenceManager();
	}

	private void store(PersistenceManager pm, String name, int count) {
		pm.currentTransaction().begin();
		StoreItem parent = new StoreItem("parent", 0, null, null, null);
		for (int i = 1; i <= count; i++) {
			// The parent is never passed to makePersistent, yet it is stored because every item
			// refers to it. Each call of store adds a new parent.
			pm.makePersistent(new StoreItem(name + i, i, new Date(i), new ArrayList(Arrays.asList("t" + i)), parent));
		}
		pm.currentTransaction().commit();
	}

	/** The names of the stored items, and the sum of their counts. */
	private String read(PersistenceManager pm) {
		int sum = 0;
		TreeSet names = new TreeSet();
		for (Iterator i = pm.getExtent(StoreItem.class, true).iterator(); i.hasNext();) {
			StoreItem item = (StoreItem) i.next();
			// Only a parent has no parent, so it alone lacks the tag suffix. Two parents with the
			// same name count once in the set.
			names.add(item.getName() + (item.getParent() == null ? "" : "/" + item.getTags()));
			sum += item.getCount();
		}
		pm.close();
		return names.size() + " " + names.first() + " " + sum;
	}

	@Test
	public void recordsAndClassSchemesAreReadBackFromTheFile() {
		PersistenceManager pm = open("records.odb");
		StoreInterface store = ((PMImpl) pm).getStore().getStorage();
		store(pm, "item", 300);
		pm.currentTransaction().begin();
		for (Iterator i = pm.getExtent(StoreItem.class, true).iterator(); i.hasNext();) {
			StoreItem item = (StoreItem) i.next();
			if (item.getCount() == 7) pm.deletePersistent(item);
			else item.setName(item.getName() + " renamed to a longer name that moves its record");
		}
		pm.currentTransaction().commit();
		pm.close();
		// closed, the store is opened again from its file alone
		store.close();
		// 301 stored items less the deleted one with count 7 leave 300 names, the parent among
		// them and renamed too. Counts sum to 1..300 = 45150, minus 7 = 45143. item1 sorts first
		// because a space sorts before the 0 of item10.
		assertEquals("300 item1 renamed to a longer name that moves its record/[t1] 45143", read(open("records.odb")));
	}

	@Test
	public void twoStoresOpenAtOnceKeepTheirOwnPages() {
		PersistenceManager a = open("a.odb");
		store(a, "a", 5);
		PersistenceManager b = open("b.odb");
		store(b, "b", 300);
		store(a, "c", 5);
		a.close();
		b.close();
		// a holds five a items, five c items and two parents named parent that count once, giving
		// 11 names and a sum of 15 + 15 = 30. b holds 300 items plus its parent, with a sum of
		// 45150.
		assertEquals("11 a1/[t1] 30", read(open("a.odb")));
		assertEquals("301 b1/[t1] 45150", read(open("b.odb")));
	}

	@Test
	public void missingAndForeignFilesAreRefused() throws Exception {
		try {
			// With true the pool opens read-only, so a file that does not exist is refused with
			// JDOUserException.
			new BufferPool(new File(folder.getRoot(), "none.odb").getPath(), true);
			fail("read-only open of a missing file");
		} catch (JDOUserException e) {
			assertTrue(e.getMessage().indexOf("does not exist") >= 0);
		}
		File foreign = folder.newFile("foreign.odb");
		FileOutputStream out = new FileOutputStream(foreign);
		// The file exists with 4096 zero bytes but lacks the header the pool checks on open.
		out.write(new byte[4096]);
		out.close();
		try {
			new BufferPool(foreign.getPath(), false);
			fail("a file without the header opened");
		} catch (JDODataStoreException e) {
			assertEquals("Bad ODB file format", e.getMessage());
		}
	}
}
