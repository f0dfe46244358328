package com.caltavel;

import com.caltavel.comm.Comm;
import com.caltavel.comm.JxtaComm;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.message.Body;
import com.caltavel.message.OperationBody;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.presence.event.PresenceListener;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.Permissions;
import com.caltavel.versioning.DocVersioning;
import com.caltavel.mailbox.Outbox;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.event.MessageListener;
import com.caltavel.message.body.email.EmailMessageAddtionalComments;
import com.caltavel.message.body.email.ProjectPageImageCreator;
import com.caltavel.messaging.MessagingController;
import com.caltavel.messaging.NonCaltavelUserConverter;
import com.caltavel.user.Person;
import com.caltavel.presence.PresenceManager;
import com.caltavel.util.Env;
import com.caltavel.util.Utilities;
import com.caltavel.controllers.InvitationController;
import com.caltavel.invitation.Invitation;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessageManager;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.models.InvitationModel;
import com.caltavel.user.User;
import com.caltavel.util.Base64;
import com.caltavel.util.DataUtilities;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.awt.geom.AffineTransform;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * What the local user sends to other peers and takes in from them, over the network's Comm: each
 * message to a peer waits in that peer's outbox (its MessagingController) until the comm has sent
 * it. The network knows a peer by its user's public id (e-mail address): the messages go to it,
 * and each peer's outbox has it as id. The buddy invitations and their answers travel as
 * INVITATION messages whose content is the invitation. The local user's data-access operations on
 * a shared concept go to the other people on its ACL, and theirs are applied to the store.
 */
public class Messaging implements DataAccessEventListener, DataAccessConstants
{
    private static transient Logger LOG = Logger.getLogger(Messaging.class);

    /** What a peer's operations and invitations are written with; any other class is rejected. */
    private static final ObjectInputFilter SHARED_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.caltavel.**;com.fenvedex.**;java.lang.*;java.util.*;!*");

    private final MessageListener invitationListener = new MessageAdapter() {
        public void messageReceived(MessageEvent e)
        {
            invitationReceived(e.getMessage());
        }
    };

    private final MessageListener documentListener = new MessageAdapter() {
        public void messageReceived(MessageEvent e)
        {
            if (DOCUMENT.equals(e.getHeader().getSubject()))
                documentReceived(e.getMessage());
        }
    };

    private final MessageListener templateListener = new MessageAdapter() {
        public void messageReceived(MessageEvent e)
        {
            templateReceived(e.getMessage());
        }
    };

    private final MessageListener operationListener = new MessageAdapter() {
        public void messageReceived(MessageEvent e)
        {
            if (e.getMessage().getBody().getType() != Body.TEXT)
                operationsReceived(e.getMessage());
        }
    };

    /**
     * A peer that is online gets what waits in its outbox; a message still on its way is left to
     * the comm, which delivers it once the peer is back.
     */
    private final PresenceListener presenceListener = new PresenceListener() {
        public void presenceEvent(PresenceEvent e)
        {
            boolean online = e.getType() == PresenceEvent.ADDED || e.getType() == PresenceEvent.BULK_ADDED;
            MessagingController umc = online ? getUserMessagingController(e.getPresenceData().getEmail(), false) : null;
            if (umc != null && !umc.isHeld())
                umc.release();
        }
    };

    /** The subject of the messages that carry a document. */
    public static final String DOCUMENT = "DOCUMENT";

    private DataServices dataServices;
    private Comm comm;
    private Comm emailComm;
    private NonCaltavelUserConverter nonCaltavelUserConverter;
    private EmailMessageAddtionalComments commentsCallback;
    private ProjectPageImageCreator pageImageCreator;
    private MessageManager messageManager;
    private PresenceManager presenceManager;
    private InvitationController invitationController;
    private final Map userMessagingControllers = new HashMap();
    private final Map mailboxListeners = new HashMap();
    /** The e-mail update of each person and page (the keys) that waits to be sent. */
    private final Map emailUpdates = new HashMap();

    /**
     * @param comm           what carries the messages to the other peers
     * @param messageManager what hands on the messages the comm takes in
     */
    public Messaging(DataServices dataServices, Comm comm, MessageManager messageManager)
    {
        this(dataServices, comm, messageManager, null);
    }

