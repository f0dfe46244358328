package com.caltavel.terminal;

import com.caltavel.Application;
import com.caltavel.Components;
import com.caltavel.DataServices;
import com.caltavel.Messaging;
import com.caltavel.Network;
import com.caltavel.Notifications;
import com.caltavel.ShutdownService;
import com.caltavel.UserServices;
import com.caltavel.comm.Comm;
import com.caltavel.comm.CommFactory;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.event.ApplicationEvent;
import com.caltavel.event.ApplicationListener;
import com.caltavel.message.MessageManager;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.MessageQueueFactory;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;

import org.apache.log4j.Logger;

/**
 * The running program without its windows. start() picks the user's profile (a folder under the
 * users' home: the default one, else the one the user chooses, else a new one registered with an
 * account id the account server knows), logs the user in, opens the profile's store and tells
 * the application listeners that the program has loaded. Its commands ("network start",
 * "network stop", "reguser", "help") come from the console and from the program.
 */
public class Terminal implements Application {

	private static transient Logger LOG = Logger.getLogger(Terminal.class);

	/** The login's answer when the user is logged in, and when the user gave up. */
	public static final int LOGGED_IN = 100;
	/**
	 * Both are sent through the login service as text, "100" or "101".
	 */
	public static final int LOGIN_FAILED = 101;

	private static final int LOGIN_ATTEMPTS = 3;

	/* the settings of one profile, cleared before another is loaded */
	private static final String[] USER_KEYS = { Env.USER_HOME, Env.LIBRARY_HOME, Env.PREFERENCES_HOME, Env.JXTA_HOME_DIR,
			Env.JXTA_HOME, Env.JXTA_PRESENCE_HOME, Env.DATA_HOME, Env.PEERS_HOME, Env.DOCUMENTS_HOME, Env.TEMP_HOME,
			Env.SEARCH_HOME, Env.SEARCH_INDEX, Env.DATABASE_PATH, Env.JXTA_PRESENCE_DATA, Env.USER_ID, Env.PUBLIC_ID };

	private final JConsole console;
	/**
	 * No store until a profile is opened; openProfile sets the data access.
	 */
	private final DataServices dataServices = new DataServices(null, null);
	private final UserServices userServices = new UserServices(dataServices);
	private final ShutdownService shutdownService = new ShutdownService();
	private final CallbackService registrationService = new CallbackService();
	private final CallbackService loginService = new CallbackService();
	private final Network network;
	private final Messaging messaging;
	private final Vector applicationListeners = new Vector();
	private Notifications notifications;
	private Components components;
	private DataAccess dataAccess;
	private Concept selectedNode;

	public Terminal(JConsole console) {
		this.console = console;
		console.setTerminal(this);
		// One queue is shared by the comm and the message manager, and the manager hears the
		// comm's events.
		Comm comm = CommFactory.createComm(Comm.JXTA);
		MessageManager messageManager = new MessageManager();
		MessageQueue queue = MessageQueueFactory.createMessageQueue();
		comm.addMessageQueue(queue);
		messageManager.addMessageQueue(queue);
		comm.addCommEventListener(messageManager);
		network = new Network(comm);
		messaging = new Messaging(dataServices, comm, messageManager, CommFactory.createComm(Comm.EMAIL));
	}

	// ------------------------------------------------------------------ start

	/** Loads a profile and tells the application listeners. */
	public void start() {
		// Env must be set up first: getProfiles reads USERS_HOME from it.
		Env.initialize(null, null);
		loadProfile();
	}

	/** Closes the loaded profile and starts again, from the choice of a profile. */
	public void restart() {
		// The network stops and the store closes before another profile is opened.
		close();
		start();
	}

	/**
	 * Picks the profile, logs its user in and loads it.
	 *
	 * @return false when no profile was loaded (the registration was cancelled or refused, or the
	 *         login failed)
	 */
	protected boolean loadProfile() {
		String profile = chooseProfile();
		if (profile == null) {
			return false;
		}
		// The profile is opened first because USER_ID and the user both come from its settings and
		// store.
		openProfile(profile);
		User user = userServices.getUser(Env.get(Env.USER_ID));
		if (user == null) {
			// Reported through the login service; with no handler set, nothing is shown.
			loginService.message(TextOutputCallback.ERROR, "The profile " + profile + " holds no user.");
			close();
			return false;
		}
		if (!login(user)) {
			close();
			return false;
		}
		load(user);
		return true;
	}

	/** The folders of the users' home that hold a profile. */
	public String[] getProfiles() {
		// listFiles gives null when the folder is missing or unreadable; the loop guard then
		// yields no profiles.
		File[] files = new File(Env.get(Env.USERS_HOME)).listFiles();
		List names = new ArrayList();
		for (int i = 0; files != null && i < files.length; i++) {
			// Only folders holding the UI store's property list count as profiles.
			if (new File(files[i], Env.UISTORE_PLIST).isFile()) {
				names.add(files[i].getName());
			}
		}
		String[] profiles = (String[]) names.toArray(new String[names.size()]);
		// Sorted, so the choice list and the search for a default have a fixed order.
		Arrays.sort(profiles);
		return profiles;
	}

