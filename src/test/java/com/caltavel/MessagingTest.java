/*
 * Joins two Messaging instances, Alex's and Pat's, each over its own store in a temporary folder,
 * through two LinkedComm objects that deliver each send straight to the other side. Over this link
 * the tests check invitations and answers, document drafts, project sharing, the rejection of
 * foreign or unknown operations, and email outboxes for users without the program. twoPeers builds
 * both sides and leaves the user properties naming Alex, so code called from the test acts as
 * Alex. LinkedComm switches them to Pat only while Pat takes a message in. Tests that create
 * Components dispose of them in finally.
 */
package com.caltavel;

import static org.junit.Assert.*;

import com.caltavel.comm.AbstractComm;
import com.caltavel.controllers.InvitationController;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.controllers.DocumentController;
import com.caltavel.controllers.ProjectController;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.InvitationFactory;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.models.DocumentModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.security.acl.Permissions;
import com.caltavel.versioning.Draft;
import com.caltavel.message.Message;
import com.caltavel.message.MessageManager;
import com.caltavel.message.MessageQueue;
import com.caltavel.message.MessageQueueFactory;
import com.caltavel.message.processor.SimpleMessageProcessor;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import com.garretor.jxta.presence.PresenceData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two users, each with a store and Messaging, pass invitations, answers and documents through
 * their comms, joined here as two peers' comms are: what one sends, the other takes in.
 */
public class MessagingTest {
    /**
     * Holds both stores and the documents and preferences folders for one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Hands each message it sends to the other peer's comm. Each peer runs in its own program,
     * which knows its user by the properties com.caltavel.user.id and .public.id: they are set to
     * the receiving peer's user while that peer takes the message in.
     */
    static class LinkedComm extends AbstractComm {
        /**
         * Set in twoPeers to the other side's comm.
         */
        LinkedComm peer;
        /**
         * The user this comm belongs to, set by peer; the sending side puts these values into the
         * properties while this side receives.
         */
        String userID, publicID;
        /** Added to each list of operations sent, where set. */
        java.io.Serializable carried;
        public void start() {}
        public void stop() {}
        public void sendMsg(Message msg) {
            // Only operation bodies are altered: their content is a Base64 serialized list of
            // operations, and the carried object is appended as one more element before the list
            // is encoded again.
            if (carried != null && msg.getBody() instanceof com.caltavel.message.OperationBody) {
                List ops = (List) com.caltavel.util.Base64.decodeToObject(msg.getBody().getContent());
                ops.add(carried);
                msg.getBody().setContent(com.caltavel.util.Base64.encodeObject((java.io.Serializable) ops));
            }
            // The sender's identity is kept so that it can be restored after delivery.
            String sender = System.getProperty("com.caltavel.user.id"), senderPublicID = System.getProperty("com.caltavel.user.public.id");
            System.setProperty("com.caltavel.user.id", peer.userID);
            System.setProperty("com.caltavel.user.public.id", peer.publicID);
            try {
                // Delivery runs on the caller's thread, so a test can assert on Pat's store right
                // after the call that sent the message.
                peer.receiveMsg(msg);
            } finally {
                // Restored in finally, so a failure during receipt still leaves the sender's
                // identity in place.
                System.setProperty("com.caltavel.user.id", sender);
                System.setProperty("com.caltavel.user.public.id", senderPublicID);
            }
            // Reports the send as successful, naming the recipient's public ID and the message's
            // ID.
            sendMsgResult(true, new String[] { peer.publicID, msg.getHeader().getMessageID() }, "");
        }
    }

    private final Person alex = UserFactory.createPerson("Alex", "Sample", "alex.sample@mail.example");
    private final Person pat = UserFactory.createPerson("Pat", "Doe", "pat.doe@mail.example");
    private DefaultDataAccess daA, daB;

    /** Pat as Alex's side knows Pat from the presence, as the people view makes the invitee. */
    private Person patSeenByAlex() {
        // A temporary person built from the name and public ID alone, then given Pat's real ID so
        // that both stores refer to Pat by the same ID.
        Person invitee = UserFactory.createTemporaryPerson("Pat", "", pat.getPublicID());
        invitee.setID(pat.getID());
        return invitee;
    }
    private Messaging a, b;
    private LinkedComm ca;
    private DataServices dsA, dsB;

