package com.caltavel;

import com.caltavel.comm.Comm;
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

import org.apache.log4j.Logger;

/**
 * What the local user sends to other peers and takes in from them, over the network's Comm: the
 * buddy invitations and their answers travel as INVITATION messages whose content is the
 * invitation.
 */
public class Messaging
{
    private static transient Logger LOG = Logger.getLogger(Messaging.class);

    private DataServices dataServices;
    private Comm comm;
    private InvitationController invitationController;

    /**
     * @param comm           what carries the messages to the other peers
     * @param messageManager what hands on the messages the comm takes in
     */
    public Messaging(DataServices dataServices, Comm comm, MessageManager messageManager)
    {
        this.dataServices = dataServices;
        this.comm = comm;
        this.invitationController = new InvitationController(new InvitationModel(dataServices), this);
        messageManager.registerMessageListener(Message.INVITATION, new MessageAdapter() {
            public void messageReceived(MessageEvent e)
            {
                invitationReceived(e.getMessage());
            }
        });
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
                new String[] { to.getID() }, subject, Base64.encodeObject(invitation), null);
        comm.sendMsg(SecurityFactory.applyBasicSecurity(msg));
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
