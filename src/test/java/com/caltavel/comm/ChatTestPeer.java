package com.caltavel.comm;

import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.im.IMSession;
import com.caltavel.im.IMSessionAdapter;
import com.caltavel.im.IMSessionEvent;
import com.caltavel.im.IMSessionFactory;
import com.caltavel.im.IMSessionsManager;
import com.caltavel.message.Message;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.terminal.JConsole;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;

import com.garretor.jxta.presence.PresenceData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.security.auth.callback.ChoiceCallback;

/**
 * One user of the program in a JVM of its own (Terminal on the profile a registration lays out,
 * network on) with an IM sessions manager as the conversations window keeps one, without its
 * view. Argument: the user's e-mail. Input lines: "start E-MAIL" (a session inviting that user,
 * as a double click on a buddy starts it), "send TEXT", "member E-MAIL", "close", "network start|stop", "quit". Output lines:
 * "NETWORK type", "ONLINE e-mail" and "OFFLINE e-mail" (a peer as the buddy list shows it), "SESSION name", "JOINED", "RECEIVED text", "MEMBER true|false", "CLOSED sessions left".
 */
public class ChatTestPeer {

	/**
	 * The last session shown. Every command acts on it, so only one session is driven at a time.
	 */
	static IMSession session;

	public static void main(String[] args) throws Exception {
		String email = args[0];
		// The e-mail must contain '@'; the part before it becomes the first name.
		Person me = UserFactory.createPerson(email.substring(0, email.indexOf('@')), "Peer", email);
		Env.initialize(null, null);
		Env.initializeUser(email);
		Env.set(Env.USER_ID, me.getID());
		DefaultDataAccess store = new DefaultDataAccess(Env.get(Env.DATABASE_PATH));
		store.insert().user(me);
		// The user is stored in the profile's database, and that store is closed before the
		// Terminal starts.
		store.getPersistenceManager().close();
		PresenceData signUp = new PresenceData();
		signUp.setEmail(email);
		signUp.setName(me.getFormattedName());
		// The presence line is "presence=" followed by the PresenceData's string form, as the
		// sign-up writes it.
		Files.write(new File(Env.get(Env.JXTA_PRESENCE_DATA)).toPath(), ("presence=" + signUp).getBytes("UTF-8"));

		Terminal terminal = new Terminal(new JConsole(JConsole.LINE));
		// Every registration choice takes its first option, so nothing waits for a user.
		terminal.getRegistrationService().setCallbackHandler(callbacks -> ((ChoiceCallback) callbacks[0]).setSelectedIndex(0));
		terminal.start();
		terminal.getNetwork().addNetworkListener(e -> say("NETWORK " + e.getType()));
		terminal.getMessaging().getPresenceManager().addPresenceListener(e -> {
			// Every presence event except REMOVED is reported as online.
			say((e.getType() != PresenceEvent.REMOVED ? "ONLINE " : "OFFLINE ") + e.getPresenceData().getEmail());
		});
		// A session opened by an invitation is shown here and becomes the current one.
		IMSessionsManager manager = new IMSessionsManager(terminal) {
			public IMSession createNewSession(Message msg) {
				return show(IMSessionFactory.createSession(getApplication(), msg));
			}

			public void closeSession(IMSession s) {
				s.close();
				// The count is printed after removal, so "CLOSED 0" means no session is left.
				removeSession(s);
				say("CLOSED " + numberOfSessions());
			}
		};
		terminal.processCmd("network start");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.equals("quit"); line = in.readLine()) {
			// Splits at the first space only, so the text after "send" may contain spaces.
			String[] words = line.split(" ", 2);
			if (words[0].equals("start")) {
				// show sets the current session before inviteMember uses it.
				manager.addSession(show(IMSessionFactory.createSession(terminal, terminal.getUserServices().getLocalUser())));
				session.inviteMember(words[1]);
			} else if (words[0].equals("send")) {
				session.sendMsg(words[1]);
			} else if (words[0].equals("close")) {
				manager.closeSession(session);
			} else if (words[0].equals("member")) {
				say("MEMBER " + session.hasMember(words[1]));
			} else if (words[0].equals("network")) {
				terminal.processCmd(line);
			}
		}
		// exit ends the JVM even while network threads are still running.
		System.exit(0);
	}

	static IMSession show(IMSession s) {
		session = s;
		s.addSessionListener(new IMSessionAdapter() {
			public void receivedMsg(IMSessionEvent e) {
				say("RECEIVED " + e.getProperties().get("text", ""));
			}

			public void addedMember(IMSessionEvent e) {
				say("JOINED");
			}
		});
		say("SESSION " + s.getName());
		return s;
	}

	/**
	 * synchronized so lines from different threads are not interleaved; the flush lets the test
	 * read each line at once.
	 */
	static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