    /**
     * @param emailComm what carries the e-mail updates to the people who are no Caltavel users
     */
    public Messaging(DataServices dataServices, Comm comm, MessageManager messageManager, Comm emailComm)
    {
        this.dataServices = dataServices;
        this.comm = comm;
        this.emailComm = emailComm;
        this.nonCaltavelUserConverter = new NonCaltavelUserConverter(dataServices);
        this.messageManager = messageManager;
        if (comm instanceof JxtaComm) {
            presenceManager = new PresenceManager((JxtaComm) comm, dataServices.getLocalUser());
            presenceManager.addPresenceListener(presenceListener);
        }
        this.invitationController = new InvitationController(new InvitationModel(dataServices), this);
        messageManager.registerMessageListener(Message.INVITATION, invitationListener);
        messageManager.registerMessageListener(Message.TEMPLATE, templateListener);
        messageManager.registerMessageListener(Message.CONTENT, documentListener);
        messageManager.registerMessageListener(Message.CONTENT, operationListener);
        messageManager.registerMessageListener(Message.COMPOUND, operationListener);
    }

    public InvitationController getInvitationController()
    {
        return invitationController;
    }

    /** Sends the invitation to its invitee. */
    public void sendInvitation(Invitation invitation)
    {
        send(invitation, invitation.getInvitee(), "Invitation");
    }

    /** Sends the invitee's answer back to the inviter. */
    public void sendInvitationAnswer(Invitation invitation)
    {
        send(invitation, invitation.getInviter(), "Invitation answer");
    }

    protected void send(Invitation invitation, User to, String subject)
    {
        Message msg = MessageFactory.createMsg(Message.INVITATION, dataServices.getLocalUser().getID(),
                new String[] { to.getPublicID() }, subject, Base64.encodeObject(invitation), null);
        getUserMessagingController(to.getPublicID(), true).send(SecurityFactory.applyBasicSecurity(msg));
    }

    /**
     * Sends the document's file to each person it is shared with, as a CONTENT message with the
     * subject DOCUMENT whose content is the document's id, the file's name and its bytes.
     */
    public void sendDocument(Document document) throws IOException
    {
        File file = new File(document.getDocumentPath());
        String content = document.getID() + "\n" + file.getName() + "\n"
                + Base64.encodeBytes(Files.readAllBytes(file.toPath()));
        String local = dataServices.getLocalUser().getID();
        List team = team(document);
        for (int i = 0; i < team.size(); i++) {
            User person = (User) team.get(i);
            MessagingController umc = getUserMessagingController(person.getPublicID(), true);
            if (umc.isHeld()) {
                umc.send(MessageFactory.createMsg(Message.EMAIL, local, new String[] { person.getPublicID() },
                        document.getTitle(), document.getTitle() + " was changed.", file.getPath()));
                continue;
            }
            Message msg = MessageFactory.createMsg(Message.CONTENT, local, new String[] { person.getPublicID() }, DOCUMENT, content, null);
            umc.send(SecurityFactory.applyBasicSecurity(msg));
        }
    }

    /**
     * A document another person sent is kept as that person's draft of it, and the data access
     * tells of the document's change (CHANGE_DOCUMENT) by that person, with the draft's path.
     */
    protected void documentReceived(Message msg)
    {
        try {
            String[] parts = msg.getBody().getContent().split("\n", 3);
            File draft = DocVersioning.storeDraft(parts[0], msg.getHeader().getSender(), parts[1], Base64.decode(parts[2]));
            User sender = dataServices.getDataAccess().select().user(msg.getHeader().getSender());
            Concept document = dataServices.getDataAccess().select().concept(parts[0]);
            if (sender != null && document instanceof Document)
                dataServices.getDataAccess().change().document(sender, (Document) document, draft.getPath(), "DRAFT");
        } catch (Exception e) {
            LOG.error("Unreadable document", e);
        }
    }

    /**
     * Sends a template file to each of these people (public ids, that is e-mail addresses, or
     * ids), as a TEMPLATE message with the comment as subject.
     *
     * @return the people it could not be sent to: those the program doesn't know
     */
    public String[] sendTemplate(String[] people, File template, String comment)
    {
        List failed = new ArrayList();
        String content;
        try {
            content = template.getName() + "\n" + Base64.encodeBytes(Files.readAllBytes(template.toPath()));
        } catch (IOException e) {
            return people;
        }
        String local = dataServices.getLocalUser().getID();
        for (int i = 0; i < people.length; i++) {
            String id = publicIDOf(people[i].trim());
            if (id == null) {
                failed.add(people[i]);
                continue;
            }
            Message msg = MessageFactory.createMsg(Message.TEMPLATE, local, new String[] { id }, comment == null ? "" : comment, content, null);
            getUserMessagingController(id, true).send(SecurityFactory.applyBasicSecurity(msg));
        }
        return (String[]) failed.toArray(new String[failed.size()]);
    }