    /**
     * Wires one side: it records the comm's identity, adds the user to the store, and gives the
     * comm and the manager one shared queue. It also sets the comm's processor and has the manager
     * listen to the comm's events. The DataServices it creates feed the Messaging that is
     * returned.
     */
    private Messaging peer(DefaultDataAccess da, Person user, LinkedComm comm) {
        comm.userID = user.getID();
        comm.publicID = user.getPublicID();
        da.insert().user(user);
        MessageManager manager = new MessageManager();
        MessageQueue queue = MessageQueueFactory.createMessageQueue();
        comm.setMessageProccessor(new SimpleMessageProcessor());
        comm.addMessageQueue(queue);
        manager.addMessageQueue(queue);
        comm.addCommEventListener(manager);
        DataServices ds = new DataServices(da, user);
        // Compared by identity with the alex field, so only the two users of this class are sorted
        // here.
        if (user == alex) dsA = ds; else dsB = ds;
        return new Messaging(ds, comm, manager);
    }

    @Before
    public void twoPeers() throws Exception {
        System.setProperty("com.caltavel.documents.home", tmp.newFolder("documents").getPath());
        // The preferences path is given with a trailing separator.
        System.setProperty("com.caltavel.preferences.home", tmp.newFolder("preferences").getPath() + File.separator);
        daA = new DefaultDataAccess(new File(tmp.getRoot(), "a.odb").getPath());
        daB = new DefaultDataAccess(new File(tmp.getRoot(), "b.odb").getPath());
        ca = new LinkedComm();
        LinkedComm cb = new LinkedComm();
        // Both comms exist before either peer is built, so each can point at the other.
        ca.peer = cb;
        cb.peer = ca;
        a = peer(daA, alex, ca);
        b = peer(daB, pat, cb);
        // From here on the process acts as Alex, except while Pat receives a message.
        System.setProperty("com.caltavel.user.id", alex.getID());
        System.setProperty("com.caltavel.user.public.id", alex.getPublicID());
    }

    @After
    public void close() {
        System.clearProperty("com.caltavel.user.id");
        System.clearProperty("com.caltavel.user.public.id");
        System.clearProperty("com.caltavel.documents.home");
        System.clearProperty("com.caltavel.preferences.home");
        // A store with an active transaction is left open.
        if (!daA.getPersistenceManager().currentTransaction().isActive()) daA.getPersistenceManager().close();
        if (!daB.getPersistenceManager().currentTransaction().isActive()) daB.getPersistenceManager().close();
    }

    @Test
    public void anInvitationIsReceivedAndItsAcceptanceReachesTheInviter() {
        final List<Integer> atA = new ArrayList<Integer>(), atB = new ArrayList<Integer>();
        final List<Invitation> received = new ArrayList<Invitation>();
        // Collects only the event types, in order, for the assertions below.
        a.getInvitationController().addInvitationEventListener(e -> atA.add(e.getType()));
        b.getInvitationController().addInvitationEventListener(e -> { atB.add(e.getType()); received.add(e.getInvitation()); });

        Invitation invitation = InvitationFactory.createInvitation(alex, patSeenByAlex());
        a.getInvitationController().invite(invitation);
        // By the time invite returns, Pat's side has already fired RECEIVED, because delivery is
        // synchronous.
        assertEquals(java.util.Arrays.asList(InvitationEvent.SENT), atA);
        assertEquals(java.util.Arrays.asList(InvitationEvent.RECEIVED), atB);
        assertEquals(invitation, b.getInvitationController().getInvitationModel().getReceivedInvitations().get(0));
        assertEquals(invitation, a.getInvitationController().getInvitationModel().getSentInvitations().get(0));
        // After the invitation arrives, Pat's store holds a user with Alex's ID, but not yet as a
        // buddy.
        assertFalse(((Person) daB.select().user(alex.getID())).isBuddy());

        InvitationController atPat = b.getInvitationController();
        atPat.setAnswer(received.get(0), Invitation.ACCEPTED);
        // The answer travels back through Pat's comm to Alex.
        atPat.answer(received.get(0));
        assertTrue(atPat.getInvitationModel().getReceivedInvitations().isEmpty());
        // Index 1 follows the SENT event at index 0.
        assertEquals(InvitationEvent.ANSWERED, (int) atA.get(1));
        assertTrue(a.getInvitationController().getInvitationModel().getSentInvitations().isEmpty());
        assertTrue(((Person) daB.select().user(alex.getID())).isBuddy());
        // Acceptance marks each user as the other's buddy in both stores.
        assertTrue(((Person) daA.select().user(pat.getID())).isBuddy());
    }