	/**
	 * The default profile, else the one the user picks; a new profile is registered when there is
	 * none or the user asks for a new one.
	 *
	 * @return the profile's folder name, or null
	 */
	protected String chooseProfile() {
		String[] profiles = getProfiles();
		for (int i = 0; i < profiles.length; i++) {
			File plist = new File(new File(Env.get(Env.USERS_HOME), profiles[i]), Env.UISTORE_PLIST);
			// The first profile, in sorted order, whose settings mark it "default" is taken
			// without asking.
			if (new PropertyList(plist).get("default", false)) {
				return profiles[i];
			}
		}
		if (profiles.length > 0) {
			ChoiceCallback choice = new ChoiceCallback("Select A Profile", profiles, 0, false);
			registrationService.handle(new Callback[] { choice });
			int[] selected = choice.getSelectedIndexes();
			// With no handler, or an answer out of range, nothing is picked and a new profile is
			// registered.
			if (selected != null && selected.length > 0 && selected[0] >= 0 && selected[0] < profiles.length) {
				return profiles[selected[0]];
			}
		}
		return register();
	}

	/**
	 * Asks for the account id of a new profile; the account server must hold the account. When it
	 * doesn't, the user may try again or quit.
	 *
	 * @return the new profile's folder name, or null
	 */
	protected String register() {
		// Repeats until an id is accepted, the id is left blank, or the user quits.
		while (true) {
			TextInputCallback accountID = new TextInputCallback("Account ID: ");
			Callback[] callbacks = new Callback[] { new TextOutputCallback(TextOutputCallback.INFORMATION, "Welcome to Caltavel Registration"),
					new TextOutputCallback(TextOutputCallback.INFORMATION, "Since this is your first time we are going to need some basic information to get started"),
					new TextInputCallback("Name: "), new TextInputCallback("Email: "), new PasswordCallback("Password: ", false),
					new TextInputCallback("Auto login: "), new TextInputCallback("Verify: "), accountID };
			registrationService.handle(callbacks);
			// A blank or unanswered id cancels the registration; with no handler the text stays
			// null.
			String id = accountID.getText();
			if (id == null || id.trim().length() == 0) {
				return null;
			}
			User user = userServices.createUserUsingInformationFromAccountService(id.trim());
			if (user != null) {
				// callbacks[5] is the "Auto login" answer; only an exact lowercase "y" turns it
				// on.
				createProfile(user, "y".equals(((TextInputCallback) callbacks[5]).getText()));
				// The profile's folder is named after the user's public id.
				return user.getPublicID();
			}
			ConfirmationCallback activation = new ConfirmationCallback("The account " + id.trim()
					+ " could not be activated: the Caltavel server doesn't know it.", ConfirmationCallback.ERROR,
					new String[] { "Quit", "Try Again" }, 1);
			registrationService.handle(new Callback[] { activation });
			// "Quit" is option 0, the value of ConfirmationCallback.YES, and ends the program; any
			// other answer asks again.
			if (activation.getSelectedIndex() == ConfirmationCallback.YES) {
				System.exit(0);
			}
		}
	}

	/** Lays out the profile of the user and keeps the user in its new store. */
	protected void createProfile(User user, boolean autoLogin) {
		// Must come before Env.set: openProfile clears USER_ID with the rest of the old profile's
		// settings.
		openProfile(user.getPublicID());
		Env.set(Env.USER_ID, user.getID());
		Env.set(Env.AUTO_LOGIN, autoLogin);
		userServices.addNewUser(user);
	}

	/** Sets the profile's folders and opens its store. */
	protected void openProfile(String profile) {
		// The previous store is closed before the settings point at another profile.
		closeStore();
		// The old profile's settings are cleared from the system properties and the property list
		// cache so none carry over.
		for (int i = 0; i < USER_KEYS.length; i++) {
			System.clearProperty(USER_KEYS[i]);
		}
		PropertyList.clearCache();
		Env.initializeUser(profile);
		// Built after initializeUser, which sets DATABASE_PATH for this profile.
		dataAccess = new DefaultDataAccess(Env.get(Env.DATABASE_PATH));
		dataServices.setDataAccess(dataAccess);
	}

	/**
	 * A user with a password gives it, unless the profile logs in by itself; after three wrong
	 * ones the login fails.
	 */
	protected boolean login(User user) {
		byte[] password = (user instanceof Person) ? ((Person) user).getPassword() : null;
		// No password, an empty one, or auto login lets the user in without asking.
		if (password == null || password.length == 0 || Env.getBoolean(Env.AUTO_LOGIN)) {
			return true;
		}
		for (int i = 0; i < LOGIN_ATTEMPTS; i++) {
			PasswordCallback given = new PasswordCallback("Password: ", false);
			loginService.handle(new Callback[] { given });
			// An unanswered prompt counts as wrong. The typed characters are compared as bytes in
			// the platform's default charset.
			if (given.getPassword() != null && Arrays.equals(password, new String(given.getPassword()).getBytes())) {
				loginService.message(TextOutputCallback.INFORMATION, String.valueOf(LOGGED_IN));
				return true;
			}
			loginService.message(TextOutputCallback.ERROR, "The password is not correct.");
		}
		loginService.message(TextOutputCallback.INFORMATION, String.valueOf(LOGIN_FAILED));
		return false;
	}