    /** The public id of the person with this id or public id: online, else in the store; or null. */
    private String publicIDOf(String person)
    {
        if (presenceManager != null) {
            com.garretor.jxta.presence.PresenceData pd = presenceManager.getOnlineUsersPresenceData(person);
            if (pd != null)
                return pd.getEmail();
        }
        User user = person.length() == 0 ? null : dataServices.getDataAccess().select().user(person);
        return user == null ? null : user.getPublicID();
    }

    /**
     * A template another person sent is kept in the templates folder, and the data access tells
     * its listeners (TEMPLATE_RECEIVED, 960, with the file and its name), with that person as
     * requester.
     */
    protected void templateReceived(Message msg)
    {
        try {
            String[] parts = msg.getBody().getContent().split("\n", 2);
            File dir = new File(Env.get(Env.TEMPLATES_HOME));
            dir.mkdirs();
            File file = new File(dir, new File(parts[0]).getName());
            Files.write(file.toPath(), Base64.decode(parts[1]));
            DataAccess da = dataServices.getDataAccess();
            User sender = da.select().user(msg.getHeader().getSender());
            da.fireDataAccessEvent(new DataAccessEvent(da, sender == null ? dataServices.getLocalUser() : sender, file, TEMPLATE_RECEIVED, file.getName(), null, false));
        } catch (Exception e) {
            LOG.error("Unreadable template", e);
        }
    }

    /**
     * Hands the messages waiting for this peer to the user's storage peer, which keeps them until
     * the peer comes online.
     */
    public void sendMessagesToStoragePeer(String id)
    {
        List peers = Utilities.getStoragePeers();
        if (peers.isEmpty())
            return;
        MessagingController umc = getUserMessagingController(id, false);
        if (umc == null)
            return;
        List waiting = umc.getMailboxes().getOutbox().removeWaiting();
        MessagingController storage = getUserMessagingController((String) peers.get(0), true);
        for (int i = 0; i < waiting.size(); i++)
            storage.send((Message) waiting.get(i));
    }

    /** Whether the person of this (public) id gets e-mail updates: a NON_CALTAVEL_PERSON of the store. */
    protected boolean isNonCaltavelPerson(String id)
    {
        User user = dataServices.getDataAccess().select().user(id);
        return user != null && "NON_CALTAVEL_PERSON".equals(user.getType());
    }

    /** The comm of the e-mail updates, or null. */
    public Comm getEmailComm()
    {
        return emailComm;
    }

    /** Asks the user for the comments put before the e-mail updates when they are sent. */
    public void setAdditionalCommentsCallbackForEmails(EmailMessageAddtionalComments callback)
    {
        this.commentsCallback = callback;
    }

    /** Makes the pictures of the project pages that the e-mail updates carry. */
    public void setProjectPageImageCreatorForEmails(ProjectPageImageCreator creator)
    {
        this.pageImageCreator = creator;
    }

    /** Whether e-mail updates wait to be sent. */
    public boolean nonCaltavelOutboxMessagesNeedToBeSent()
    {
        List umcs = getAllUserMessagingControllers();
        for (int i = 0; i < umcs.size(); i++) {
            MessagingController umc = (MessagingController) umcs.get(i);
            if (umc.isHeld() && umc.getMailboxes().getOutbox().size() > 0)
                return true;
        }
        return false;
    }

    /** Sends the waiting e-mail updates, after the comments the user gives (if asked). */
    public void sendMessagesToAllNonCaltavelUsers()
    {
        String comment = commentsCallback == null ? null : commentsCallback.getAddtionalComments("Email Updates", null);
        List umcs = getAllUserMessagingControllers();
        for (int i = 0; i < umcs.size(); i++) {
            MessagingController umc = (MessagingController) umcs.get(i);
            if (!umc.isHeld())
                continue;
            List waiting = umc.getMailboxes().getOutbox().getMessages();
            for (int k = 0; comment != null && comment.length() > 0 && k < waiting.size(); k++) {
                Message msg = (Message) waiting.get(k);
                msg.getBody().setContent(comment + "\n\n" + msg.getBody().getContent());
            }
            umc.release();
        }
    }

