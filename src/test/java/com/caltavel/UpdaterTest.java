package com.caltavel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.caltavel.util.PropertyList;
import com.caltavel.util.VersionManifest;
import com.caltavel.version.VersionDownloader;
import com.caltavel.version.VersionInfo;
import com.sun.net.httpserver.HttpServer;

/**
 * The update tools against an HTTP server on 127.0.0.1 that serves files the test writes.
 */
public class UpdaterTest {

	/**
	 * A new folder for each test; www, the settings, the release and the download folders all live
	 * under it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File www;
	private String base;

	@Before
	public void startServer() throws Exception {
		www = tmp.newFolder("www");
		// Port 0 lets the system choose a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved against www, so /9_9/manifest.xml is answered from
			// www/9_9/manifest.xml.
			File f = new File(www, exchange.getRequestURI().getPath());
			if (f.isFile()) {
				byte[] body = Files.readAllBytes(f.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		// Read after start, because the port is only known once the server is bound.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Files.write truncates an existing file, so the tests also use this to replace content the
	 * server already serves.
	 */
	private File write(File dir, String name, String content) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/**
	 * The jar or class folder the class was loaded from, so the child loader finds the same code.
	 */
	private static URL codeOf(Class c) throws Exception {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	/** Runs Updater.main in a class loader that reads its settings from dir first, and returns what it printed. */
	private String runUpdater(File settings, String... args) throws Exception {
		// The settings folder comes first, so a properties.plist in it is found before one beside
		// Updater's classes. With the platform loader as parent, Updater and its libraries are
		// loaded anew, and static state from the test's own loader does not carry into this run.
		URL[] urls = { settings.toURI().toURL(), codeOf(Updater.class), codeOf(VersionInfo.class), codeOf(PropertyList.class),
				codeOf(org.jdom.Document.class), codeOf(org.apache.log4j.Logger.class) };
		PrintStream saved = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			// Output is captured only while main runs; finally puts the old stream back even if
			// main throws.
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			Method main = loader.loadClass(Updater.class.getName()).getMethod("main", String[].class);
			// The cast to Object passes args as the single String[] parameter instead of spreading
			// it as varargs.
			main.invoke(null, (Object) args);
		} finally {
			System.setOut(saved);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void versionCheckPrintsTheManifestOfTheNextVersion() throws Exception {
		String local = new VersionInfo().getVersion();
		// Two entries: the first starts from 0.1, the second from the local version, and only the
		// second's manifest is expected in the output.
		write(www, "updates.plist", "<plist version=\"1.0\"><dict><key>updates</key><array>"
				+ "<dict><key>from</key><string>0.1</string><key>to</key><string>0.2</string>"
				+ "<key>manifest</key><string>" + base + "/0_2/manifest.xml</string></dict>"
				+ "<dict><key>from</key><string>" + local + "</string><key>to</key><string>9.9</string>"
				+ "<key>manifest</key><string>" + base + "/9_9/manifest.xml</string></dict>"
				+ "</array></dict></plist>");
		File settings = tmp.newFolder("settings");
		// Lands at settings/com/caltavel/version/properties.plist, the resource that points the
		// updater at the served list.
		write(new File(settings, "com/caltavel/version"), "properties.plist",
				"<plist version=\"1.0\"><dict><key>url</key><string>" + base + "/updates.plist</string></dict></plist>");

		String printed = runUpdater(settings, "-vc");
		// The printed text is the failure message, so a failure shows what Updater wrote.
		assertTrue(printed, printed.contains("hasNewVersion:true\nmanifest:" + base + "/9_9/manifest.xml\n"));

		// With an empty updates array the check reports no new version and a blank manifest.
		write(www, "updates.plist", "<plist version=\"1.0\"><dict><key>updates</key><array/></dict></plist>");
		printed = runUpdater(settings, "-vc");
		assertTrue(printed, printed.contains("hasNewVersion:false\nmanifest:\n"));
	}

	/** Publishes version 9.9 with VersionManifest as its maker would, under www/9_9. */
	private String publish() throws Exception {
		File src = tmp.newFolder("release");
		// Version 9.9, build 99, published under base; the returned URL expects the manifest at
		// www/9_9/manifest.xml.
		VersionManifest manifest = new VersionManifest("9.9", "99", base);
		manifest.addJar(write(src, "app.jar", "new program"));
		manifest.addNotes(write(src, "notes.txt", "what changed"));
		manifest.createManifest(www);
		return base + "/9_9/manifest.xml";
	}

	@Test
	public void downloadKeepsEveryListedFileAndMarksTheUpdate() throws Exception {
		String manifestUrl = publish();
		File updates = new File(tmp.getRoot(), "Updates");
		// Called directly in the test's own loader; -vds takes the manifest URL and the download
		// folder.
		Updater.main(new String[] { "-vds", manifestUrl, updates.getPath() });
		assertEquals("new program", new String(Files.readAllBytes(new File(updates, "app.jar").toPath()), "UTF-8"));
		assertEquals("what changed", new String(Files.readAllBytes(new File(updates, "notes.txt").toPath()), "UTF-8"));
		// The .update file marks a finished download.
		assertTrue(new File(updates, ".update").exists());

		// A second download into another folder, so the getters can be checked against the
		// manifest.
		VersionDownloader vd = new VersionDownloader(manifestUrl, new File(tmp.getRoot(), "Again").getPath());
		assertTrue(vd.downloadFiles());
		assertEquals("9.9", vd.getVersionNumber());
		assertEquals("99", vd.getVersionBuild());
		assertEquals("notes.txt", vd.getVersionNotesFileName());
	}

	@Test
	public void aFileWhoseChecksumDiffersIsNotKept() throws Exception {
		String manifestUrl = publish();
		// Overwrites the served jar after the manifest recorded its checksum, so the download no
		// longer matches.
		write(new File(www, "9_9"), "app.jar", "tampered");
		File updates = new File(tmp.getRoot(), "Updates");
		VersionDownloader vd = new VersionDownloader(manifestUrl, updates.getPath());
		assertFalse(vd.downloadFiles());
		assertFalse(new File(updates, "app.jar").exists());
		assertFalse(new File(updates, ".update").exists());
	}

	@Test
	public void downloaderSettingsAreWrittenAndReadBack() throws Exception {
		// user.dir is redirected to a temporary home, because the settings file is expected there,
		// and it is restored in finally.
		String userDir = System.getProperty("user.dir");
		File home = tmp.newFolder("home");
		System.setProperty("user.dir", home.getPath());
		try {
			// Empty settings folders, so no properties.plist overrides the defaults; -svdp stores
			// the manifest URL and the download folder.
			runUpdater(tmp.newFolder("none"), "-svdp", base + "/9_9/manifest.xml", "/x/Updates");
			// -ufl prints only the stored download folder.
			assertEquals("download-directory:/x/Updates\n", runUpdater(tmp.newFolder("none2"), "-ufl"));
			assertEquals(base + "/9_9/manifest.xml",
					new PropertyList(new File(home, "version_update_properties.xml")).get("manifest-url", ""));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
