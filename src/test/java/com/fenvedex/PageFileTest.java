package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import javax.jdo.JDODataStoreException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The page file (BufferPool) and its location index, on files in a temporary folder. */
public class PageFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void locationsSurviveSplitsAndReopen() throws Exception {
		String path = new File(folder.getRoot(), "pages.odb").getPath();
		BufferPool pool = new BufferPool(path, false);
		LocationIndex index = (LocationIndex)pool.getComponent(4);
		for (long id = 1; id <= 20000; id++) {
			index.insert(id, (int)(id * 7));
		}
		index.setLocation(5, 123456);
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
		index.insert(101, 4);
		pool.close();
		pool = new BufferPool(path, false);
		assertEquals(4, ((LocationIndex)pool.getComponent(4)).getLocation(101));
		pool.close();
	}

	@Test
	public void missingAndForeignFilesAreRefused() throws Exception {
		try {
			new BufferPool(new File(folder.getRoot(), "none.odb").getPath(), true);
			fail("read-only open of a missing file");
		} catch (JDODataStoreException e) {
			assertTrue(e.getMessage().indexOf("does not exist") >= 0);
		}
		File foreign = folder.newFile("foreign.odb");
		FileOutputStream out = new FileOutputStream(foreign);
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