    public NonCaltavelUserConverter getNonCaltavelUserConverter()
    {
        return nonCaltavelUserConverter;
    }

    /**
     * Makes a person who got e-mail updates a Caltavel user, when the account server holds an
     * account in good standing for them and the user confirms; the e-mail updates still waiting
     * for them are then dropped.
     */
    public void convertNonCaltavelUserToCaltavelUser(Person person, AccountService account)
    {
        if (nonCaltavelUserConverter.convert(person, account)) {
            synchronized (userMessagingControllers) {
                MessagingController umc = (MessagingController) userMessagingControllers.remove(person.getPublicID());
                if (umc != null)
                    umc.getMailboxes().getOutbox().removeWaiting();
            }
        }
    }

    /** Stops taking in messages. */
    public void dispose()
    {
        messageManager.unregisterMessageListener(Message.INVITATION, invitationListener);
        messageManager.unregisterMessageListener(Message.TEMPLATE, templateListener);
        messageManager.unregisterMessageListener(Message.CONTENT, documentListener);
        messageManager.unregisterMessageListener(Message.CONTENT, operationListener);
        messageManager.unregisterMessageListener(Message.COMPOUND, operationListener);
    }

    /** Who is online on the network; null when the comm is no JXTA comm. */
    public PresenceManager getPresenceManager()
    {
        return presenceManager;
    }

    /** Tells the listener of each message of this type (every type for null) taken in. */
    public void addMessageListener(String type, MessageListener listener)
    {
        messageManager.registerMessageListener(type, listener);
    }

    public void removeMessageListener(String type, MessageListener listener)
    {
        messageManager.unregisterMessageListener(type, listener);
    }

    /** Tells the listener of the changes of every mailbox of this type ("outbox"). */
    public void addMailboxEventListener(String type, MailboxListener listener)
    {
        synchronized (userMessagingControllers) {
            List listeners = (List) mailboxListeners.get(type);
            if (listeners == null)
                mailboxListeners.put(type, listeners = new ArrayList());
            listeners.add(listener);
            if (Outbox.TYPE.equals(type)) {
                for (Iterator it = userMessagingControllers.values().iterator(); it.hasNext();)
                    ((MessagingController) it.next()).getMailboxes().getOutbox().addMailboxListener(listener);
            }
        }
    }

    /** The messaging with the peer of this public id, made when create is set and there is none yet. */
    public MessagingController getUserMessagingController(String id, boolean create)
    {
        synchronized (userMessagingControllers) {
            MessagingController umc = (MessagingController) userMessagingControllers.get(id);
            if (umc == null && create) {
                umc = emailComm != null && isNonCaltavelPerson(id) ? new MessagingController(id, emailComm, true)
                        : new MessagingController(id, comm);
                userMessagingControllers.put(id, umc);
                List listeners = (List) mailboxListeners.get(Outbox.TYPE);
                for (int i = 0; listeners != null && i < listeners.size(); i++)
                    umc.getMailboxes().getOutbox().addMailboxListener((MailboxListener) listeners.get(i));
            }
            return umc;
        }
    }

    public List getAllUserMessagingControllers()
    {
        synchronized (userMessagingControllers) {
            return new ArrayList(userMessagingControllers.values());
        }
    }

    /** Whether the peer of this id is one of the user's storage peers. */
    public boolean isStoragePeer(String id)
    {
        return Utilities.getStoragePeers().contains(id);
    }

    public boolean isAStoragePeerOnline()
    {
        List peers = Utilities.getStoragePeers();
        for (int i = 0; presenceManager != null && i < peers.size(); i++) {
            if (presenceManager.isOnline((String) peers.get(i)))
                return true;
        }
        return false;
    }

    /** Whether no message is on its way. */
    public boolean canStop()
    {
        List umcs = getAllUserMessagingControllers();
        for (int i = 0; i < umcs.size(); i++) {
            if (((MessagingController) umcs.get(i)).isLocked())
                return false;
        }
        return true;
    }

