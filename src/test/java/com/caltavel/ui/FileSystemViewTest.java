/*
 * Tests FileSystemView on real folders made in a temporary folder. The root column's JList is
 * found by searching the view's components. buildRoot and setRoot run on the event thread through
 * invokeAndWait, so the model reads after it returns see their results. The cases are a root that
 * changes while an item is selected, an empty folder, a folder whose listing fails and the size
 * shown for a file.
 */
package com.caltavel.ui;

import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The column browser of folders.
 */
public class FileSystemViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the named folder with an empty file for each of the given names.
	 */
	private File folder(String name, String... files) throws Exception {
		File dir = tmp.newFolder(name);
		for (String f : files) new File(dir, f).createNewFile();
		return dir;
	}

	// the root is built again, and then set, while an item of the root column is selected
	@Test
	public void theRootChangesWhileAnItemIsSelected() throws Exception {
		final File docs = folder("docs", "a.txt", "b.txt"), music = folder("music", "c.txt", "d.txt");
		final FileSystemView view = new FileSystemView();
		// The list is found before any root is built, so the test reads the same JList that
		// buildRoot fills.
		final JList root = (JList) UiTest.find(view, c -> c instanceof JList);
		SwingUtilities.invokeAndWait(() -> {
			view.buildRoot(new File[] { docs });
			// Index 1 is the second file of the folder, so an item is still selected when the root
			// is rebuilt and then set.
			root.setSelectedIndex(1);
			view.buildRoot(new File[] { music });
			root.setSelectedIndex(1);
			view.setRoot(new File[] { docs, music, tmp.getRoot() });
		});
		// setRoot with three folders leaves three entries, and no file stays selected from before.
		assertEquals(3, root.getModel().getSize());
		assertEquals(0, view.getSelectedFiles().length);
	}

	@Test
	public void theRootIsBuiltFromAnEmptyFolder() throws Exception {
		final File empty = folder("empty");
		final FileSystemView view = new FileSystemView();
		final JList root = (JList) UiTest.find(view, c -> c instanceof JList);
		SwingUtilities.invokeAndWait(() -> view.buildRoot(new File[] { empty }));
		// An empty folder gives an empty root column, not an error.
		assertEquals(0, root.getModel().getSize());
	}

	@Test
	public void aFileShowsItsSizeInKilobytes() throws Exception {
		File report = new File(folder("docs"), "report.bin");
		// 10240 bytes is 10 × 1024, which the property view shows as "10 KB".
		java.nio.file.Files.write(report.toPath(), new byte[10240]);
		assertNotNull(UiTest.find(new FileSystemView().createFilePropertyView(report),
				c -> c instanceof javax.swing.JTextArea && "10 KB".equals(((javax.swing.JTextArea) c).getText())));
	}

	// the root is built from two folders, and the second one's listing can't be read
	@Test
	public void theRootIsBuiltFromAFolderThatCannotBeListed() throws Exception {
		// The anonymous subclass returns null from listFiles with a filter, as a listing that
		// cannot be read does; the root then holds only the one file from docs.
		final File docs = folder("docs", "a.txt"), locked = new File(folder("locked", "b.txt").getPath()) {
			public File[] listFiles(java.io.FilenameFilter filter) { return null; }
		};
		final FileSystemView view = new FileSystemView();
		final JList root = (JList) UiTest.find(view, c -> c instanceof JList);
		SwingUtilities.invokeAndWait(() -> view.buildRoot(new File[] { docs, locked }));
		assertEquals(1, root.getModel().getSize());
	}
}
