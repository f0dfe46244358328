/*
 * Checks the presence data a peer announces and stores, and the dialog that edits it. AppConfig
 * reads a properties file named by the JXTA_PRESENCE_DATA system property, so each test writes its
 * file and sets that property before constructing AppConfig. The advertisement is sent out as an
 * XML document and parsed back. The dialog tests find their fields and buttons with collect, which
 * walks the component tree in order. The sign-up test runs CancelSignup in a child JVM so that its
 * dialog and its file handling stay apart from this process.
 */
package com.garretor.jxta.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garretor.jxta.config.AppConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Presence data: the form a peer announces and stores, and the dialog that edits it.
 */
public class PresenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void presenceDataComesBackFromThePresenceFile() throws Exception {
		PresenceData data = new PresenceData();
		data.setEmail("ann@example.org");
		// Ampersand, equals sign, quotes, a line break, a non-ASCII letter, percent and backslash
		// all have to survive toString and reading back by AppConfig.
		data.setName("Ann & Bob = \"us\"");
		data.setCity("Zürich\nOld town");
		data.setOther("50% \\ more");
		data.setStatus("Online");
		data.setPeerID("urn:jxta:uuid-59616261646162614A78746150325033");
		// one line, as the bulk announcement separates peers by new lines
		assertEquals(-1, data.toString().indexOf('\n'));

		File file = tmp.newFile("peer.properties");
		System.setProperty("JXTA_PRESENCE_DATA", file.getPath());
		FileOutputStream out = new FileOutputStream(file);
		// The whole PresenceData string is the value of a single presence key in the properties
		// file.
		out.write(("presence=" + data).getBytes());
		out.close();
		PresenceData read = new AppConfig().getPresenceData();

		assertEquals(data.getEmail(), read.getEmail());
		assertEquals(data.getName(), read.getName());
		assertEquals(data.getCity(), read.getCity());
		assertEquals(data.getOther(), read.getOther());
		assertEquals(data.getStatus(), read.getStatus());
		assertEquals(data.getPeerID(), read.getPeerID());
		// A field that was never set reads back as null, not as an empty string.
		assertEquals(null, read.getZip());
	}

	@Test
	public void presenceAdvertisementReadsBackFromItsDocument() throws Exception {
		// registers the advertisement type, as loading the class does
		String type = PresenceAdv.getAdvertisementType();
		PresenceAdv adv = (PresenceAdv) AdvertisementFactory.newAdvertisement(type);
		String peerID = IDFactory.newPeerID(PeerGroupID.defaultNetPeerGroupID).toString();
		adv.setPeerID(peerID);
		adv.setEmail("ann@example.org");
		adv.setName("Ann");
		adv.setOther("desk");
		String text = adv.getDocument(MimeMediaType.XMLUTF8).toString();

		PresenceAdv read = (PresenceAdv) AdvertisementFactory.newAdvertisement(MimeMediaType.XMLUTF8, new StringReader(text));
		assertEquals(peerID, read.getPeerID());
		assertEquals("ann@example.org", read.getEmail());
		assertEquals("Ann", read.getName());
		assertEquals("desk", read.getOther());
		// The advertisement's ID is the peer ID it was given.
		assertEquals(peerID, read.getID().toString());
		assertEquals(adv, read);
	}

	@Test
	public void theDialogEditsThePresenceData() throws Exception {
		// The dialog needs a real display, so the test is skipped on headless machines.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		PresenceData data = new PresenceData();
		data.setEmail("ann@example.org");
		data.setName("Ann");
		PresenceDataJDialog dialog = new PresenceDataJDialog(null, data);
		List fields = new ArrayList();
		List buttons = new ArrayList();
		collect(dialog.getContentPane(), fields, buttons);
		// collect keeps the component order, so the first text field is the name and the second is
		// the e-mail, and the first button is the one that accepts.
		JTextField name = (JTextField) fields.get(0);
		JTextField email = (JTextField) fields.get(1);
		assertEquals("Ann", name.getText());

		// too short an e-mail is refused
		email.setText("a@b.c");
		((AbstractButton) buttons.get(0)).doClick();
		assertFalse(dialog.isOk());

		// The padding around both values is trimmed when accepted, and the edits are written into
		// the very object passed to the constructor.
		email.setText(" ann@example.net ");
		name.setText("Ann Smith ");
		((AbstractButton) buttons.get(0)).doClick();
		assertTrue(dialog.isOk());
		assertSame(data, dialog.getData());
		assertEquals("ann@example.net", data.getEmail());
		assertEquals("Ann Smith", data.getName());
		dialog.dispose();
	}

	@Test
	public void aProfileLoadedAfterAnotherReadsItsOwnPresenceFile() throws Exception {
		String[] emails = { "ann@example.org", "bob@example.org" };
		// Each pass points the property at a new file before building a new AppConfig, so an
		// AppConfig must not reuse data read by an earlier one.
		for (int i = 0; i < emails.length; i++) {
			File file = tmp.newFile(emails[i]);
			System.setProperty("JXTA_PRESENCE_DATA", file.getPath());
			FileOutputStream out = new FileOutputStream(file);
			out.write(("presence=email=" + emails[i]).getBytes());
			out.close();
			assertEquals(emails[i], new AppConfig().getPresenceData().getEmail());
		}
	}

	@Test
	public void aCancelledSignupLeavesNoPresenceFileSoTheNextStartAsksAgain() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File file = new File(tmp.getRoot(), "peer.properties");
		// The child JVM uses the surefire class path when set, otherwise this JVM's class path,
		// and points the property at a file that does not exist yet.
		Process signup = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-DJXTA_PRESENCE_DATA=" + file,
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), CancelSignup.class.getName()).start();
		boolean ended = signup.waitFor(60, TimeUnit.SECONDS);
		// destroy ends the child if it is still running after the wait. The asserts then require
		// that it ended on its own and wrote no file.
		signup.destroy();
		assertTrue(ended);
		assertFalse(file.exists());
	}

	/** A first start whose user cancels the sign-up dialog. */
	public static class CancelSignup {
		public static void main(String[] args) {
			// Every 500 ms the timer clicks the second button of any showing presence dialog, the
			// one that cancels.
			new Timer(500, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Window[] windows = Window.getWindows();
					for (int i = 0; i < windows.length; i++) {
						if (windows[i] instanceof PresenceDataJDialog && windows[i].isShowing()) {
							List buttons = new ArrayList();
							collect(((PresenceDataJDialog) windows[i]).getContentPane(), new ArrayList(), buttons);
							((AbstractButton) buttons.get(1)).doClick();
						}
					}
				}
			}).start();
			// With no presence file, constructing AppConfig brings up the sign-up dialog that the
			// timer cancels.
			new AppConfig();
		}
	}

	/**
	 * Depth-first walk that adds text fields and buttons to the lists in component order and does
	 * not look inside them, recursing only into other containers.
	 */
	private static void collect(Container container, List fields, List buttons) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof JTextField) {
				fields.add(components[i]);
			} else if (components[i] instanceof AbstractButton) {
				buttons.add(components[i]);
			} else if (components[i] instanceof Container) {
				collect((Container) components[i], fields, buttons);
			}
		}
	}
}