    @Test
    public void aModifiedSharedDocumentReachesTheMemberAsTheSendersDraft() throws Exception {
        // Alex's Components holds the file watchers that are checked below.
        Components components = new Components(dsA, a);
        try {
            Person alexSeenByPat = UserFactory.createTemporaryPerson("Alex", "Sample", alex.getPublicID());
            alexSeenByPat.setID(alex.getID());
            daB.insert().user(alexSeenByPat);
            final List<com.caltavel.dataaccess.event.DataAccessEvent> changes = new ArrayList<>();
            // Collects events of type 322 from Pat's store for the requester and value checks
            // below.
            daB.addDataAccessListener(e -> { if (e.getType() == 322) changes.add(e); });
            Project plan = ConceptFactory.createProject("Plan", alex);
            daA.insert().project(alex, plan);
            ProjectController atAlex = new ProjectController(new ProjectModel(dsA, plan));
            File brief = tmp.newFile("brief.txt");
            Document doc = atAlex.addDocument(brief);
            DocumentController docController = new DocumentController(atAlex);
            docController.setDocument(doc);
            docController.addUser(patSeenByAlex(), Permissions.Read(), false, false);

            java.nio.file.Files.write(brief.toPath(), "new text".getBytes());
            // Moves the modification time 2000 ms ahead, so it differs from the time the watcher
            // last recorded.
            brief.setLastModified(brief.lastModified() + 2000);
            // Runs the check at once instead of waiting for the watcher's schedule.
            components.getGlobalFileWatcher().getWatchedList().check();

            // Once the check has sent the change, Alex has no documents still marked as modified.
            assertFalse(components.hasModifiedDocuments());
            DocumentModel atPat = new DocumentModel(dsB, doc);
            Draft draft = (Draft) atPat.getDrafts().get(0);
            // The draft is keyed by the sender's user ID.
            assertEquals(alex.getID(), draft.getID());
            assertEquals("new text", new String(java.nio.file.Files.readAllBytes(new File(draft.getLocation()).toPath())));
            // the document's change is told with its sender as requester and the draft's path
            assertEquals(alex.getID(), changes.get(0).getRequester().getID());
            assertEquals(new File(draft.getLocation()).getPath(), changes.get(0).getValue());

            // after a restart the document is watched from the start, and once opened, more often
            components.dispose();
            // A fresh Components over the same store and Messaging, as after a restart.
            components = new Components(dsA, a);
            // The document is opened before it changes, so the opened-file watcher covers it.
            docController.open();
            java.nio.file.Files.write(brief.toPath(), "newer text".getBytes());
            brief.setLastModified(brief.lastModified() + 4000);
            // Only the opened-file watcher is checked, and the assertion below shows it alone
            // sends the change.
            components.getOpenedFileWatcher().getWatchedList().check();
            // The new text overwrites Pat's draft at the location it already had.
            assertEquals("newer text", new String(java.nio.file.Files.readAllBytes(new File(draft.getLocation()).toPath())));
        } finally {
            components.dispose();
        }
    }