	/** Starts the services of the logged-in user and tells the application listeners. */
	protected void load(User user) {
		// The local user is set before the services that are built from dataServices below.
		dataServices.setLocalUser(user);
		if (messaging.getPresenceManager() != null) {
			messaging.getPresenceManager().setLocalUser(user);
		}
		// the e-mail updates go through the account of the profile's settings
		if (messaging.getEmailComm() != null) {
			messaging.getEmailComm().start();
		}
		notifications = new Notifications(dataServices);
		components = new Components(dataServices, messaging);
		selectedNode = getHome(user);
		console.println("Loaded the profile of " + user.getFormattedName());
		ApplicationEvent e = new ApplicationEvent(this);
		// A copy, so a listener may add listeners while the event is handed out.
		Object[] listeners = applicationListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((ApplicationListener) listeners[i]).loaded(e);
		}
	}

	/** The user's home project, made and kept as the user's home the first time. */
	protected Project getHome(User user) {
		if (user instanceof Person) {
			Concept home = userServices.getHomeConceptFor((Person) user);
			// With no home, or a home that is not a project, a new root project is made and
			// stored.
			if (home instanceof Project) {
				return (Project) home;
			}
		}
		Project home = ConceptFactory.createRoot("Home", user);
		dataAccess.insert().project(user, home);
		dataAccess.change().stringValue(user, home.getID(), 323);
		return home;
	}

	/** Stops the network and closes the store of the loaded profile. */
	protected void close() {
		// Also runs with nothing loaded: each step checks before it stops or closes anything.
		if (network.isRunning()) {
			network.stop();
		}
		// components is set only by load, which also started the e-mail comm, so both are stopped
		// together.
		if (components != null) {
			components.getGlobalFileWatcher().stop();
			components.getOpenedFileWatcher().stop();
			components = null;
			if (messaging.getEmailComm() != null) {
				messaging.getEmailComm().stop();
			}
		}
		closeStore();
	}

	private void closeStore() {
		if (dataAccess != null) {
			// The store is closed at most once.
			if (!dataAccess.getPersistenceManager().isClosed()) {
				dataAccess.getPersistenceManager().close();
			}
			dataAccess = null;
		}
	}

	// ------------------------------------------------------------------ commands

	/**
	 * Runs a command: "network start", "network stop", "reguser" (pick or register a profile and
	 * load it), "help".
	 *
	 * @return what the command answers
	 */
	public String processCmd(String cmd) {
		// A null command is treated as empty and answered as unknown.
		String command = cmd == null ? "" : cmd.trim();
		LOG.debug("command: " + command);
		if (command.equals("network start")) {
			network.start();
			return "Starting the network.";
		} else if (command.equals("network stop")) {
			network.stop();
			return "Stopping the network.";
		} else if (command.equals("reguser")) {
			// The loaded profile is closed first, so when the new load fails no profile is loaded.
			close();
			return loadProfile() ? "Loaded the profile." : "No profile was loaded.";
		} else if (command.equals("help")) {
			return "network start | network stop | reguser | help";
		}
		return "Unknown command: " + command;
	}

	// ------------------------------------------------------------------ services

	public void addApplicationListener(ApplicationListener l) {
		// A listener added twice is kept once.
		if (!applicationListeners.contains(l)) {
			applicationListeners.add(l);
		}
	}

	public CallbackService getRegistrationService() {
		return registrationService;
	}

	public CallbackService getLoginService() {
		return loginService;
	}

	/** The concept the program shows: at first the user's home. */
	public Concept getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(Concept selectedNode) {
		this.selectedNode = selectedNode;
	}

	public JConsole getConsole() {
		return console;
	}

	public DataServices getDataServices() {
		return dataServices;
	}

	public UserServices getUserServices() {
		return userServices;
	}

	public Messaging getMessaging() {
		return messaging;
	}

	public Network getNetwork() {
		return network;
	}

	public Notifications getNotifications() {
		return notifications;
	}

	public Components getComponents() {
		return components;
	}

	public ShutdownService getShutdownService() {
		return shutdownService;
	}

	/**
	 * A service that asks the user through its callback handler (the windows of the program); with
	 * no handler the questions stay unanswered.
	 */
	public static class CallbackService {
		private CallbackHandler handler;

		public void setCallbackHandler(CallbackHandler handler) {
			this.handler = handler;
		}

		public void handle(Callback[] callbacks) {
			// With no handler the callbacks keep their initial values, so text and selections read
			// as unanswered.
			if (handler == null) {
				return;
			}
			try {
				handler.handle(callbacks);
			} catch (Exception e) {
				LOG.error("", e);
			}
		}

		protected void message(int type, String message) {
			handle(new Callback[] { new TextOutputCallback(type, message) });
		}
	}
}