    /**
     * An event the local user (or the program for them) caused on a concept, marked to be
     * converted to a message, goes as its operation to each other person on the concept's ACL. A
     * person just added to the concept gets the whole concept whose ACL that is, with all it holds,
     * first, and a person without Caltavel an e-mail update.
     */
    public void dataAccessCallback(DataAccessEvent e)
    {
        String local = dataServices.getLocalUser().getID();
        int type = e.getType();
        if (!e.convertToMsg() || !(e.getSource() instanceof Concept) || bodyType(e.getGroup()) == Body.TEXT
                || type == ADD_ACL_USER || type == REMOVE_ACL_USER
                || (e.getRequester() != null && !e.getRequester().getID().equals(local)))
            return;
        Concept source = (Concept) e.getSource();
        List team = team(source);
        for (int i = 0; i < team.size(); i++) {
            User person = (User) team.get(i);
            MessagingController umc = getUserMessagingController(person.getPublicID(), true);
            if (umc.isHeld()) {
                emailUpdate(umc, e, source);
                continue;
            }
            boolean whole = type == ADD_USER && person.getID().equals(((User) e.getValue()).getID());
            List ops = new ArrayList();
            if (whole)
                collect(source.getLocationOfAcl(), ops, new HashSet());
            ops.add(operation(type, source, e.getValue(), e.getData()));
            Body body = new OperationBody(whole ? Body.COMPOUND : bodyType(e.getGroup()), Base64.encodeObject((Serializable) ops));
            Message msg = MessageFactory.createMsg(whole ? Message.COMPOUND : Message.CONTENT, local,
                    new String[] { person.getPublicID() }, DataUtilities.typeToString(type), body);
            umc.send(SecurityFactory.applyBasicSecurity(msg));
        }
    }

    /**
     * What goes to a person without Caltavel is an e-mail update: the event's text, added to the
     * update of its page that waits to be sent, or in a new one, with the page's picture as it is
     * now.
     */
    protected void emailUpdate(MessagingController umc, DataAccessEvent e, Concept source)
    {
        Concept page = e.getLocation() instanceof Project ? (Concept) e.getLocation() : source;
        String label = DataUtilities.createEventLabel(e);
        String image = pageImageCreator == null ? null : pageImageCreator.getImageName(page);
        Message update = (Message) emailUpdates.get(umc.getID() + page.getID());
        if (update != null && umc.getMailboxes().getOutbox().getMessages().contains(update)) {
            update.getBody().setContent(update.getBody().getContent() + "\n" + label);
            update.setAttachment(MessagePartFactory.createAttachment(image));
            return;
        }
        update = MessageFactory.createMsg(Message.EMAIL, dataServices.getLocalUser().getID(), new String[] { umc.getID() },
                page.getTitle(), label, image);
        emailUpdates.put(umc.getID() + page.getID(), update);
        umc.send(update);
    }

    /** The people on the concept's ACL other than the local user, as the store knows them. */
    protected List team(Concept concept)
    {
        List team = new ArrayList();
        String local = dataServices.getLocalUser().getID();
        String[] people = concept.getAcl() == null ? new String[0] : concept.getAcl().getPrincipalIDs();
        for (int i = 0; i < people.length; i++) {
            User person = people[i].equals(local) ? null : dataServices.getDataAccess().select().user(people[i]);
            if (person != null)
                team.add(person);
        }
        return team;
    }

    /** The body type of the operations of an event group; TEXT for what is no operation. */
    protected static int bodyType(int group)
    {
        switch (group) {
        case INSERTED: return Body.INSERT;
        case ADDED: return Body.ADD;
        case CHANGED: return Body.CHANGE;
        case REMOVED: return Body.REMOVE;
        case DELETED: return Body.DELETE;
        case RESTORED: return Body.RESTORE;
        default: return Body.TEXT;
        }
    }

    /**
     * An operation as it travels: its type, source, value and data, and what the other side needs
     * beside them to insert the item added (its value, or its source when it has none): the ends
     * of a relationship, the name and bytes of a document's file.
     */
    protected Object[] operation(int type, Concept source, Object value, Object data)
    {
        Object extra = null;
        Object item = value instanceof Child ? ((Child) value).getConcept() : value == null ? source : value;
        if (item instanceof Relationship) {
            Relationship r = (Relationship) item;
            extra = new Concept[] { r.getPrimary(), r.getSecondary() };
        } else if (item instanceof Document && (type / 100 == ADDED / 100 || type / 100 == INSERTED / 100)) {
            File file = new File(((Document) item).getDocumentPath());
            try {
                extra = new Object[] { file.getName(), Files.readAllBytes(file.toPath()) };
            } catch (IOException x) {
                LOG.warn("The file of " + ((Document) item).getTitle() + " is not sent", x);
            }
        }
        return new Object[] { new Integer(type), source, value, data, extra };
    }

