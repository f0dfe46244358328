package com.caltavel.controllers;

import com.caltavel.Messaging;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.invitation.Invitation;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.invitation.event.InvitationEventListener;
import com.caltavel.models.InvitationModel;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import com.garretor.jxta.presence.PresenceData;

import java.util.List;
import java.util.Vector;

import javax.jdo.JDOHelper;
import javax.jdo.Transaction;

/**
 * Sends the local user's buddy invitations, takes in those of others, and handles the answers:
 * an accepted invitation makes inviter and invitee buddies of each other.
 */
public class InvitationController
{
    private InvitationModel model;
    private Messaging messaging;
    /**
     * The list is synchronized, and firing works on a copy, so a listener may add or remove
     * listeners while an event is dispatched.
     */
    private final List listeners = new Vector();

    /**
     * @param messaging what carries the invitations and answers to the other peer
     */
    public InvitationController(InvitationModel model, Messaging messaging)
    {
        this.model = model;
        this.messaging = messaging;
    }

    public InvitationModel getInvitationModel()
    {
        return model;
    }

    public void addInvitationEventListener(InvitationEventListener l)
    {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeInvitationEventListener(InvitationEventListener l)
    {
        listeners.remove(l);
    }

    protected void fireInvitationEvent(Invitation invitation, int type, boolean remote)
    {
        InvitationEvent e = new InvitationEvent(this, invitation, type, remote);
        Object[] list = listeners.toArray();
        for (int i = 0; i < list.length; i++)
            ((InvitationEventListener) list[i]).invitationEvent(e);
    }

    /**
     * Whether this person, seen online, may be invited: not the local user, not a buddy already,
     * and not invited already.
     */
    public boolean canInvite(PresenceData presence)
    {
        return canInvite(presence.getID(), presence.getEmail());
    }

    protected boolean canInvite(String id, String email)
    {
        Person local = model.getLocalUser();
        // Someone is the local user if the ID matches, or if the email equals the local user's
        // public ID.
        if (local.getID().equals(id) || local.getPublicID().equals(email))
            return false;
        // A user not stored here, or stored but not a Person, passes this check.
        User user = model.getDataServices().getDataAccess().select().user(id);
        if (user instanceof Person && ((Person) user).isBuddy())
            return false;
        // Only invitations the local user sent are matched, by invitee ID. Received invitations do
        // not block an invitation.
        List sent = model.getSentInvitations();
        for (int i = 0; i < sent.size(); i++) {
            if (((Invitation) sent.get(i)).getInvitee().getID().equals(id))
                return false;
        }
        return true;
    }

    /** Sends the invitation to its invitee, unless the invitee can't be invited. */
    public void invite(Invitation invitation)
    {
        User invitee = invitation.getInvitee();
        // A refused invitee returns silently: nothing is stored, sent or fired.
        if (!canInvite(invitee.getID(), invitee.getPublicID()))
            return;
        model.add(invitation);
        messaging.sendInvitation(invitation);
        fireInvitationEvent(invitation, InvitationEvent.SENT, false);
    }

    /** A stored invitation takes the answer in a transaction of the local user's store. */
    public void setAnswer(Invitation invitation, int answer)
    {
        // JDO allows a stored object to change only inside a transaction, unless nontransactional
        // writes are on. An unstored invitation just takes the value.
        if (!JDOHelper.isPersistent(invitation)) {
            invitation.setAnswer(answer);
            return;
        }
        // The shared lock keeps other holders of the lock from beginning on the same shared
        // transaction meanwhile.
        synchronized (DataAccessTool.transactionLock) {
            Transaction tx = model.getDataServices().getDataAccess().getTransaction();
            tx.begin();
            invitation.setAnswer(answer);
            tx.commit();
        }
    }

    /**
     * Sends the local user's answer back to the inviter; an accepted invitation makes the inviter
     * a buddy. The invitation is then no longer open.
     */
    public void answer(Invitation invitation)
    {
        // The inviter is made a buddy before the invitation is removed and the answer sent. A
        // refusal only removes and sends. No listener event fires here.
        if (invitation.getAnswer() == Invitation.ACCEPTED)
            addBuddy(invitation.getInviter());
        model.remove(invitation);
        messaging.sendInvitationAnswer(invitation);
    }

    /** An invitation of another user has arrived. */
    public void received(Invitation invitation)
    {
        // the inviter comes as the sender's own record, which is a buddy of nobody here until the
        // invitation is accepted
        if (invitation.getInviter() instanceof Person && !JDOHelper.isPersistent(invitation.getInviter()))
            ((Person) invitation.getInviter()).setIsBuddy(false);
        model.add(invitation);
        fireInvitationEvent(invitation, InvitationEvent.RECEIVED, true);
    }

    /** The invitee's answer to one of the local user's invitations has arrived. */
    public void answered(Invitation invitation)
    {
        // Only an acceptance makes the invitee a buddy. The invitation is removed and listeners
        // are told either way.
        if (invitation.getAnswer() == Invitation.ACCEPTED)
            addBuddy(invitation.getInvitee());
        model.remove(invitation);
        fireInvitationEvent(invitation, InvitationEvent.ANSWERED, true);
    }

    private void addBuddy(User user)
    {
        com.caltavel.dataaccess.DataAccess da = model.getDataServices().getDataAccess();
        // The stored record is looked up by ID, so an existing one becomes the buddy. Both casts
        // need a Person, or a ClassCastException is thrown.
        Person person = (Person) da.select().user(user.getID());
        if (person == null) {
            // Only a user unknown here is inserted, and then the given object itself becomes the
            // buddy.
            da.insert().user(user);
            person = (Person) user;
        }
        da.add().buddy(model.getLocalUser(), person);
    }
}