    @Test
    public void aSharedProjectReachesTheTeamMemberUnderTheSameIds() {
        Components components = new Components(dsA, a);
        try {
            Person alexSeenByPat = UserFactory.createTemporaryPerson("Alex", "Sample", alex.getPublicID());
            alexSeenByPat.setID(alex.getID());
            daB.insert().user(alexSeenByPat);
            Project plan = ConceptFactory.createProject("Plan", alex);
            daA.insert().project(alex, plan);
            Project crane = ConceptFactory.createProject("Crane", alex), pier = ConceptFactory.createProject("Pier", alex);
            for (Project shape : new Project[] { crane, pier }) {
                daA.insert().project(alex, shape);
                // Each child project is also inserted on its own before it goes on the page at a
                // default layout.
                daA.add().child(alex, plan, shape, new com.caltavel.concept.Layout());
            }
            com.caltavel.concept.Relationship line = ConceptFactory.createRelationship(crane, pier);
            // The relationship is added to both of its ends, as the line tool stores it.
            daA.add().relationship(alex, crane, line);
            daA.add().relationship(alex, pier, line);

            // Sharing the page with Pat for writing sends the page with its children and line.
            new com.caltavel.controllers.ConceptController(new com.caltavel.models.ConceptModel(dsA, plan)).addUser(patSeenByAlex(), Permissions.Write(), true, false);

            // Looked up by Alex's ID, so this checks that the IDs are the same on both sides.
            Project atPat = (Project) daB.select().concept(plan.getID());
            assertEquals(2, atPat.getChildren().size());
            com.caltavel.concept.Concept craneAtPat = daB.select().concept(crane.getID());
            assertEquals("Crane", craneAtPat.getTitle());
            assertTrue(craneAtPat.getAcl().hasEntry(pat.getID()));
            com.caltavel.concept.Relationship lineAtPat = (com.caltavel.concept.Relationship) craneAtPat.getRelationships().get(line.getID());
            // The line's primary is the same object the store returned for Crane, while its
            // secondary is only checked by ID.
            assertSame(craneAtPat, lineAtPat.getPrimary());
            assertEquals(pier.getID(), lineAtPat.getSecondary().getID());
        } finally {
            components.dispose();
        }
    }

    @Test
    public void operationsCarryingAClassOutsideTheSharedOnesAreNotApplied() {
        Person alexSeenByPat = UserFactory.createTemporaryPerson("Alex", "Sample", alex.getPublicID());
        alexSeenByPat.setID(alex.getID());
        daB.insert().user(alexSeenByPat);
        Project plan = ConceptFactory.createProject("Plan", alex);
        daA.insert().project(alex, plan);
        // java.io.File is serializable but not among the shared classes; set before sharing, so
        // every operation list Alex sends carries it.
        ca.carried = new File("notes.txt");
        Components components = new Components(dsA, a);
        try {
            new com.caltavel.controllers.ConceptController(new com.caltavel.models.ConceptModel(dsA, plan)).addUser(patSeenByAlex(), Permissions.Write(), true, false);
            // Pat's side rejects the whole list, so not even the project arrives.
            assertNull(daB.select().concept(plan.getID()));
        } finally {
            components.dispose();
        }
    }

    @Test
    public void operationsOfSomeoneOffTheTeamOrUnknownAreNotApplied() {
        Components components = new Components(dsA, a);
        try {
            Person alexSeenByPat = UserFactory.createTemporaryPerson("Alex", "Sample", alex.getPublicID());
            alexSeenByPat.setID(alex.getID());
            daB.insert().user(alexSeenByPat);
            Project plan = ConceptFactory.createProject("Plan", alex), crane = ConceptFactory.createProject("Crane", alex);
            daA.insert().project(alex, plan);
            daA.insert().project(alex, crane);
            daA.add().child(alex, plan, crane, new com.caltavel.concept.Layout());
            new com.caltavel.controllers.ConceptController(new com.caltavel.models.ConceptModel(dsA, plan)).addUser(patSeenByAlex(), Permissions.Write(), true, false);
            // Sam is known to Pat's store but is not on the team, and Lee is known to neither
            // store.
            Person sam = UserFactory.createPerson("Sam", "Roe", "sam.roe@mail.example");
            daB.insert().user(sam);
            Person lee = UserFactory.createPerson("Lee", "Poe", "lee.poe@mail.example");
            // Each row pairs a sender ID with an operation built by Alex's Messaging: Sam removing
            // the page's child, and an unknown "nobody" inserting a project owned by Lee.
            Object[][] sent = { { sam.getID(), a.operation(com.caltavel.dataaccess.DataAccessConstants.REMOVE_CHILD, plan, plan.getChildren().get(0), null) },
                    { "nobody", a.operation(com.caltavel.dataaccess.DataAccessConstants.INSERT_CONCEPT, ConceptFactory.createProject("Pier", lee), null, null) } };
            // The messages go straight to Pat's operationsReceived, with Pat's public ID as the
            // only recipient, without passing through a comm.
            for (Object[] op : sent)
                b.operationsReceived(com.caltavel.message.MessageFactory.createMsg(Message.CONTENT, (String) op[0], new String[] { pat.getPublicID() }, "",
                        new com.caltavel.message.OperationBody(com.caltavel.message.Body.REMOVE, com.caltavel.util.Base64.encodeObject(new ArrayList(java.util.Arrays.asList(op[1]))))));
            // The child is still there and Lee was never added, so neither operation was applied.
            assertEquals(1, ((Project) daB.select().concept(plan.getID())).getChildren().size());
            assertNull(daB.select().user(lee.getID()));
        } finally {
            components.dispose();
        }
    }

