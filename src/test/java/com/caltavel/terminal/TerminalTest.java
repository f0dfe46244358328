/*
 * Starts the Terminal against a temporary Caltavel home and scripts the callback prompts of its
 * registration and login services. Before each test, the system properties are saved, the
 * property-list cache is cleared and the home is set. After each test, the terminal is closed and
 * both are put back, so no test sees another's settings. profile() lays out a registered user on
 * disk. The tests then check the profile choice, a registration the server refuses and a password
 * login, through what the callbacks were asked and the loaded events received.
 */
package com.caltavel.terminal;

import static org.junit.Assert.*;

import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.event.ApplicationEvent;
import com.caltavel.event.ApplicationListener;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The terminal starts the program on a profile folder under a temporary Caltavel home: the
 * profile is chosen, its user logs in, and the application listeners are told.
 */
public class TerminalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Properties saved;
	private Terminal terminal;
	private final List<ApplicationEvent> loads = new ArrayList<ApplicationEvent>();
	private final List<String> asked = new ArrayList<String>();
	private final Person ann = UserFactory.createPerson("Ann", "Lee", "ann@mail.example");

	@Before
	public void home() {
		// A clone is needed because System.setProperties later replaces the whole set.
		saved = (Properties) System.getProperties().clone();
		// Cleared before and after each test, so property lists read under another home are not
		// reused.
		PropertyList.clearCache();
		System.setProperty(Env.CALTAVEL_HOME, new File(tmp.getRoot(), "Caltavel").getPath());
		terminal = new Terminal(new JConsole(JConsole.LINE));
		terminal.addApplicationListener(new ApplicationListener() {
			public void loaded(ApplicationEvent e) {
				loads.add(e);
			}
		});
	}

	@After
	public void restore() {
		terminal.close();
		System.setProperties(saved);
		PropertyList.clearCache();
	}

	/** Lays out a profile as a registration leaves it: folders, the user's id, the store. */
	private void profile(Person user) {
		// The environment is set up first, then the user's folders under the public id, which is
		// the e-mail address.
		Env.initialize(null, null);
		Env.initializeUser(user.getPublicID());
		Env.set(Env.USER_ID, user.getID());
		DefaultDataAccess da = new DefaultDataAccess(Env.get(Env.DATABASE_PATH));
		da.insert().user(user);
		// The store is closed here, and the terminal opens it itself on start.
		da.getPersistenceManager().close();
	}

	@Test
	public void startsOnTheChosenProfileAndOpensTheUsersHome() {
		profile(ann);
		terminal.getRegistrationService().setCallbackHandler(new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				ChoiceCallback choice = (ChoiceCallback) callbacks[0];
				// Records the first offered profile and chooses it; the only one is Ann's e-mail
				// address.
				asked.add(choice.getChoices()[0]);
				choice.setSelectedIndex(0);
			}
		});
		terminal.start();

		assertEquals("[ann@mail.example]", asked.toString());
		assertEquals(1, loads.size());
		// Exactly one loaded event, fired by the terminal.
		assertSame(terminal, loads.get(0).getSource());
		assertEquals(ann.getID(), terminal.getUserServices().getLocalUser().getID());
		Project home = (Project) terminal.getSelectedNode();
		assertEquals("Home", home.getTitle());
		Person stored = (Person) terminal.getDataServices().getDataAccess().select().user(ann.getID());
		// The first start creates the "Home" project and stores its id on the user.
		assertEquals(home.getID(), stored.getHomeID());
		assertNotNull(terminal.getNotifications());

		// started again, the profile keeps its home
		terminal.restart();
		assertEquals(2, loads.size());
		assertEquals(home.getID(), terminal.getSelectedNode().getID());
		// An unknown command is answered with text rather than an exception.
		assertEquals("Unknown command: fly", terminal.processCmd("fly"));
	}

	@Test
	public void anAccountTheServerDoesntKnowRegistersNoProfile() {
		terminal.getRegistrationService().setCallbackHandler(new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				if (callbacks[0] instanceof ConfirmationCallback) {
					asked.add("activation");
					((ConfirmationCallback) callbacks[0]).setSelectedIndex(ConfirmationCallback.NO);
					return;
				}
				asked.add("form");
				// the second time the user cancels the registration
				((TextInputCallback) callbacks[7]).setText(asked.size() == 1 ? "ACCOUNT-1" : null);
			}
		});
		terminal.start();

		// One form, the declined activation, then the cancelled second form; no profile is left
		// and nothing loads.
		assertEquals("[form, activation, form]", asked.toString());
		assertEquals(0, terminal.getProfiles().length);
		assertTrue(loads.isEmpty());
		assertNull(terminal.getSelectedNode());
	}

	@Test
	public void aUserWithAPasswordLogsInOnlyWithIt() {
		ann.setPassword("secret".getBytes());
		profile(ann);
		// No registration handler is set in this test; the profile is marked "default" in its UI
		// store.
		new PropertyList(new File(Env.get(Env.USER_HOME), Env.UISTORE_PLIST)).put("default", true);
		final String[] given = { "wrong" };
		terminal.getLoginService().setCallbackHandler(new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				if (callbacks[0] instanceof TextOutputCallback) {
					TextOutputCallback out = (TextOutputCallback) callbacks[0];
					asked.add(out.getMessageType() == TextOutputCallback.ERROR ? "error" : out.getMessage());
				} else {
					((PasswordCallback) callbacks[0]).setPassword(given[0].toCharArray());
				}
			}
		});
		terminal.start();
		// Each of three wrong passwords gives an error, then a message "101" follows and nothing
		// loads.
		assertEquals("[error, error, error, 101]", asked.toString());
		assertTrue(loads.isEmpty());

		asked.clear();
		given[0] = "secret";
		// reguser logs in again, and with "secret" it loads the profile after a message "100".
		assertEquals("Loaded the profile.", terminal.processCmd("reguser"));
		assertEquals("[100]", asked.toString());
		assertEquals(1, loads.size());
	}
}
