package com.caltavel.comm;

import com.caltavel.Messaging;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.DocumentController;
import com.caltavel.controllers.InvitationController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.mailbox.Outbox;
import com.caltavel.message.Message;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.models.ProjectModel;
import com.caltavel.presence.PresenceManager;
import com.caltavel.security.acl.Permissions;
import com.caltavel.terminal.JConsole;
import com.caltavel.terminal.Terminal;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.Utilities;

import com.garretor.jxta.presence.PresenceData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

import javax.security.auth.callback.ChoiceCallback;

/**
 * One user of the program in a JVM of its own, started as the program starts (Terminal, on the
 * profile a registration lays out under com.caltavel.home) with its network on; driven through
 * standard input and output. Argument: the user's e-mail. Input lines: "invite E-MAIL" (the online
 * user, invited as the people view does), "accept" (the first invitation received), "network start|stop",
 * "share E-MAIL"
 * (a new document of a new project shared with that buddy, then changed so that the file watcher
 * sends it), "quit". Output lines: "NETWORK type", "ONLINE e-mail" (the people view's online list),
 * "BUDDY e-mail status" (the buddy list), "INVITATION type inviter invitee", "OUTBOX type" and
 * "DRAFT text" (the sender's draft of a document, as it is kept).
 */
public class MessagingTestPeer {

