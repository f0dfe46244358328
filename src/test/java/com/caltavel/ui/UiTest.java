/*
 * Starts the whole program through a Terminal as the ui entry point would, then works on the real
 * Swing windows it opens. It runs on a fresh home under a temporary folder that holds one
 * registered user. start saves the system properties, lays out the home and database, writes the
 * presence data, installs the look and feel and starts the terminal on the event thread. stop
 * disposes every window, stops the two file watchers, closes the store and puts the properties
 * back. Tests find dialogs by polling with dialog and find components with the depth-first find.
 */
package com.caltavel.ui;

import static org.junit.Assert.*;

import com.caltavel.AddBuddyWizard;
import com.caltavel.comm.Comm;
import com.caltavel.comm.event.CommEvent;
import com.caltavel.controllers.InvitationController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.terminal.JConsole;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import com.garretor.jxta.presence.PresenceData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Predicate;

import javax.security.auth.callback.ChoiceCallback;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program as ui starts it, on a profile as a registration leaves it, with its network off: the
 * File menu opens the New Buddy Wizard; an invitation that arrives is shown to the user from the
 * start, accepting it makes the inviter a buddy, and the answer to the user's own invitation is shown.
 */
public class UiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A copy of the system properties from before start; stop puts it back so the settings made
	 * here do not reach other tests.
	 */
	private Properties saved;
	private final Person ann = UserFactory.createPerson("Ann", "Lee", "ann@mail.example");

	@Before
	public void start() throws Exception {
		// Cloned because System.getProperties returns the live object that the setProperty calls
		// below change.
		saved = (Properties) System.getProperties().clone();
		PropertyList.clearCache();
		System.setProperty(Env.CALTAVEL_HOME, new File(tmp.getRoot(), "Caltavel").getPath());
		System.setProperty("sn", "false");
		System.setProperty("testing", "true");
		Env.initialize(null, null);
		Env.initializeUser(ann.getPublicID());
		Env.set(Env.USER_ID, ann.getID());
		// Ann is stored before the terminal starts, and the persistence manager is closed before
		// the terminal opens the same database.
		DefaultDataAccess da = new DefaultDataAccess(Env.get(Env.DATABASE_PATH));
		da.insert().user(ann);
		da.getPersistenceManager().close();
		PresenceData signUp = new PresenceData();
		signUp.setEmail(ann.getPublicID());
		signUp.setName(ann.getFormattedName());
		// The presence file gets a single presence= line holding the data's string form, at the
		// path Env gives for the presence data.
		Files.write(new File(Env.get(Env.JXTA_PRESENCE_DATA)).toPath(), ("presence=" + signUp).getBytes("UTF-8"));
		UIManager.setLookAndFeel("com.caltavel.ui.swing.CaltavelLookAndFeel");
		// as ui.startApplication starts it, the profile chosen
		ui.terminal = new Terminal(new JConsole(JConsole.LINE));
		ui.terminal.addApplicationListener(new ui.CaltavelApplicationLoadController());
		// The registration service's choice is answered without a dialog by picking index 0; the
		// handler takes the first callback to be a ChoiceCallback.
		ui.terminal.getRegistrationService().setCallbackHandler(callbacks -> ((ChoiceCallback) callbacks[0]).setSelectedIndex(0));
		// invokeAndWait returns only once start has run on the event thread, so the frame exists
		// before any test looks for it.
		SwingUtilities.invokeAndWait(() -> ui.terminal.start());
	}

	@After
	public void stop() {
		// Windows a test left open, dialogs included, are disposed so the next test finds only its
		// own.
		for (Window w : Window.getWindows())
			w.dispose();
		ui.terminal.getComponents().getGlobalFileWatcher().stop();
		ui.terminal.getComponents().getOpenedFileWatcher().stop();
		ui.terminal.getDataServices().getDataAccess().getPersistenceManager().close();
		System.setProperties(saved);
		PropertyList.clearCache();
	}

	@Test
	public void theFileMenuOpensTheNewBuddyWizard() throws Exception {
		Menu file = ui.getFrame().getMenuBar().getMenu(0);
		MenuItem wizard = null;
		for (int i = 0; i < file.getItemCount(); i++) {
			// Items are matched by label; if two matched, the last one would be used.
			if ("New Buddy Wizard...".equals(file.getItem(i).getLabel()))
				wizard = file.getItem(i);
		}
		assertNotNull("the wizard's item is in the File menu", wizard);
		ActionListener open = wizard.getActionListeners()[0];
		// The listener is run later on the event thread, which leaves the test thread free to poll
		// for the wizard while the listener runs.
		SwingUtilities.invokeLater(() -> open.actionPerformed(null));
		// The wizard's dialog has an empty title, and find looks inside it for the AddBuddyWizard
		// component.
		assertNotNull(find(dialog(""), AddBuddyWizard.class::isInstance));
	}

	@Test
	public void anInvitationThatArrivesIsShownAndAnAnswerToo() throws Exception {
		InvitationController invitations = ui.terminal.getMessaging().getInvitationController();
		Person me = (Person) ui.terminal.getUserServices().getLocalUser();
		Person bob = UserFactory.createPerson("Bob", "Baker", "bob@mail.example");
		// as Messaging hands on what the network took in, on a thread of its own
		new Thread(() -> invitations.received(InvitationFactory.createInvitation(bob, me))).start();
		// Polls until the pending-invitations dialog shows, then finds its Accept button by its
		// text.
		AbstractButton accept = (AbstractButton) find(dialog("The following invitations that were sent to other Caltavel users have not yet been acted upon."),
				b -> b instanceof AbstractButton && "Accept".equals(((AbstractButton) b).getText()));
		// The click runs on the event thread and the test waits for it, so the Congratulations
		// dialog can be looked for next.
		SwingUtilities.invokeAndWait(() -> accept.doClick());
		// Disposing the dialog closes it without waiting for a user's answer.
		dialog("Congratulations").dispose();
		// Bob is read back from the store to check that accepting made him a buddy.
		assertTrue(((Person) ui.terminal.getDataServices().getDataAccess().select().user(bob.getID())).isBuddy());

		Invitation mine = InvitationFactory.createInvitation(me, UserFactory.createPerson("Cy", "Dale", "cy@mail.example"));
		// The answer is set before answered is called, so the report says accepted; the call again
		// comes from a thread of its own.
		invitations.setAnswer(mine, Invitation.ACCEPTED);
		new Thread(() -> invitations.answered(mine)).start();
		// The text shown is the message of the option pane inside the Invitation Answered dialog.
		String shown = (String) ((JOptionPane) find(dialog("Invitation Answered"), JOptionPane.class::isInstance)).getMessage();
		assertTrue(shown, shown.startsWith("Cy Dale has accepted your invitation"));
	}

	@Test
	public void theEmailProgressClosesWhenSendingEndsBeforeItShows() throws Exception {
		Comm email = ui.terminal.getMessaging().getEmailComm();
		// as the e-mail thread reports a message that went out at once
		email.fireCommEvent(new CommEvent(email, CommEvent.SENDING));
		email.fireCommEvent(new CommEvent(email, CommEvent.FINISHED_SENDING));
		// After a second, an empty task is run on the event thread and waited for. Every event
		// queued before it has then been handled when the windows are checked.
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> { });
		for (Window w : Window.getWindows())
			assertFalse("the progress dialog is closed", w.isShowing() && w instanceof Dialog && "Email Updates".equals(((Dialog) w).getTitle()));
	}

	/** The dialog of this title once it shows. */
	public static Dialog dialog(String title) throws Exception {
		// Checks the showing dialogs up to 100 times, 100 ms apart, so it waits about ten seconds
		// before failing. It returns the first showing dialog whose title matches exactly.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
					return (Dialog) w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog \"" + title + "\"");
	}

	/** The first component, c or within it, that is wanted. */
	public static Component find(Component c, Predicate<Component> wanted) {
		// Searches depth first: c itself is tested before its children, and the children in their
		// container's order. It returns null when nothing matches, and a component that is not a
		// Container has no children.
		if (wanted.test(c))
			return c;
		Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < children.length; i++) {
			Component found = find(children[i], wanted);
			if (found != null)
				return found;
		}
		return null;
	}
}