    @Test
    public void aMemberAddedThroughAShapeGetsTheProjectWhoseTeamItIsAndAgainOnAReShare() {
        Components components = new Components(dsA, a);
        try {
            Person alexSeenByPat = UserFactory.createTemporaryPerson("Alex", "Sample", alex.getPublicID());
            alexSeenByPat.setID(alex.getID());
            daB.insert().user(alexSeenByPat);
            final List<Object> orphans = new ArrayList<>();
            // Records the source of each event of type 951 in Pat's store.
            daB.addDataAccessListener(e -> { if (e.getType() == 951) orphans.add(e.getSource()); });
            Project orchard = ConceptFactory.createProjectBundle("Orchard", alex);
            daA.insert().project(alex, orchard);
            ProjectController atAlex = new ProjectController(new ProjectModel(dsA, orchard));
            // The children are created with a null owner and added through Alex's controller.
            Project apple = (Project) ConceptFactory.createConcept(1001, "Apple", null);
            atAlex.addChild(apple, new com.caltavel.concept.Layout());
            atAlex.addChild(ConceptFactory.createConcept(1001, "Pear", null), new com.caltavel.concept.Layout());
            // the project's own page adds the member to the selected shape, which has no ACL of its own
            com.caltavel.controllers.ConceptController onPage = new com.caltavel.controllers.ConceptController(new com.caltavel.models.ConceptModel(dsA, null, false));
            onPage.setConcept(apple);
            onPage.addUser(patSeenByAlex(), Permissions.Write(), true, false);

            // Pat gets the whole Orchard project, both children included, though only Apple was
            // shared.
            Project atPat = (Project) daB.select().concept(orchard.getID());
            assertEquals(2, atPat.getChildren().size());
            assertTrue(daB.select().concept(apple.getID()).getAcl().hasEntry(pat.getID()));
            // Exactly one 951 event, and its source is Pat's copy of Orchard.
            assertEquals(java.util.Arrays.asList(atPat), orphans);

            // a re-share from Home sends the whole project again, which Pat applies without doubling it
            daB.remove().concept(pat, atPat, daB.select().concept(apple.getID()));
            // This time the project itself is shared again, after Pat has removed Apple.
            new com.caltavel.controllers.ConceptController(new com.caltavel.models.ConceptModel(dsA, orchard)).addUser(patSeenByAlex(), Permissions.Write(), true, false);
            // Apple comes back and Pear is not doubled, so the count returns to two.
            assertEquals(2, atPat.getChildren().size());
            // The re-share raises a second 951 event.
            assertEquals(2, orphans.size());
        } finally {
            components.dispose();
        }
    }

