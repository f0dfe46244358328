/*
 * Holds the details of a failed data access operation for error listeners. These are the error
 * type and the kind of access tried, the source, value and extra data involved, the requester, the
 * DataAccess instance and an optional cause. The constructor sets every field and nothing changes
 * them afterwards.
 */
package com.caltavel.dataaccess.error;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;

public class DataAccessError implements DataAccessConstants {

    private int type;
    private int accessType;
    private Object source;
    private Object value;
    private Object data;
    private String message;
    private User requester;
    private DataAccess da;
    private Throwable throwable;

    /**
     * Delegates with a null throwable, for errors that have no underlying cause.
     */
    public DataAccessError(DataAccess da, User requester, int type, int accessType, Object source, Object value, Object data, String message) {
	this(da, requester, type, accessType, source, value, data, message, null);
    }

    public DataAccessError(DataAccess da, User requester, int type, int accessType, Object source, Object value, Object data, String message, Throwable throwable) {
	super();
	this.da = da;
	this.requester = requester;
	this.type = type;
	this.accessType = accessType;
	this.source = source;
	this.value = value;
	this.data = data;
	// A null message is replaced by one built from the type, so type 110 gives "Error: (110)" and
	// getMessage never returns null.
	this.message = (message == null) ? "Error: (" + type + ")" : message;
	this.throwable = throwable;
    }

    public int getType() {
	return type;
    }

    public int getDataAccessType() {
	return accessType;
    }
    
    public Object getSource() {
	return source;
    }
    
    public Object getValue() {
	return value;
    }

    public Object getData() {
	return data;
    }
    
    public String getMessage() {
	return message;
    }

    public User getRequester() {
	return requester;
    }
    
    public DataAccess getDataAccess() {
        return da;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String toString() {
	// Both type codes are shown by name through DataUtilities and by number. Source, value, data
	// and throwable are left out.
	return DataAccessError.class.getName() + "=[typeName=" + DataUtilities.typeToString(type) + ";type=" + type + ";accessTypeName=" +  DataUtilities.typeToString(accessType) + ";accessType=" +  accessType + ";message=" + message + "]";
    }

}