    /**
     * The operations that make the concept and all it holds: its children (pages and shapes),
     * lines, documents, tasks and notes, each with what it holds.
     */
    protected void collect(Concept c, List ops, Set done)
    {
        if (!done.add(c.getID()))
            return;
        ops.add(operation(INSERT_CONCEPT, c, null, null));
        List held = new ArrayList();
        if (c instanceof Project) {
            held.addAll(((Project) c).getChildren().getConcepts());
            held.addAll(((Project) c).getDocuments().getConcepts());
        }
        held.addAll(c.getTasks().getConcepts());
        held.addAll(c.getRemarks().getConcepts());
        held.addAll(c.getRelationships().getConcepts());
        for (int i = 0; i < held.size(); i++) {
            Concept item = (Concept) held.get(i);
            int type = item instanceof Child ? ADD_CHILD : item instanceof Document ? ADD_DOCUMENT : item instanceof Task ? ADD_TASK
                    : item instanceof Remark ? ADD_REMARK : ADD_RELATIONSHIP;
            if (type != ADD_RELATIONSHIP)
                collect(item instanceof Child ? ((Child) item).getConcept() : item, ops, done);
            ops.add(operation(type, c, item, null));
        }
    }

    /**
     * Applies the operations another person the store knows sent to the store, with that person as
     * requester. A shared project that lands on no page is an orphan (ORPHAN_INSERT).
     */
    protected void operationsReceived(Message msg)
    {
        try {
            User sender = dataServices.getDataAccess().select().user(msg.getHeader().getSender());
            if (sender == null)
                return;
            List ops = (List) Base64.decodeToObject(msg.getBody().getContent(), SHARED_CLASSES);
            for (int i = 0; i < ops.size(); i++)
                apply(sender, (Object[]) ops.get(i));
            Concept shared = ops.isEmpty() ? null : local(sender, (Concept) ((Object[]) ops.get(0))[1], null);
            if (msg.getBody().getType() == Body.COMPOUND && shared instanceof Project && shared.getLocations().size() == 0)
                dataServices.fireDataAccessEvent(ORPHAN_INSERT, shared);
        } catch (Exception e) {
            LOG.error("Unreadable operation", e);
        }
    }

    /** Applies one operation through the data-access tools, if the sender's rights allow it. */
    protected void apply(User sender, Object[] op)
    {
        int type = ((Integer) op[0]).intValue();
        DataAccess da = dataServices.getDataAccess();
        Concept source = local(sender, (Concept) op[1], op[2] == null ? op[4] : null);
        // the sender acts only on what the concept's ACL lets them read, and deletes only what they own
        if (!da.remove().authorized(sender, Permissions.READ, source) || (type == DELETE_CONCEPT && !source.isOwner(sender.getID())))
            return;
        Object value = op[2] instanceof Child ? ((Child) op[2]).getConcept() : op[2];
        if (value instanceof Concept)
            value = local(sender, (Concept) value, op[4]);
        else if (value instanceof User)
            value = local(sender, (User) value);
        Object data = op[3];
        switch (type) {
        case ADD_CHILD:
            if (((Project) source).getChildren().indexOf(((Concept) value).getID()) < 0)
                da.add().child(sender, (Project) source, (Concept) value, ((Child) op[2]).getLayout());
            break;
        case ADD_RELATIONSHIP:
            if (source.getRelationships().indexOf(((Concept) value).getID()) < 0)
                da.add().relationship(sender, source, (Relationship) value);
            break;
        case ADD_DOCUMENT:
            if (((Project) source).getDocuments().indexOf(((Concept) value).getID()) < 0)
                da.add().document(sender, (Project) source, (Document) value);
            break;
        case ADD_TASK:
            if (source.getTasks().indexOf(((Concept) value).getID()) < 0)
                da.add().task(sender, source, (Task) value);
            break;
        case ADD_REMARK:
            if (source.getRemarks().indexOf(((Concept) value).getID()) < 0)
                da.add().remark(sender, source, (Remark) value);
            break;
        case ADD_USER:
            if (!source.getAcl().hasEntry(((User) value).getID()))
                da.add().user(sender, source, (User) value, (Permissions) data);
            break;
        case REMOVE_CHILD:
        case REMOVE_RELATIONSHIP:
        case REMOVE_DOCUMENT:
        case REMOVE_TASK:
        case REMOVE_REMARK:
            da.remove().concept(sender, source, (Concept) value);
            break;
        case REMOVE_USER:
            da.remove().user(sender, source, (User) value);
            break;
        case CHANGE_LAYOUT:
            da.change().layout(sender, source, (double[]) value);
            break;
        case CHANGE_CHILD_LAYOUT:
            if (data instanceof AffineTransform)
                da.change().layout(sender, (Project) source, (Concept) value, (AffineTransform) data);
            else if (data instanceof double[])
                da.change().layout(sender, (Project) source, (Concept) value, (double[]) data);
            break;
        case CHANGE_VISUAL_PROP:
            da.change().visualProperty(sender, source, (String) value, (String) data);
            break;
        case CHANGE_USERS_PERMISSIONS:
            da.change().permissions(sender, source, (User) value, (Permissions) data);
            break;
        case CHANGE_OWNER:
            da.change().owner(sender, source, (User) value);
            break;
        case CHANGE_IS_RECURRENCE:
            da.change().isRecurring(sender, source, ((Boolean) value).booleanValue());
            break;
        case RESTORE_CONCEPT:
            da.restore().concept(sender, source.getID(), ((Concept) value).getID());
            break;
        case DELETE_CONCEPT:
            da.delete().item(source);
            break;
        default:
            if (value instanceof String)
                da.change().stringValue(sender, source, (String) value, type);
            else if (value instanceof Long)
                da.change().longValue(sender, source, ((Long) value).longValue(), type);
            else if (value instanceof Integer)
                da.change().intValue(sender, source, ((Integer) value).intValue(), type);
        }
    }

