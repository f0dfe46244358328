package com.caltavel.im;

import com.caltavel.Application;
import com.caltavel.Confirmation;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.datatransfer.PersonTransfer;
import com.caltavel.user.User;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the DropTargetHandler that creates a new IMSession with a drop.
 */
public class IMDropHandler extends DefaultDropTargetListener
{

    // ====== Variables ====== //
    private IMSessionsManager     imSessionsManager;	// Manager on which to add the new IM session


    // ====== Constructor ===== //
    public IMDropHandler(IMSessionsManager imSessionsManager)
    {
		this.imSessionsManager = imSessionsManager;
    }


    // ====== Public Methods ====== //
    /**
     * Returns the messaging manager to add new sessions to drops
     */
    public IMSessionsManager getIMSessionsManager()
    {
		return imSessionsManager;
    }


    // ====== Overidden Methods ===== //
    /**
     * Uses the super's userlist to create a new IMSession with each user that was dropped.
     *
     * @param users a List object of User objects
     */
    public void importUsers(List users)
    {
		// Don't create a new session for offline users
		users = getOnlineUsers(users);
		// Every dropped person was offline or the local user, so no session is created.
		if (users.size() == 0) 
		{
		    Confirmation.confirmMessage("Converstaions", "A conversation was not started.");
		    return;
		}

		Application app = imSessionsManager.getApplication();
		// The session is started by the local user and registered before anyone is invited.
		IMSession session = IMSessionFactory.createSession(app, app.getUserServices().getLocalUser());
		imSessionsManager.addSession(session);
		for (int j = 0; j < users.size(); j++) 		
		{
		    User user = (User) users.get(j);
		    // A person who is already a member gets a notice instead of a second invite.
		    if (!session.hasMember(user.getPublicID())) 
		    {
				session.inviteMember(user.getPublicID());
		    }
		    else
		    {
		    	Confirmation.confirmMessage("Add Person to Conversation","This person is already involved in this converation."); 
		    }
		}
    }


    /**
     * Returns true if PERSON_FLAVOR flavor is supported.
     */
    public boolean acceptDrag(DropTargetDragEvent e)
    {
		// Only drags that carry people are accepted.
		return e.isDataFlavorSupported(PersonTransfer.PERSON_FLAVOR);
    }


    /**
     * Returns true if PERSON_FLAVOR flavor is supported.
     */
    public boolean acceptDrop(DropTargetDropEvent e)
    {
		return e.isDataFlavorSupported(PersonTransfer.PERSON_FLAVOR);
    }


    // ====== Protected Methods ===== //
    /**
     * Removes offline users and the local user from the list before returning it.
     *
     * @param users a List object of User objets
     * @return a List object
     */
    protected List getOnlineUsers(List users)
    {
		// Find all the online users and keep only them
		for (Iterator itr = users.iterator(); itr.hasNext(); ) 
		{
		    User user = (User) itr.next();
		    // The list passed in is changed in place through its iterator, so it must support
		    // remove(). The local user is removed with a message.
		    if (!user.equals(imSessionsManager.getApplication().getUserServices().getLocalUser())) 
		    {
				// Each offline person is removed, and isUserOnline has already shown that person's
				// dialog.
				if (!isUserOnline(user)) itr.remove();
			}
		    else
		    {
		    		Confirmation.confirmGenericMessage("Conversations", "They say you shouldn't talk to yourself.");
				itr.remove();
		    }
		}
	
		return users;
    }


    /**
     * Return true if the user is online, otherwise shows the offline dialog.
     *
     * @param user an User object
     * @return a Boolean object
     */
    protected boolean isUserOnline(User user) 
    {
		// Only the exact, case-sensitive status "Online" counts; any other status shows the
		// offline dialog.
		if (imSessionsManager.getApplication().getMessaging().getPresenceManager().getStatus(user.getPublicID()).equals(
		    "Online")) 
		{
		    return true;
		}
	
		showOfflineDialog(user);
		return false;
    }


    /**
     * Displays a dialog that informs the user that it can't converse with this user.
     *
     * @param user an User object
     */
    protected void showOfflineDialog(User user)
    {
	Confirmation.confirmGenericMessage("Person Offline", "\"" + user.getFormattedName() + "\" is offline and can not be contacted.");
    }
}
