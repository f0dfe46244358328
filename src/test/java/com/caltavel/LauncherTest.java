/*
 * Calls the launcher's main with the library folder, the updates folder and the main class passed
 * as key=value arguments. It then checks whether a jar in the updates folder replaced the
 * library's copy. With an ".update" marker present, the jar is replaced and the updates folder is
 * gone. Without the marker, both files stay where they are. A plain argument with no equals sign
 * reaches the started class.
 */
package com.caltavel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Stands for the program's main class: the launcher starts it after the update step. */
	public static class Started {
		/**
		 * Static so the test can read what the launcher passed, and reset to null before each
		 * launch so a stale value cannot satisfy the check.
		 */
		static String[] args;
		public static void main(String[] a) { args = a; }
	}

	/**
	 * Creates the folder first with mkdirs, which is also how the updates folder comes to exist in
	 * each test.
	 */
	private File write(File dir, String name, String content) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	private void launch(File lib, File updates) throws Exception {
		Started.args = null;
		Launcher.main(new String[] { "com.caltavel.library.path=" + lib, "com.caltavel.updates.path=" + updates,
				"main-class=" + Started.class.getName() });
		// An empty task waited on the event thread lets anything the launcher queued there finish
		// before Started.args is checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertNotNull("the main class was started", Started.args);
	}

	@Test
	public void markedUpdateReplacesTheJarAndEmptiesUpdates() throws Exception {
		// The updates folder is only a path here, and write creates it when the first file goes
		// in.
		File lib = tmp.newFolder("lib"), updates = new File(tmp.getRoot(), "Updates");
		File jar = write(lib, "app.jar", "old");
		write(updates, "app.jar", "new");
		write(updates, ".update", "");
		launch(lib, updates);
		assertEquals("new", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
		assertFalse(updates.exists());
	}

	@Test
	public void withoutMarkerNothingMoves() throws Exception {
		File lib = tmp.newFolder("lib"), updates = new File(tmp.getRoot(), "Updates");
		File jar = write(lib, "app.jar", "old");
		write(updates, "app.jar", "new");
		launch(lib, updates);
		assertEquals("old", new String(Files.readAllBytes(jar.toPath()), "UTF-8"));
		assertTrue(new File(updates, "app.jar").exists());
	}

	@Test
	public void anArgumentWithoutEqualsSignIsPassedOn() throws Exception {
		File lib = tmp.newFolder("lib"), updates = new File(tmp.getRoot(), "Updates");
		Started.args = null;
		Launcher.main(new String[] { "com.caltavel.library.path=" + lib, "com.caltavel.updates.path=" + updates,
				"main-class=" + Started.class.getName(), "plan.kmap" });
		SwingUtilities.invokeAndWait(() -> { });
		// The plain argument is expected at index 3, after the three key=value arguments given
		// before it.
		assertEquals("plan.kmap", Started.args[3]);
	}
}
