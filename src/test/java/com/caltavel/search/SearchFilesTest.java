/*
 * Exercises the file search behind the add-file dialog, using a temporary folder. Each test writes
 * small text files, builds an index in a separate "index" folder with IndexFiles, and queries it
 * with SearchFiles. A search fills a result list that length() and get(i, field) read. Other tests
 * check that reindexing keeps one entry per file and that deleteIndex removes it. They also check
 * that the dialog's background IndexUpdateThread indexes a new file, and that Choose Folders opens
 * the "Index Locations" browser.
 */
package com.caltavel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import com.caltavel.ui.UiTest;
import com.caltavel.ui.dialogs.FileInputDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The document search of the add-file dialog: IndexFiles writes the Lucene index of a folder,
 * SearchFiles finds a file by a word of its name.
 */
public class SearchFilesTest {

	/**
	 * A new folder is made for each test and deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	// the add-file dialog searches its words joined with AND, the last one as a prefix
	@Test
	public void indexesAFolderAndFindsAFileByAWordOfItsName() throws Exception {
		// Canonical paths make the stored "path" equal to getPath() of the written file, even when
		// the temporary root is reached through a link.
		File docs = tmp.newFolder("docs").getCanonicalFile();
		File budget = write(docs, "Budget plan.txt", "numbers");
		write(docs, "Minutes.txt", "words");
		String indexDir = new File(tmp.getRoot().getCanonicalFile(), "index").getPath();

		SearchFiles searcher = new SearchFiles(indexDir);
		// hasIndex is false until an index has been written at that path.
		assertFalse(searcher.hasIndex());
		new IndexFiles(indexDir).index(docs);
		assertTrue(searcher.hasIndex());

		// Both terms are required, and "pl*" matches "plan" as a prefix.
		searcher.search("Budget AND pl*", "name");
		assertEquals(1, searcher.length());
		assertEquals(budget.getPath(), searcher.get(0, "path"));
		assertEquals("Budget plan.txt", searcher.get(0, "name"));
		// The lowercase prefix still finds "Minutes.txt".
		searcher.search("minutes*", "name");
		assertEquals(1, searcher.length());
	}

	@Test
	public void reindexingKeepsOneEntryPerFileAndDeleteRemovesIt() throws Exception {
		File docs = tmp.newFolder("docs").getCanonicalFile();
		File report = write(docs, "Report.txt", "a");
		String indexDir = new File(tmp.getRoot().getCanonicalFile(), "index").getPath();
		IndexFiles indexer = new IndexFiles(indexDir);
		SearchFiles searcher = new SearchFiles(indexDir);

		indexer.index(docs);
		// Indexing twice, and again after the file's date moves back a minute, must still leave a
		// single entry for the file.
		indexer.index(docs);
		report.setLastModified(report.lastModified() - 60000);
		indexer.index(docs);
		searcher.search("report*", "name");
		assertEquals(1, searcher.length());

		// deleteIndex returns how many entries it removed, here the single one for Report.txt.
		assertEquals(1, indexer.deleteIndex("path", report.getPath()));
		searcher.search("report*", "name");
		assertEquals(0, searcher.length());
	}

	// the add-file dialog starts the update thread, which indexes a file added to a chosen folder
	@Test
	public void aFileAddedToAChosenFolderIsFoundAfterTheUpdatePass() throws Exception {
		File docs = tmp.newFolder("docs").getCanonicalFile();
		write(docs, "Minutes.txt", "words");
		String indexDir = new File(tmp.getRoot().getCanonicalFile(), "index").getPath();
		IndexFiles indexer = new IndexFiles(indexDir);
		SearchFiles searcher = new SearchFiles(indexDir);
		// Registers docs as an indexed folder, so the update pass goes over it again.
		indexer.getIndexedFiles().add(docs.getPath());
		indexer.index(docs);
		// Building the dialog starts the update thread, and the thread outlives the dialog's
		// disposal.
		new FileInputDialog(searcher, indexer, null).dispose();

		File agenda = write(docs, "Agenda.txt", "items");
		IndexUpdateThread updater = null;
		// Live threads are matched by their index field, so a thread started by another test with
		// another indexer is not picked.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof IndexUpdateThread && ((IndexUpdateThread) t).index == indexer) {
				updater = (IndexUpdateThread) t;
			}
		}
		assertNotNull(updater);
		updater.interrupt(); // cuts its wait short: the pass runs now
		// Polls up to 100 times at 100 ms, about ten seconds, for the pass to index Agenda.txt.
		for (int i = 0; i < 100 && searcher.length() == 0; i++) {
			Thread.sleep(100);
			searcher.search("agenda*", "name");
		}
		// halt marks the thread to stop, the interrupt wakes it from any wait, and the join waits
		// at most ten seconds.
		updater.halt();
		updater.interrupt();
		updater.join(10000);
		assertEquals(1, searcher.length());
		assertEquals(agenda.getPath(), searcher.get(0, "path"));
	}

	// with no index yet the add-file dialog offers Choose Folders, which opens the folder browser
	@Test
	public void chooseFoldersOpensTheFolderBrowser() throws Exception {
		// No index exists at this path, so the dialog offers Choose Folders.
		String indexDir = new File(tmp.getRoot().getCanonicalFile(), "index").getPath();
		FileInputDialog dialog = new FileInputDialog(new SearchFiles(indexDir), new IndexFiles(indexDir), null);
		AbstractButton choose = null;
		// Searches every open window and keeps the first matching button.
		for (Window w : Window.getWindows())
			if (choose == null) choose = (AbstractButton) UiTest.find(w,
					c -> c instanceof AbstractButton && "Choose Folders".equals(((AbstractButton) c).getText()));
		// The click runs later on the event thread, so this thread is free to find the dialog it
		// opens.
		SwingUtilities.invokeLater(choose::doClick);
		UiTest.dialog("Index Locations").dispose();
		dialog.dispose();
	}
}