    @Test
    public void aDocumentForSomeoneWithoutCaltavelWaitsAsAnEmailUpdateUntilSent() throws Exception {
        final List<Message> mailed = new ArrayList<Message>();
        // Records each email and never reports a result.
        AbstractComm email = new AbstractComm() {
            public void start() {}
            public void stop() {}
            public void sendMsg(Message msg) { mailed.add(msg); }
        };
        // The fourth argument is the email comm; the LinkedComm here has no peer.
        Messaging withEmail = new Messaging(dsA, new LinkedComm(), new MessageManager(), email);
        // The callback's text becomes the start of the email body, as the assertions below check.
        withEmail.setAdditionalCommentsCallbackForEmails((title, defaultMessage) -> "See the new brief");
        // Kim can be reached only by email.
        Person kim = UserFactory.createNonCaltavelPerson("kim@mail.example");
        daA.insert().user(kim);
        Project plan = ConceptFactory.createProject("Plan", alex);
        daA.insert().project(alex, plan);
        File brief = tmp.newFile("brief.txt");
        Document doc = new ProjectController(new ProjectModel(dsA, plan)).addDocument(brief);
        daA.add().user(alex, doc, kim, Permissions.Read());

        // Only queues the update in the outbox; nothing is mailed yet.
        withEmail.sendDocument(doc);
        assertTrue(withEmail.nonCaltavelOutboxMessagesNeedToBeSent());
        assertTrue(mailed.isEmpty());
        // Sends the outbox through the email comm: one message of type EMAIL to Kim's address,
        // with the document's file attached.
        withEmail.sendMessagesToAllNonCaltavelUsers();
        assertEquals(1, mailed.size());
        assertEquals(Message.EMAIL, mailed.get(0).getHeader().getMessageType());
        assertEquals("kim@mail.example", mailed.get(0).getHeader().getRecipients()[0]);
        assertTrue(mailed.get(0).getBody().getContent().startsWith("See the new brief"));
        assertEquals(brief.getPath(), mailed.get(0).getAttachment().getPath());
    }

    @Test
    public void changesToAProjectSharedWithSomeoneWithoutCaltavelWaitAsOneEmailUpdateOfItsPage() {
        final List<Message> mailed = new ArrayList<Message>();
        AbstractComm email = new AbstractComm() {
            public void start() {}
            public void stop() {}
            // Unlike the previous test's comm, this one reports success, after which the outbox
            // reports nothing left to send.
            public void sendMsg(Message msg) { mailed.add(msg); sendMsgResult(true, new String[] { "", msg.getHeader().getMessageID() }, ""); }
        };
        Messaging withEmail = new Messaging(dsA, new LinkedComm(), new MessageManager(), email);
        withEmail.setAdditionalCommentsCallbackForEmails((title, defaultMessage) -> "Have a look");
        Components components = new Components(dsA, withEmail);
        try {
            Person kim = UserFactory.createNonCaltavelPerson("kim@mail.example");
            daA.insert().user(kim);
            Project harbour = ConceptFactory.createProject("Harbour", alex);
            daA.insert().project(alex, harbour);
            // Shared before the child is added and the title changed, so both changes wait in
            // Kim's outbox.
            new com.caltavel.controllers.ConceptController(new com.caltavel.models.ConceptModel(dsA, harbour)).addUser(kim, Permissions.Read(), true, false);
            Project crane = ConceptFactory.createProject("Crane", alex);
            daA.insert().project(alex, crane);
            daA.add().child(alex, harbour, crane, new com.caltavel.concept.Layout());
            daA.change().title(alex, harbour, "Harbour and Quay");

            assertTrue(mailed.isEmpty());
            withEmail.sendMessagesToAllNonCaltavelUsers();
            // Both changes go out together in a single message for the page.
            assertEquals(1, mailed.size());
            String text = mailed.get(0).getBody().getContent();
            assertTrue(text, text.startsWith("Have a look") && text.contains("Crane") && text.contains("Harbour and Quay"));
            assertFalse(withEmail.nonCaltavelOutboxMessagesNeedToBeSent());
        } finally {
            components.dispose();
        }
    }

    // Rules

    @Test
    public void neitherTheLocalUserNorSomeoneAlreadyInvitedCanBeInvited() {
        InvitationController atAlex = a.getInvitationController();
        // Presence data naming the local user, which canInvite refuses.
        PresenceData self = new PresenceData(alex.getID(), alex.getFormattedName());
        self.setEmail(alex.getPublicID());
        assertFalse(atAlex.canInvite(self));

        PresenceData patOnline = new PresenceData(pat.getID(), pat.getFormattedName());
        patOnline.setEmail(pat.getPublicID());
        assertTrue(atAlex.canInvite(patOnline));
        atAlex.invite(InvitationFactory.createInvitation(alex, patSeenByAlex()));
        // Once Pat has been invited, Pat cannot be invited again.
        assertFalse(atAlex.canInvite(patOnline));
        atAlex.invite(InvitationFactory.createInvitation(alex, patSeenByAlex()));
        // Even a second call to invite leaves Pat with one received invitation.
        assertEquals(1, b.getInvitationController().getInvitationModel().getReceivedInvitations().size());
    }
}
