package com.caltavel;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.user.User;

/**
 * The data side of the Application: the store's DataAccess and the local user who makes the
 * requests on it.
 */
public class DataServices
{
    private DataAccess dataAccess;
    private User localUser;

    /**
     * Either value may be null here, but fireDataAccessEvent dereferences dataAccess, so it must
     * be set before any event is fired.
     */
    public DataServices(DataAccess dataAccess, User localUser)
    {
        this.dataAccess = dataAccess;
        this.localUser = localUser;
    }

    public DataAccess getDataAccess()
    {
        return dataAccess;
    }

    /** The store of the profile the program has loaded. */
    public void setDataAccess(DataAccess dataAccess)
    {
        this.dataAccess = dataAccess;
    }

    public User getLocalUser()
    {
        return localUser;
    }

    public void setLocalUser(User localUser)
    {
        this.localUser = localUser;
    }

    /**
     * Tells the data access listeners of an event that is no change of the store (a SHOW_x request
     * of a menu, for example), made by the local user.
     */
    public void fireDataAccessEvent(int type, Object source)
    {
        // localUser is read at call time, so a later setLocalUser changes the user of every later
        // event.
        dataAccess.fireDataAccessEvent(new DataAccessEvent(dataAccess, localUser, source, type, null, null, false));
    }
}