	public static void main(String[] args) throws Exception {
		String email = args[0];
		Person me = UserFactory.createPerson(email.substring(0, email.indexOf('@')), "Peer", email);
		// the profile as a registration leaves it
		Env.initialize(null, null);
		Env.initializeUser(email);
		Env.set(Env.USER_ID, me.getID());
		// The user is written and the store closed before the terminal starts, so the profile
		// holds the user as a registration leaves it.
		DefaultDataAccess store = new DefaultDataAccess(Env.get(Env.DATABASE_PATH));
		store.insert().user(me);
		store.getPersistenceManager().close();
		// what the sign-up dialog writes on the first start of the network
		PresenceData signUp = new PresenceData();
		signUp.setEmail(email);
		signUp.setName(me.getFormattedName());
		// The file holds "presence=" followed by the PresenceData's string form, in UTF-8.
		Files.write(new File(Env.get(Env.JXTA_PRESENCE_DATA)).toPath(), ("presence=" + signUp).getBytes("UTF-8"));

		final Terminal terminal = new Terminal(new JConsole(JConsole.LINE));
		// Registration asks through a ChoiceCallback. The first choice is always taken, so start
		// never waits on a person.
		terminal.getRegistrationService().setCallbackHandler(callbacks -> ((ChoiceCallback) callbacks[0]).setSelectedIndex(0));
		terminal.start();
		final Messaging messaging = terminal.getMessaging();
		final PresenceManager presence = messaging.getPresenceManager();
		final InvitationController invitations = messaging.getInvitationController();
		// All listeners are in place before "network start" further down, so the STARTED event and
		// the first presence changes are printed.
		terminal.getNetwork().addNetworkListener(e -> say("NETWORK " + e.getType()));
		presence.addPresenceListener(e -> {
			// what the people view's online list and buddy list show
			List online = presence.getOnlineUsersData();
			for (int i = 0; i < online.size(); i++) {
				PresenceData pd = (PresenceData) online.get(i);
				// Rendezvous and peer service entries and this peer itself are skipped, so only
				// other users appear as ONLINE.
				if (!Utilities.isPeerRendezvousService(pd.getID()) && !Utilities.isPeerService(pd.getEmail()) && !presence.isLocalPresence(pd.getID()))
					say("ONLINE " + pd.getEmail());
			}
			showBuddies(terminal, presence);
		});
		terminal.getDataServices().getDataAccess().addDataAccessListener(e -> {
			if (e.getType() == 114 || e.getType() == 214)
				showBuddies(terminal, presence);
		});
		invitations.addInvitationEventListener(e -> say("INVITATION " + e.getType() + " " + e.getInvitation().getInviter().getPublicID() + " "
				+ e.getInvitation().getInvitee().getPublicID()));
		messaging.addMailboxEventListener(Outbox.TYPE, e -> say("OUTBOX " + e.getType()));
		messaging.addMessageListener(Message.CONTENT, new MessageAdapter() {
			public void messageReceived(MessageEvent e) {
				// The body's first line names a folder under the documents home and the second
				// names the draft file. A one-line body ends as DRAFT MISSING, because parts[1] is
				// read inside the try.
				String[] parts = e.getMessage().getBody().getContent().split("\n", 3);
				File dir = new File(new File(new File(Env.get(Env.DOCUMENTS_HOME), parts[0]), "drafts"), e.getSender());
				try {
					say("DRAFT " + new String(Files.readAllBytes(new File(dir, parts[1]).toPath())));
				} catch (Exception x) {
					// A read failure is printed rather than thrown, so the driving test sees it on
					// standard output.
					say("DRAFT MISSING " + x);
				}
			}
		});
		terminal.processCmd("network start");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// End of input or "quit" ends the loop. System.exit then ends the JVM whatever threads the
		// terminal still runs.
		for (String line = in.readLine(); line != null && !line.equals("quit"); line = in.readLine()) {
			String[] words = line.split(" ");
			if (words[0].equals("invite")) {
				// as the people view makes the invitee from the online user's presence
				PresenceData pd = presence.getOnlineUsersPresenceData(words[1]);
				User invitee = UserFactory.createTemporaryPerson(pd.getName(), "", pd.getEmail());
				invitee.setID(pd.getID());
				invitations.invite(InvitationFactory.createInvitation(invitations.getInvitationModel().getLocalUser(), invitee));
			} else if (words[0].equals("accept")) {
				// The test sends "accept" only after the invitation has been printed on this side.
				Invitation invitation = (Invitation) invitations.getInvitationModel().getReceivedInvitations().get(0);
				invitations.setAnswer(invitation, Invitation.ACCEPTED);
				invitations.answer(invitation);
			} else if (words[0].equals("network")) {
				terminal.processCmd(line);
			} else if (words[0].equals("share")) {
				Project plan = ConceptFactory.createProject("Plan", me);
				terminal.getDataServices().getDataAccess().insert().project(me, plan);
				ProjectController project = new ProjectController(new ProjectModel(terminal.getDataServices(), plan));
				File brief = new File(Env.get(Env.TEMP_HOME), "brief.txt");
				Files.write(brief.toPath(), "first".getBytes());
				Document doc = project.addDocument(brief);
				DocumentController document = new DocumentController(project);
				document.setDocument(doc);
				// The buddy is looked up by e-mail, so "share" needs the invitation already
				// accepted.
				document.addUser((User) terminal.getUserServices().getUser(words[1]), Permissions.Read(), false, false);
				Files.write(brief.toPath(), "changed text".getBytes());
				// The modification time moves two seconds ahead so the watcher sees a change even
				// when both writes land on the same timestamp. check() then runs at once instead
				// of waiting for the watcher.
				brief.setLastModified(brief.lastModified() + 2000);
				terminal.getComponents().getGlobalFileWatcher().getWatchedList().check();
			}
		}
		System.exit(0);
	}

	/** What the buddy list shows: each buddy of the store with the status of its presence. */
	static void showBuddies(Terminal terminal, PresenceManager presence) {
		List buddies = terminal.getUserServices().getAllBuddies();
		for (int i = 0; i < buddies.size(); i++)
			say("BUDDY " + ((User) buddies.get(i)).getPublicID() + " " + presence.getStatus(((User) buddies.get(i)).getID()));
	}

	/**
	 * Synchronized so lines from listener threads never interleave. The flush hands each line to
	 * the parent process at once.
	 */
	static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
