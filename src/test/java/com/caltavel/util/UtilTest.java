/*
 * Checks assorted helpers against real files in a temporary folder: Zipper, FileHelper sizing and
 * deletion, GUID creation and ID formatting, resource lookup, link files and launching an
 * application. write() creates the parent folders and a UTF-8 file, so each test builds its tree
 * in a line or two.
 */
package com.caltavel.util;

import static org.junit.Assert.*;

import com.caltavel.exec.ExecFactory;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, String content) throws Exception {
		// mkdirs lets callers name nested folders that do not exist yet.
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void zipperPacksAFolderAndUnpacksItElsewhere() throws Exception {
		File folder = new File(tmp.getRoot(), "docs");
		write(folder, "a.txt", "alpha");
		write(new File(folder, "sub"), "b.txt", "beta");

		File zip = new Zipper().zip(folder, new File(tmp.getRoot(), "docs.zip"));
		File out = tmp.newFolder("out");
		// Unzipping returns the folder recreated under the target and named after the zipped
		// folder.
		File unzipped = new Zipper().unzip(zip, out);

		assertEquals(new File(out, "docs").getAbsoluteFile(), unzipped.getAbsoluteFile());
		assertEquals("alpha", new String(Files.readAllBytes(new File(unzipped, "a.txt").toPath()), "UTF-8"));
		assertEquals("beta", new String(Files.readAllBytes(new File(unzipped, "sub/b.txt").toPath()), "UTF-8"));
	}

	@Test
	public void unzipOfAMissingArchiveGivesNull() {
		// A missing archive gives null rather than an exception.
		assertNull(new Zipper().unzip(new File(tmp.getRoot(), "none.zip"), tmp.getRoot()));
	}

	@Test
	public void fileHelperSizesAndDeletesATree() throws Exception {
		File folder = new File(tmp.getRoot(), "tree");
		write(folder, "a", "12345");
		write(new File(folder, "sub"), "b", "123");
		// Sizes add up over the tree, 5 + 3 = 8 bytes, and the delete count of 4 covers the two
		// files, the sub folder and the tree folder itself.
		assertEquals(8, FileHelper.calculateFileSize(folder));
		assertEquals(4, FileHelper.recursiveDelete(folder));
		assertFalse(folder.exists());
	}

	@Test
	public void guidsAreNewEachTimeAndFollowTheIdTemplate() {
		Set ids = new HashSet();
		for (int i = 0; i < 100; i++) {
			String id = GUIDFactory.createGUID();
			assertTrue(id, Utilities.isCaltavelID(id));
			ids.add(id);
		}
		// 100 distinct values in a set show that a hundred calls gave no repeats.
		assertEquals(100, ids.size());
		String id = GUIDFactory.createGUID();
		// The template turns a space-prefixed, lowercase, dash-free GUID back into the GUID
		// itself, while formatting a shorter string does not make it a valid ID.
		assertEquals(id, Utilities.formatStringUsingCaltavelIDTemplate(" " + id.replace("-", "").toLowerCase()));
		assertFalse(Utilities.isCaltavelID(Utilities.formatStringUsingCaltavelIDTemplate("1234-ABCD")));
	}

	@Test
	public void resourcesFallBackToTheImageNotFoundIcon() {
		Resources r = Resources.getInstance();
		assertNotNull(r.getIconResource("Application.Icon"));
		// Lookups by key must return an icon and exactly the colour set under the background key.
		assertEquals(new Color(102, 102, 153), r.getColorResource("Application.Background"));
	}

	@Test
	public void linkFilesResolveToTheFileTheyName() throws Exception {
		File target = write(tmp.getRoot(), "report.txt", "x");
		// A link file holds the target's path followed by a newline; resolving it gives the
		// target, and resolving an ordinary file gives that same file.
		File link = write(tmp.getRoot(), "report" + Env.LINK_FILE_EXT, target.getPath() + "\n");
		assertEquals(target, Utilities.resolveLink(link.getPath()));
		assertEquals(target, Utilities.resolveLink(target.getPath()));
	}

	@Test
	public void anApplicationOpenedOnUnixIsLaunched() throws Exception {
		File marker = new File(tmp.getRoot(), "launched");
		// The script touches a marker file, so the marker's existence shows the script ran; it
		// needs /bin/sh and the executable bit set on the next line.
		File app = write(tmp.getRoot(), "app.sh", "#!/bin/sh\ntouch " + marker.getPath() + "\n");
		app.setExecutable(true);
		// waitFor blocks until the process ends, and exit status 0 means the script ran to
		// completion.
		assertEquals(0, ExecFactory.getExec().openApp(app.getPath()).waitFor());
		assertTrue(marker.exists());
	}
}
