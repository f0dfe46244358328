package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.security.acl.AccessControlledItem;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.Env;

import java.util.Calendar;

import javax.jdo.Transaction;

import org.apache.log4j.Logger;

/**
 * Base for the data access tools. Authorization is checked against each item's ACL. Events fire
 * after a change, once the modified dates are stamped. Errors fire after any open transaction is
 * rolled back.
 */
public abstract class DataAccessTool implements DataAccessConstants {

	protected static Logger LOG = Logger.getLogger(DataAccessTool.class);
			
	/** The error message segment when a user does not have permission.
     */
    public static final String PERMISSION_ERR_SEGMENT = " does not have the proper permission.";
    
    /** an empty security exception. */
    protected static Exception exception = new SecurityException();

    private AccessControlledItem aci;

    public abstract DataAccess getDataAccess();

    public abstract void setDataAccess(DataAccess dataAccess);

    /**
     * This method is used to check if a user is authorized with a certain 
     * permission level for a relationship. Both concepts of the relationship
     * are checked.
     * 
     * @param user - The user to authenticated.
     * @param permission - The permission to check for.
     * @param value - The value to check against.
     * @return true if the user is authorized for both concepts
     */
    public boolean authorized(User user, int permission, Relationship value) {
        try {
            // Both concepts must pass. A primary or secondary that is not an AccessControlledItem,
            // or a null relationship, throws, and the exception is caught as a refusal.
            if (!authorized(user, permission, (AccessControlledItem) value.getPrimary()) ||
                !authorized(user, permission, (AccessControlledItem) value.getSecondary())) {
            	return false;
            }
            return true;
        } catch (Exception e) {
           return false;
        }
    }