    /**
     * The store's concept of this id, or the copy that came, inserted with its people and the
     * ends of a relationship or the file of a document (extra) that came with it.
     */
    protected Concept local(User sender, Concept copy, Object extra)
    {
        DataAccess da = dataServices.getDataAccess();
        Concept c = da.select().concept(copy.getID());
        // a project placed on a page is found as the page's child
        if (c instanceof Child && !(copy instanceof Child))
            c = ((Child) c).getConcept();
        if (c != null)
            return c;
        if (copy.hasAcl()) {
            AclEntry[] entries = copy.getAcl().getEntries();
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].getPrincipal() instanceof AclUser)
                    ((AclUser) entries[i].getPrincipal()).setUser(local(sender, ((AclUser) entries[i].getPrincipal()).getUser()));
            }
            if (copy.getAcl().getOwner() instanceof AclUser)
                ((AclUser) copy.getAcl().getOwner()).setUser(local(sender, ((AclUser) copy.getAcl().getOwner()).getUser()));
        }
        if (copy instanceof Relationship && extra instanceof Concept[]) {
            ((Relationship) copy).setPrimary(local(sender, ((Concept[]) extra)[0], null));
            ((Relationship) copy).setSecondary(local(sender, ((Concept[]) extra)[1], null));
        } else if (copy instanceof Document && extra instanceof Object[]) {
            File file = new File(new File(Env.get(Env.DOCUMENTS_HOME), copy.getID()), new File((String) ((Object[]) extra)[0]).getName());
            file.getParentFile().mkdirs();
            try {
                Files.write(file.toPath(), (byte[]) ((Object[]) extra)[1]);
                copy.setDocumentPath(file.getPath());
            } catch (IOException x) {
                LOG.error("The file of " + copy.getTitle() + " is not kept", x);
            }
        }
        da.insert().concept(sender, copy);
        return copy;
    }

    /** The store's person of this id, or the copy that came, inserted. */
    protected User local(User sender, User copy)
    {
        User u = dataServices.getDataAccess().select().user(copy.getID());
        if (u == null) {
            dataServices.getDataAccess().insert().user(copy);
            u = copy;
        }
        return u;
    }

    /**
     * An invitation for the local user is a new one; one the local user sent comes back with the
     * invitee's answer.
     */
    protected void invitationReceived(Message msg)
    {
        try {
            Invitation invitation = (Invitation) Base64.decodeToObject(msg.getBody().getContent(), SHARED_CLASSES);
            String local = dataServices.getLocalUser().getID();
            if (invitation.getInviter().getID().equals(local))
                invitationController.answered(invitation);
            else if (invitation.getInvitee().getID().equals(local))
                invitationController.received(invitation);
        } catch (Exception e) {
            LOG.error("Unreadable invitation", e);
        }
    }
}
