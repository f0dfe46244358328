package com.caltavel;

import com.caltavel.comm.Comm;
import com.caltavel.comm.JxtaComm;
import com.caltavel.concept.Document;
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
import com.caltavel.message.event.MessageAdapter;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.models.InvitationModel;
import com.caltavel.user.User;
import com.caltavel.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What the local user sends to other peers and takes in from them, over the network's Comm: each
 * message to a peer waits in that peer's outbox (its MessagingController) until the comm has sent
 * it. The network knows a peer by its user's public id (e-mail address): the messages go to it,
 * and each peer's outbox has it as id. The buddy invitations and their answers travel as
 * INVITATION messages whose content is the invitation.
 */
public class Messaging
{
    private static transient Logger LOG = Logger.getLogger(Messaging.class);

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
        if (comm instanceof JxtaComm)
            presenceManager = new PresenceManager((JxtaComm) comm, dataServices.getLocalUser());
        this.invitationController = new InvitationController(new InvitationModel(dataServices), this);
        messageManager.registerMessageListener(Message.INVITATION, invitationListener);
        messageManager.registerMessageListener(Message.TEMPLATE, templateListener);
        messageManager.registerMessageListener(Message.CONTENT, documentListener);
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
        String[] people = document.getAcl().getPrincipalIDs();
        for (int i = 0; i < people.length; i++) {
            User person = people[i].equals(local) ? null : dataServices.getDataAccess().select().user(people[i]);
            if (person == null)
                continue;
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

    /** A document another person sent is kept as that person's draft of it. */
    protected void documentReceived(Message msg)
    {
        try {
            String[] parts = msg.getBody().getContent().split("\n", 3);
            DocVersioning.storeDraft(parts[0], msg.getHeader().getSender(), parts[1], Base64.decode(parts[2]));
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
     * its listeners (TEMPLATE_RECEIVED, 960, with the file).
     */
    protected void templateReceived(Message msg)
    {
        try {
            String[] parts = msg.getBody().getContent().split("\n", 2);
            File dir = new File(Env.get(Env.TEMPLATES_HOME));
            dir.mkdirs();
            File file = new File(dir, new File(parts[0]).getName());
            Files.write(file.toPath(), Base64.decode(parts[1]));
            dataServices.fireDataAccessEvent(960, file);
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
     * An invitation for the local user is a new one; one the local user sent comes back with the
     * invitee's answer.
     */
    protected void invitationReceived(Message msg)
    {
        try {
            Invitation invitation = (Invitation) Base64.decodeToObject(msg.getBody().getContent());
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