    /**
     * This method logs whether the user has the proper security permission
     * level to access the <code>source</code>.
     * @param user - The user to authenticated.
     * @param permission - The permission to check for.
     * @param source - the parameter that is being access controlled in some way
     * @return true if the user is authorized, or if no ACL governs the source
     */
    public boolean authorized(User user, int permission, AccessControlledItem source) {
        // The result stays false when anything throws, so a null user or source is refused.
        boolean result = false;
        try {
        	// An item that no ACL governs yet (a new concept not yet placed on a page) is open.
        	result = source.getAcl() == null || source.getAcl().checkPermission(user.getID(), permission);
        	// Every check is logged at info level, whatever the result.
        	LOG.info("AUTHORIZATION CHECK [User=" + user.getPublicID() + "; Min Permission Level=" + permission + "; Authorized=" + result + "; has acl=" + source.hasAcl() + "; acl is null=" + (source.getAcl() == null) + "]");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * This method checks whether the user has the proper security permission
     * level to access the <code>source</code>.
     * @param user - The user to authenticated.
     * @param permission - The permission to check for.
     * @param source - the parameter that is being access controlled in some way
     * @return true if the user is authorized
     */
    public boolean authorized(User user, int permission, Object source) {
        try {
            // An object that is not an AccessControlledItem fails the cast and is allowed here,
            // unlike in the typed overloads. A null source casts and is refused by them.
            return authorized(user, permission, (AccessControlledItem)source);
        } catch (Exception e) {
            return true;
        }
    }

    protected boolean isLocalUser(User user) {
	    // A user is local only when the ID equals the com.caltavel.user.id setting. A null user or
	    // ID throws.
	    return user.getID().equals(Env.get("com.caltavel.user.id"));
        
    }
        
    /**
     * This method will fire a {@link DataAccessEvent} once
     * the action is completed.
     * @param requester - the requester causing the action
     * @param location - the last location the object was located
     * @param source - the object being accessed (ie: the object changed)
     * @param type - the data type of object 
     * @param value - the additional value pertaining to the change. Example: when adding a permission the value would be the username who's being added. 
     * @param data - additional data in which some objects need in order to process.
     */
    public void fireDataAccessEvent(User requester, Object location, Object source, int type, Object value, Object data, boolean ctm) {
    	// Each Concept among the four is stamped in its own transaction before the event is built,
    	// so listeners see the new dates. Nulls and non-concepts are skipped.
    	updateModifiedDateForObject(location);
    	updateModifiedDateForObject(source);
    	updateModifiedDateForObject(value);
    	updateModifiedDateForObject(data);
        DataAccessEvent event = new DataAccessEvent(getDataAccess(), requester, location, source, type, value, data, ctm);
        getDataAccess().fireDataAccessEvent(event);
    }

    /**
     * This method will fire a {@link DataAccessEvent} once
     * the action is completed.
     * @param requester - the requester causing the action
     * @param location - the last location the object was located
     * @param source - the object being accessed (ie: the object changed)
     * @param type - the data type of object 
     * @param value - the additional value pertaining to the change. Example: when adding a permission the value would be the username who's being added. 
     * @param data - additional data in which some objects need in order to process.
     */
    public void fireDataAccessEvent(User requester, Object location, Object source, int type, Object value, Object data) {
    	updateModifiedDateForObject(location);
    	updateModifiedDateForObject(source);
    	updateModifiedDateForObject(value);
    	updateModifiedDateForObject(data);
        // This overload takes the flag from the data access's current setting.
        DataAccessEvent event = new DataAccessEvent(getDataAccess(), requester, location, source, type, value, data, getDataAccess().convertToMsg());
        getDataAccess().fireDataAccessEvent(event);
    }
    
    /**
     * This method will fire a {@link DataAccessEvent} once
     * the action is completed.
     * @param requester - the requester causing the action
     * @param source - the object being accessed (ie: the object changed)
     * @param type - the data type of object 
     * @param value - the additional value pertaining to the change. Example: when adding a permission the value would be the username who's being added. 
     * @param data - additional data in which some objects need to process the request. Most times this is null.
     */
    public void fireDataAccessEvent(User requester, Object source, int type, Object value, Object data) {
    	fireDataAccessEvent(requester, source, type, value, data, getDataAccess().convertToMsg());
    }
    
    /**
     * This method will fire a {@link DataAccessEvent} once
     * the action is completed.
     * @param requester - the requester causing the action
     * @param source - the object being accessed (ie: the object changed)
     * @param type - the data type of object 
     * @param value - the additional value pertaining to the change. Example: when adding a permission the value would be the username who's being added. 
     * @param data - additional data in which some objects need in order to process.
     */
    public void fireDataAccessEvent(User requester, Object source, int type, Object value, Object data, boolean ctm) {
    	// The location comes from getCurrentLocationOfSourceForEvent, which is null unless a
    	// subclass gives one.
    	fireDataAccessEvent(requester, 
    			getCurrentLocationOfSourceForEvent(source), 
    			source, type, value, data, ctm);
    }
    
    /**
     * This method overloads the method {@link #fireDataAccessAuthorizedError(Logger, User, int, Object, Object, Object, Throwable)}
     * and passes null as the 'Throwable' object. Please see this method for more details.
     * 
     * @param LOG - the LOG currently being used. This will output the message to the log file.
     * @param requester - the {@link User} who's trying to access the service
     * @param accessType - access type of the request. See {@link DataAccessConstants}.
     * @param source - the source object of the request
     * @param value - the parameter(s) in the request
     * @param data - any additional data
     */
    public void fireDataAccessAuthorizedError(Logger LOG, User requester, int accessType, Object source, Object value, Object data) {
    	fireDataAccessAuthorizedError(LOG, requester, accessType, source, value, data, null);
    }
    
    /**
     * When a user can't access a service, this method is called. It fires off a {@link DataAccessError}
     * with the non-authorized error type. The user's formatted name is included in the error message.
     *  
     * @param LOG - the LOG currently being used. This will output the message to the log file.
     * @param requester - the {@link User} who's trying to access the service
     * @param accessType - access type of the request. See {@link DataAccessConstants}.
     * @param source - the source object of the request
     * @param value - the parameter(s) in the request
     * @param data - any additional data
     * @param e - the caught exception
     */
    public void fireDataAccessAuthorizedError(Logger LOG, User requester, int accessType, Object source, Object value, Object data, Throwable e) {  
    	// The rollback comes first, so a transaction left open by the failed action is not carried
    	// into the next one.
    	cleanUpTransaction();
    	// The requester must not be null, because its formatted name is part of the message.
    	String msg = requester.getFormattedName() + DataAccessTool.PERMISSION_ERR_SEGMENT + 
				 " [type=" + DataUtilities.typeToString(accessType) + "]";
		
    	LOG.error(buildErrorTypesMsg(REQUESTOR_NOT_AUTHORIZED, accessType, requester) + msg);
    	
    	// Error listeners are called even in silent mode.
    	getDataAccess().fireDataAccessError(new DataAccessError(getDataAccess(), 
    			requester, REQUESTOR_NOT_AUTHORIZED, 
    			accessType, source, value, data, 
    			msg, e));
    }
    
    /**
     * This method puts the error message in the log file and fires a {@link DataAccessError}. This does nothing really but helps containing
     * repeated code.
     */
    public void fireDataAccessExceptionError(Logger LOG, User requester, int errorType, int accessType, Object source, Object value, Object data, String message, Throwable e) {
    	cleanUpTransaction();
    	
    	// The throwable is logged with its stack trace. The message goes only into the error.
    	LOG.error(buildErrorTypesMsg(errorType, accessType, requester), e);
    	getDataAccess().fireDataAccessError(new DataAccessError(getDataAccess(), 
    			requester, errorType, 
    			accessType, source, value, data, message, e));
    }
    
    /**
     * This method puts the error message in the log file and fires a {@link DataAccessError}. This does nothing really but helps containing
     * repeated code.
     */
    public void fireDataAccessError(Logger LOG, User requester, int errorType, int accessType, Object source, Object value, Object data, String message) {
    	cleanUpTransaction();
    	
    	// No throwable is given, so the message is appended to the log line instead.
    	LOG.error(buildErrorTypesMsg(errorType, accessType, requester) + message);
    	getDataAccess().fireDataAccessError(new DataAccessError(getDataAccess(), 
    			requester, errorType, 
    			accessType, source, value, data, message));
    }
    
    private String buildErrorTypesMsg(int errorType, int accessType, User requester) {
    	return "errorType=" + DataUtilities.typeToString(errorType) + "; " + 
		"accessType=" + DataUtilities.typeToString(accessType) + "; " +
		"requester=" + requester.getFormattedName() + ": The follwing is the stack trace. ";
    }
    
    private void cleanUpTransaction() {
    	Transaction t = getDataAccess().getTransaction();
    	// Only an active transaction is rolled back. Otherwise nothing happens.
    	if (t.isActive()) {
    		t.rollback();
    		LOG.info("Transaction is still active after a data access event, so we are rolling back the transaction. Possible reason: An error occured and the transaction was not closed.");
    	}   	
    }
	
    /**
     * Sets the modified date of a {@link Concept} to the current time in
     * its own transaction. A transaction still active beforehand is rolled back.
     * @param obj - the object to update; anything but a Concept is ignored
     */
    protected void updateModifiedDateForObject(Object obj) {
    	// The lock is held from begin to commit, so no other holder of transactionLock begins on
    	// the shared transaction meanwhile.
    	synchronized(transactionLock) {
			if (obj instanceof Concept) {
				try {
					// Beginning an active transaction would fail, so whatever is open is rolled
					// back first, and its uncommitted changes are lost.
					if (getDataAccess().getTransaction().isActive()) {
						cleanUpTransaction();
					}
					getDataAccess().getTransaction().begin();
					((Concept)obj).setModifiedDate(Calendar.getInstance().getTimeInMillis());
					getDataAccess().getTransaction().commit();
				} catch (Exception e) {
					DataAccessTool.LOG.error("", e);
					cleanUpTransaction();
				}
			}
    	}
    }
    
    /**
     * Returns the current location of the source for an event.
     * By default there is none.
     */
    protected Concept getCurrentLocationOfSourceForEvent(Object source) {
		// Subclasses override this to give the concept that holds the source.
		return null;
	}
    
    /**
     * The object serves only as a monitor. It is public so that code outside this class, such as
     * InvitationController, locks the same object around the shared transaction.
     */
    final public static Object transactionLock = new Object(){};
}
