package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.EventGroup;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of the store as the program sees them: the local user, the buddies, and the users
 * found by id or public id (e-mail).
 */
public class UserServices
{
    private DataServices dataServices;

    public UserServices(DataServices dataServices)
    {
        this.dataServices = dataServices;
    }

    protected DataAccess getDataAccess()
    {
        return dataServices.getDataAccess();
    }

    public User getLocalUser()
    {
        return dataServices.getLocalUser();
    }

    public boolean isLocalUser(String id)
    {
        User local = getLocalUser();
        // Matches either the internal id or the public id. Gives false when there is no local user
        // or id is null.
        return local != null && id != null && (id.equals(local.getID()) || id.equals(local.getPublicID()));
    }

    /** The user whose id or public id (an e-mail address) is given, or null. */
    public User getUser(String id)
    {
        if (id == null || id.length() == 0)
            return null;
        return getDataAccess().select().user(id);
    }

    /** A Caltavel user is a person of the store that is no NON_CALTAVEL_PERSON. */
    public boolean isCaltavelUser(String id)
    {
        User user = getUser(id);
        // A user whose type is null still counts as a Caltavel user.
        return user != null && !"NON_CALTAVEL_PERSON".equals(user.getType());
    }

    public List getAllBuddies()
    {
        // Queries every Person. The local user is left out even when marked as a buddy.
        List people = getDataAccess().select().query(Person.class, "");
        List buddies = new ArrayList();
        for (int i = 0; i < people.size(); i++) {
            Person p = (Person) people.get(i);
            if (p.isBuddy() && !isLocalUser(p.getID()))
                buddies.add(p);
        }
        return buddies;
    }

    public boolean hasBuddies()
    {
        // Builds the whole buddy list only to test whether it is empty.
        return !getAllBuddies().isEmpty();
    }

    /** Stores a user not yet in the store. */
    public void addNewUser(User user)
    {
        // A user already found by its id is left unchanged, so no duplicate is inserted.
        if (getUser(user.getID()) == null)
            getDataAccess().insert().user(user);
    }

    /** The concept named as the person's home, or null. */
    public Concept getHomeConceptFor(Person person)
    {
        String homeID = person.getHomeID();
        return homeID == null ? null : getDataAccess().select().concept(homeID);
    }

    /**
     * Asks the account server about the account of this e-mail address: null when the server
     * could not be asked.
     */
    public AccountService getAccountInformationForEmailFromServer(String email)
    {
        AccountService acct = new AccountService();
        acct.setAccountEmail(email);
        // A null result from loadAccountInformation means the load worked, and any other result
        // means it failed.
        return acct.loadAccountInformation() == null ? acct : null;
    }

    /**
     * A person made from what the account server holds for this account id, or null when the
     * server holds no such account.
     */
    public User createUserUsingInformationFromAccountService(String accountID)
    {
        AccountService acct = new AccountService();
        acct.setAccountId(accountID);
        // Refused when the load returns a non-null result or the account has no status.
        if (acct.loadAccountInformation() != null || acct.hasNoStatus())
            return null;
        // An existing user is found by the account's e-mail and returned unchanged. Only a newly
        // made person takes the account id as its id, and that person is not stored here.
        User user = getUser(acct.getAccountEmail());
        if (user == null) {
            user = UserFactory.createPerson(acct.getAccountName(), acct.getAccountEmail());
            user.setID(acct.getAccountID());
        }
        return user;
    }

    /** Tells the listener of each change of a user (the data access's user events). */
    public void addUserEventListener(final DataAccessEventListener listener)
    {
        getDataAccess().addDataAccessListener(new DataAccessEventListener() {
            public void dataAccessCallback(DataAccessEvent e)
            {
                // Select events are never forwarded. Other events pass when their type is in the
                // user group or a User is their source or value.
                if (!e.isSelectEvent() && (EventGroup.USER_GROUP.hasEvent(e.getType())
                        || e.getSource() instanceof User || e.getValue() instanceof User))
                    listener.dataAccessCallback(e);
            }
        });
    }
}
